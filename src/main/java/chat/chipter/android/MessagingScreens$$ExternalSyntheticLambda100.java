/*
 * Defers a static MessagingScreens call that takes the screen and one JSONObject, both captured
 * when this Runnable is built.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda100 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda100(MessagingScreens messagingScreens, JSONObject jSONObject) {
        this.f$0 = messagingScreens;
        this.f$1 = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The JSONObject is held by reference, so its contents are read as they stand when run
        // executes.
        MessagingScreens.$r8$lambda$zjsWZor87BQT51iv5I4h2R_GNRY(this.f$0, this.f$1);
    }
}
