/*
 * Dismiss listener that remembers the activity and one AlertDialog. On dismiss it forwards the
 * activity, that stored dialog and the dismissed DialogInterface to a static MainActivity method.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda7 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda7(MainActivity mainActivity, AlertDialog alertDialog) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity.m148$r8$lambda$9LheMhHkDooWweugSzAQbXmJwU(this.f$0, this.f$1, dialogInterface);
    }
}
