package chat.chipter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Dismiss listener that passes the captured TrackedBuilder and AlertDialog, plus the dismissed
 * DialogInterface, to a static TrackedBuilder method.
 */
public final /* synthetic */ class MessagingScreens$TrackedBuilder$$ExternalSyntheticLambda0 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ MessagingScreens.TrackedBuilder f$0;
    public final /* synthetic */ AlertDialog f$1;

    public /* synthetic */ MessagingScreens$TrackedBuilder$$ExternalSyntheticLambda0(MessagingScreens.TrackedBuilder trackedBuilder, AlertDialog alertDialog) {
        this.f$0 = trackedBuilder;
        this.f$1 = alertDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // The captured AlertDialog and the dismissed DialogInterface reach the target as separate
        // arguments, so it can compare the two or use either one.
        MessagingScreens.TrackedBuilder.$r8$lambda$kL1kNmrgVMy0wuQ2Wc3BnY5_UO8(this.f$0, this.f$1, dialogInterface);
    }
}
