/*
 * Runnable that binds a ChannelScreens instance and two JSONObject values at construction. Each
 * run hands all three, in constructor order, to one static ChannelScreens method and returns
 * nothing.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda1(ChannelScreens channelScreens, JSONObject jSONObject, JSONObject jSONObject2) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
        this.f$2 = jSONObject2;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$9DzQWBUkbbOb5vjiHbwsopTTWd0(this.f$0, this.f$1, this.f$2);
    }
}
