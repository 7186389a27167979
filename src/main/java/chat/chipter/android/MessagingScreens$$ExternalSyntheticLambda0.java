/*
 * Adapts a dialog click into a call to a static MessagingScreens method, passing the screen, a
 * boolean and a JSONObject fixed at construction.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda0(MessagingScreens messagingScreens, boolean z, JSONObject jSONObject) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
        this.f$2 = jSONObject;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The captured values come first, then the dialog and the index that the click reported.
        MessagingScreens.$r8$lambda$zw073Mlp7xi34aoyCZZ_xem5TQM(this.f$0, this.f$1, this.f$2, dialogInterface, i);
    }
}
