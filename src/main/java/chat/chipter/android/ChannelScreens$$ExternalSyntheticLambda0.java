/*
 * Runnable that holds a ChannelScreens instance and a JSONObject, both set at construction, and on
 * each run passes them in that order to a static ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda0(ChannelScreens channelScreens, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$TVqBCXlFmeOLXkWpOO36rEH1bGM(this.f$0, this.f$1);
    }
}
