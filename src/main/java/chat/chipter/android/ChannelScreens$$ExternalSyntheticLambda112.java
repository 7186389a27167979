/*
 * MainActivity.Work that captures a ChannelScreens, a long and a JSONObject. run passes them in
 * constructor order to a static ChannelScreens method and returns the JSONObject it produces, and
 * any thrown Exception goes back to the caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda112 implements MainActivity.Work {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda112(ChannelScreens channelScreens, long j, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = j;
        this.f$2 = jSONObject;
    }

    @Override
    public final JSONObject run() throws Exception {
        return ChannelScreens.$r8$lambda$jb6bocaG_2iHvaIIa__19Jb1IUk(this.f$0, this.f$1, this.f$2);
    }
}
