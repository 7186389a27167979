/*
 * A view click listener that holds only a NativeSections instance and forwards it, with the
 * clicked view, to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;

public final class NativeSections$$ExternalSyntheticLambda25 implements View.OnClickListener {
    public final NativeSections f$0;

    public NativeSections$$ExternalSyntheticLambda25(NativeSections nativeSections) {
        this.f$0 = nativeSections;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.m217$r8$lambda$QBdHZdDeDzXRir2yKV5g58y5rc(this.f$0, actionView);
    }
}
