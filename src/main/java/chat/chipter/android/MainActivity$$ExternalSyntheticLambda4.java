/*
 * Dialog click listener bound to one MainActivity. On each press it passes the dialog, and the int
 * Android gives for the pressed button or item, to a static MainActivity method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda4 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda4(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override  // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.m153$r8$lambda$Wr0iN395pXVX0Uu2U9kcxFMk5I(this.f$0, dialogInterface, i);
    }
}
