/*
 * Runnable that stores a ChannelScreens and a JSONObject when built and, on every run, passes them
 * screen first to a static ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda24 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda24(ChannelScreens channelScreens, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$f7Ql2qgkvisEVn_IzwZl6Q0lV98(this.f$0, this.f$1);
    }
}
