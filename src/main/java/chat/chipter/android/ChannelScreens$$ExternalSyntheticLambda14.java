/*
 * Runnable that stores a ChannelScreens and two JSONObject values when built. Each run forwards
 * all three, first object before second, to a single static ChannelScreens method and returns
 * nothing.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda14 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda14(ChannelScreens channelScreens, JSONObject jSONObject, JSONObject jSONObject2) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
        this.f$2 = jSONObject2;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$LEa83PuP5cmpqM0Ogko1NgRSHb4(this.f$0, this.f$1, this.f$2);
    }
}
