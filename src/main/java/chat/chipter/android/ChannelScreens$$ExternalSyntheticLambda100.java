/*
 * MainActivity.Result callback that pairs a JSONObject fixed at construction with the JSONObject
 * later given to accept. It passes the captured ChannelScreens, the fixed object and then the
 * incoming one to a static method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda100 implements MainActivity.Result {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda100(ChannelScreens channelScreens, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
    }

    @Override
    public final void accept(JSONObject jSONObject) throws Exception {
        ChannelScreens.m55$r8$lambda$4q6QEKBQoS5TYCeTeiEgyAl2os(this.f$0, this.f$1, jSONObject);
    }
}
