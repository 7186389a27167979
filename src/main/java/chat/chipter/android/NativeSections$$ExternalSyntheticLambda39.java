/*
 * A view click listener that stores a NativeSections instance and a long. Each click forwards
 * both, followed by the clicked view, to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;

public final class NativeSections$$ExternalSyntheticLambda39 implements View.OnClickListener {
    public final NativeSections f$0;
    public final long f$1;

    public NativeSections$$ExternalSyntheticLambda39(NativeSections nativeSections, long number) {
        this.f$0 = nativeSections;
        this.f$1 = number;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.m215$r8$lambda$EmNg2va0Xmt7qEljFkWiKgkOTQ(this.f$0, this.f$1, actionView);
    }
}
