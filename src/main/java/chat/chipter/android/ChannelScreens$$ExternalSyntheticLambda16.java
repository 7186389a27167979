/*
 * Runnable that keeps a ChannelScreens and a JSONObject from construction. Each run passes both,
 * screen first, to a static ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda16 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda16(ChannelScreens channelScreens, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$xDRtIL80CDW2lefiXH8dJfl2xXs(this.f$0, this.f$1);
    }
}
