/*
 * A view click listener that captures a NativeSections instance and a String. On every click it
 * hands both, plus the clicked view, to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;

public final class NativeSections$$ExternalSyntheticLambda33 implements View.OnClickListener {
    public final NativeSections f$0;
    public final String f$1;

    public NativeSections$$ExternalSyntheticLambda33(NativeSections nativeSections, String text) {
        this.f$0 = nativeSections;
        this.f$1 = text;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.$r8$lambda$xjGndglkyK55OhxdsdMCMvC8ZhY(this.f$0, this.f$1, actionView);
    }
}
