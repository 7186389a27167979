/*
 * Click listener that captures the activity and a PickerBinding at creation. On each click it
 * forwards both, with the clicked View, to a static MainActivity method.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda56 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ PickerBinding f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda56(MainActivity mainActivity, PickerBinding pickerBinding) {
        this.f$0 = mainActivity;
        this.f$1 = pickerBinding;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.m152$r8$lambda$SlmSHAkcvCPe5mET_YT8gAYP4g(this.f$0, this.f$1, view);
    }
}
