/*
 * A dialog click listener that captures a NativeSections instance and a String. On each click it
 * forwards them, together with the dialog and the int index of the clicked item or button, to a
 * static NativeSections method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class NativeSections$$ExternalSyntheticLambda15 implements DialogInterface.OnClickListener {
    public final NativeSections f$0;
    public final String f$1;

    public NativeSections$$ExternalSyntheticLambda15(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NativeSections.$r8$lambda$puI_fWuCFLPonbwM_RQMu042NPI(this.f$0, this.f$1, dialogInterface, i);
    }
}
