/*
 * Binds a NativeSections instance, a LinearLayout, a Button, two longs and a string to a click
 * listener, so that each click forwards all six captured values plus the clicked view to one
 * static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda43 implements View.OnClickListener {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ Button f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ long f$5;

    /**
     * The longs keep their order, with first in f$3 and second in f$5, and reach the target in
     * that order, so swapping them here changes what the target receives.
     */
    public /* synthetic */ NativeSections$$ExternalSyntheticLambda43(NativeSections nativeSections, LinearLayout linearLayout, Button button, long first, String text, long second) {
        this.f$0 = nativeSections;
        this.f$1 = linearLayout;
        this.f$2 = button;
        this.f$3 = first;
        this.f$4 = text;
        this.f$5 = second;
    }

    public final void onClick(View view) {
        NativeSections.m219$r8$lambda$VUe9UDSv5JVfzB6L5UhexV9YRk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
