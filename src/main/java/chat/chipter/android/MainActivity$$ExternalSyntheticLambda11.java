/*
 * Dialog click listener that holds one MainActivity. Each press forwards the dialog, and the int
 * Android passes for the pressed button or item, to a static MainActivity method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda11 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda11(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.m157$r8$lambda$veDq8fqIgHDrBTkCaXMUUOVqGw(this.f$0, dialogInterface, i);
    }
}
