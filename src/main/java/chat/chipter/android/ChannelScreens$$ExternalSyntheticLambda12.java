/*
 * MainActivity.Result callback that keeps one JSONObject from construction. accept passes the
 * captured ChannelScreens, that stored object and the newly received JSONObject, in that order, to
 * a static ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda12 implements MainActivity.Result {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda12(ChannelScreens channelScreens, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
    }

    @Override
    public final void accept(JSONObject jSONObject) throws Exception {
        ChannelScreens.$r8$lambda$HFuOGJamxHAuxv2v9kSuRQNk9KU(this.f$0, this.f$1, jSONObject);
    }
}
