/*
 * Implements MainActivity.Work by holding a ChannelScreens and a JSONObject. run forwards both to
 * a static ChannelScreens method and returns that method's JSONObject, and any Exception it throws
 * reaches the caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda10 implements MainActivity.Work {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda10(ChannelScreens channelScreens, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
    }

    @Override
    public final JSONObject run() throws Exception {
        return ChannelScreens.$r8$lambda$cIQvrArL3djQebREGLVZEsGk3NU(this.f$0, this.f$1);
    }
}
