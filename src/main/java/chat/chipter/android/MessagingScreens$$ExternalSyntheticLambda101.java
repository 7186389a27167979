/*
 * Defers a static MessagingScreens call that takes the screen, a JSONObject and two booleans, all
 * captured once when this Runnable is built.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda101 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ boolean f$3;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda101(MessagingScreens messagingScreens, JSONObject jSONObject, boolean z, boolean z2) {
        this.f$0 = messagingScreens;
        this.f$1 = jSONObject;
        this.f$2 = z;
        this.f$3 = z2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The two booleans keep their constructor order here, so swapping them at the construction
        // site changes the call.
        MessagingScreens.m195$r8$lambda$p0Gx34vyCWftsSGIfrjFWIcLtM(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
