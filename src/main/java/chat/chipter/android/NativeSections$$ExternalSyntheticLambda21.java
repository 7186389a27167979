/*
 * A view click listener that holds a NativeSections instance, a long and a String. On each click
 * it passes them, in that order and followed by the clicked view, to a static NativeSections
 * method.
 */
package chat.chipter.android;

import android.view.View;

public final class NativeSections$$ExternalSyntheticLambda21 implements View.OnClickListener {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda21(NativeSections nativeSections, long number, String text) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.m214$r8$lambda$DBqAnEVapX_xSWkD3wEa_rH81I(this.f$0, this.f$1, this.f$2, actionView);
    }
}
