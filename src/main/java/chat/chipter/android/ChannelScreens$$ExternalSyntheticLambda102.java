/*
 * Runnable that keeps a ChannelScreens and a JSONObject set at construction and, each time it
 * runs, passes both in that order to a static ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda102 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda102(ChannelScreens channelScreens, JSONObject jSONObject) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$5ZUq0CypHKrKdnRByimoIZj9ZHM(this.f$0, this.f$1);
    }
}
