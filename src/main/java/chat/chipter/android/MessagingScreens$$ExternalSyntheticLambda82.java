/*
 * Result callback that forwards each JSONObject it receives, with the captured MessagingScreens,
 * to a static MessagingScreens method; exceptions thrown there propagate out of accept.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda82 implements MainActivity.Result {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda82(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject obj) throws Exception {
        MessagingScreens.$r8$lambda$uZC5YbjmfWbNOZ1eTXuRfSDSqR8(this.f$0, obj);
    }
}
