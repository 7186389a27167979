/*
 * A dialog click listener that stores a NativeSections instance and a String. On each click it
 * passes them to a different static NativeSections method, followed by the dialog and the received
 * int.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class NativeSections$$ExternalSyntheticLambda16 implements DialogInterface.OnClickListener {
    public final NativeSections f$0;
    public final String f$1;

    public NativeSections$$ExternalSyntheticLambda16(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NativeSections.$r8$lambda$PNMt6MZa8bBR_B6muCt_2DepiZM(this.f$0, this.f$1, dialogInterface, i);
    }
}
