/*
 * MainActivity.Result callback that passes an int and a long fixed at construction, with the
 * screen and the JSONObject it receives, to a static MessagingScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda39 implements MainActivity.Result {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda39(MessagingScreens messagingScreens, int i, long j) {
        this.f$0 = messagingScreens;
        this.f$1 = i;
        this.f$2 = j;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // The throws clause lets a failure in the target leave accept without being handled here.
        MessagingScreens.$r8$lambda$lFeJSDQbdfNZORAwJNM6h8iO7fw(this.f$0, this.f$1, this.f$2, jSONObject);
    }
}
