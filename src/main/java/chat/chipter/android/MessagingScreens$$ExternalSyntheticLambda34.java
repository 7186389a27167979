/*
 * Dialog click listener that forwards the screen, a captured JSONObject, the dialog and the
 * clicked index to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda34 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda34(MessagingScreens messagingScreens, JSONObject jSONObject) {
        this.f$0 = messagingScreens;
        this.f$1 = jSONObject;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and index come from the click itself; only the first two arguments are fixed
        // when the listener is built.
        MessagingScreens.$r8$lambda$q5WU6MusNVPP4wnxKFj1_9ZlhaI(this.f$0, this.f$1, dialogInterface, i);
    }
}
