/*
 * A view click listener that captures a NativeSections instance and a boxed Long. On each click it
 * forwards both, with the clicked view, to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;

public final class NativeSections$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final NativeSections f$0;
    /**
     * Because the value is a boxed Long, it can be null; it is passed on as is, without unboxing
     * here.
     */
    public final Long f$1;

    public NativeSections$$ExternalSyntheticLambda4(NativeSections nativeSections, Long number) {
        this.f$0 = nativeSections;
        this.f$1 = number;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.m210$r8$lambda$RvvC_NDm1Yx9zcajQKtEoKOJA(this.f$0, this.f$1, actionView);
    }
}
