/*
 * A view click listener that stores a NativeSections instance and a single long. Every click
 * passes both values, followed by the clicked view, to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;

public final class NativeSections$$ExternalSyntheticLambda24 implements View.OnClickListener {
    public final NativeSections f$0;
    public final long f$1;

    public NativeSections$$ExternalSyntheticLambda24(NativeSections nativeSections, long number) {
        this.f$0 = nativeSections;
        this.f$1 = number;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.m222$r8$lambda$c9ORYHpzzgVHBBhONOlMRWYocc(this.f$0, this.f$1, actionView);
    }
}
