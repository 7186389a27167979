/*
 * MainActivity.Work that captures a ChannelScreens and two long values. run passes them unchanged
 * and in constructor order to a static ChannelScreens method, returns its JSONObject and lets any
 * Exception through.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda103 implements MainActivity.Work {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda103(ChannelScreens channelScreens, long j, long j2) {
        this.f$0 = channelScreens;
        this.f$1 = j;
        this.f$2 = j2;
    }

    @Override
    public final JSONObject run() throws Exception {
        return ChannelScreens.$r8$lambda$KE4fzyu2mKY9VAz1XeJLL1w4QFc(this.f$0, this.f$1, this.f$2);
    }
}
