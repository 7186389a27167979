/*
 * Routes a tap on a view to a static MessagingScreens method together with the screen, a boolean
 * and a JSONObject fixed when the listener was built.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda10 implements View.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda10(MessagingScreens messagingScreens, boolean z, JSONObject jSONObject) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
        // Only the reference is held, so later edits to this JSONObject are seen when the tap
        // arrives.
        this.f$2 = jSONObject;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MessagingScreens.$r8$lambda$uvVtDxOrSTqvvcRDJ0aNyxm5pqU(this.f$0, this.f$1, this.f$2, view);
    }
}
