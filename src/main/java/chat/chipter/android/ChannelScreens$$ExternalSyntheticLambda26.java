/*
 * Runnable that captures a ChannelScreens, a JSONObject and a long at construction. run passes the
 * three values, in that order, to a static ChannelScreens method and returns nothing.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda26 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda26(ChannelScreens channelScreens, JSONObject jSONObject, long j) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
        this.f$2 = j;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$xLXN2wigNvbY32ll8_MbSsH_1Ds(this.f$0, this.f$1, this.f$2);
    }
}
