/*
 * A view click listener that captures a NativeSections instance and a String. It forwards them,
 * followed by the clicked view, to a static NativeSections method each time it fires.
 */
package chat.chipter.android;

import android.view.View;

public final class NativeSections$$ExternalSyntheticLambda20 implements View.OnClickListener {
    public final NativeSections f$0;
    public final String f$1;

    public NativeSections$$ExternalSyntheticLambda20(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.$r8$lambda$jYznUd7KK4KV0hZAi2pOWA6N4ec(this.f$0, this.f$1, actionView);
    }
}
