/*
 * Hooks a dialog's show event: when shown, a static MessagingScreens method receives both the
 * AlertDialog captured at construction and the dialog that fired the event.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda13 implements DialogInterface.OnShowListener {
    public final /* synthetic */ AlertDialog f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda13(AlertDialog alertDialog) {
        this.f$0 = alertDialog;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        MessagingScreens._lambda$secureDialog$88(this.f$0, dialogInterface);
    }
}
