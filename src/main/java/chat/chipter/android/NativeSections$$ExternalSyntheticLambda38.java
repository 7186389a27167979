/*
 * A view click listener that captures a NativeSections instance, a LinearLayout, a Button, two
 * Strings and a Set. On each click it forwards all six, with the clicked view, to a static
 * NativeSections method.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Set;

public final class NativeSections$$ExternalSyntheticLambda38 implements View.OnClickListener {
    public final NativeSections f$0;
    public final LinearLayout f$1;
    public final Button f$2;
    public final String f$3;
    public final String f$4;
    /**
     * The raw Set is held by reference, so every click reaches the same Set instance, including
     * any changes the target makes to it.
     */
    public final Set f$5;

    public NativeSections$$ExternalSyntheticLambda38(NativeSections nativeSections, LinearLayout linearLayout, Button button, String text, String secondText, Set set) {
        this.f$0 = nativeSections;
        this.f$1 = linearLayout;
        this.f$2 = button;
        this.f$3 = text;
        this.f$4 = secondText;
        this.f$5 = set;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.$r8$lambda$HV99LDO8IL23GTEdHFcTD7lzKxE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, actionView);
    }
}
