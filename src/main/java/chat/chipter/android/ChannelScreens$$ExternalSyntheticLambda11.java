/*
 * MainActivity.Result callback that holds a ChannelScreens and a long set at construction. accept
 * forwards both, followed by the received JSONObject, to a static ChannelScreens method and lets
 * its exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda11 implements MainActivity.Result {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda11(ChannelScreens channelScreens, long j) {
        this.f$0 = channelScreens;
        this.f$1 = j;
    }

    @Override
    public final void accept(JSONObject jSONObject) throws Exception {
        ChannelScreens.$r8$lambda$uaVpR62C95tqtAs9o_hqGgoJRmE(this.f$0, this.f$1, jSONObject);
    }
}
