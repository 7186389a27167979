/*
 * Dialog button listener bound to the activity. Each click forwards the activity, the dialog and
 * the clicked button index to a static MainActivity method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda8 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda8(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.$r8$lambda$ghS1nWHQC24AbRwQROYVzjQmxz8(this.f$0, dialogInterface, i);
    }
}
