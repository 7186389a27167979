/*
 * A dialog click listener that captures a NativeSections instance and a JSONObject. On each click
 * it forwards them, with the dialog and the received int, to a static NativeSections method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda28 implements DialogInterface.OnClickListener {
    public final NativeSections f$0;
    public final JSONObject f$1;

    public NativeSections$$ExternalSyntheticLambda28(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NativeSections.m225$r8$lambda$r93ohllpY888zeAmkuVklX0EJQ(this.f$0, this.f$1, dialogInterface, i);
    }
}
