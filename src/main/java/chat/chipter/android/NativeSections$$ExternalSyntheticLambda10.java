/*
 * A view click listener that binds five values at construction: a NativeSections instance, a
 * LinearLayout, a Button, a String and a long. On every click it forwards them, with the clicked
 * view, to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class NativeSections$$ExternalSyntheticLambda10 implements View.OnClickListener {
    public final NativeSections f$0;
    public final LinearLayout f$1;
    public final Button f$2;
    public final String f$3;
    public final long f$4;

    public NativeSections$$ExternalSyntheticLambda10(NativeSections nativeSections, LinearLayout linearLayout, Button button, String text, long number) {
        this.f$0 = nativeSections;
        this.f$1 = linearLayout;
        this.f$2 = button;
        this.f$3 = text;
        this.f$4 = number;
    }

    @Override
    public final void onClick(View actionView) {
        // The captured values go first, in field order, and the clicked view goes last; the view
        // is passed as received, with no cast or null check here.
        NativeSections.m212$r8$lambda$3E_WiPkTaCUJJWgjgnoEVg8UGI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, actionView);
    }
}
