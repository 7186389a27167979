/*
 * Multi-choice click listener that holds only a boolean array. Each onClick passes that array, the
 * dialog, the clicked index and its new checked state to
 * ChannelScreens._lambda$memberPermissions$85.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda106 implements DialogInterface.OnMultiChoiceClickListener {
    public final /* synthetic */ boolean[] f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda106(boolean[] zArr) {
        this.f$0 = zArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        ChannelScreens._lambda$memberPermissions$85(this.f$0, dialogInterface, i, z);
    }
}
