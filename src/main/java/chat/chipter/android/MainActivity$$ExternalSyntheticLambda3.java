/*
 * Dialog click listener that holds one MainActivity. Each press forwards the dialog, and the int
 * Android supplies for the chosen button or item, to a static MainActivity method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda3 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda3(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.$r8$lambda$vmT2L4paLskVfzJRuqhOer0Do3A(this.f$0, dialogInterface, i);
    }
}
