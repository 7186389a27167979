/*
 * Runnable that holds a ChannelScreens, a JSONObject and a long fixed at construction. Every run
 * forwards them in that same order to a single static ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda27 implements Runnable {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda27(ChannelScreens channelScreens, JSONObject jSONObject, long j) {
        this.f$0 = channelScreens;
        this.f$1 = jSONObject;
        this.f$2 = j;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$hIuP1mInsIF9vv5lofxDuPxviF0(this.f$0, this.f$1, this.f$2);
    }
}
