/*
 * Runnable that captures a ChannelScreens and two JSONObject values. run forwards them unchanged
 * to one static ChannelScreens method, keeping the first object ahead of the second as in the
 * constructor.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda25 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda25(ChannelScreens channelScreens, JSONObject jSONObject, JSONObject jSONObject2) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
        this.f$2 = jSONObject2;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$K1t3ycbhzfsI_STK7LYpwwcb2_I(this.f$0, this.f$1, this.f$2);
    }
}
