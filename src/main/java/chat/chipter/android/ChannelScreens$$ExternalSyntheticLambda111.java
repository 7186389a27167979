/*
 * Runnable that fixes a ChannelScreens and two JSONObject values at construction. Each run passes
 * the three to one static ChannelScreens method, keeping the order in which the constructor
 * received them.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda111 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda111(ChannelScreens channelScreens, JSONObject jSONObject, JSONObject jSONObject2) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
        this.f$2 = jSONObject2;
    }

    @Override
    public final void run() {
        ChannelScreens.m80$r8$lambda$tc9A0xqQuWnI8IZhszNMje59EM(this.f$0, this.f$1, this.f$2);
    }
}
