/*
 * Click listener that captures a MainActivity, a PickerBinding, an AlertDialog, an int and a
 * String array. On each click it forwards all five, plus the clicked View, to one static
 * MainActivity method.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.view.View;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda22 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ PickerBinding f$1;
    public final /* synthetic */ AlertDialog f$2;
    /**
     * Copied when the listener is built, so every click sends the same number.
     */
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String[] f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda22(MainActivity mainActivity, PickerBinding pickerBinding, AlertDialog alertDialog, int i, String[] strArr) {
        this.f$0 = mainActivity;
        this.f$1 = pickerBinding;
        this.f$2 = alertDialog;
        this.f$3 = i;
        this.f$4 = strArr;
    }

    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$6SAsnPW_a58uJtw6xtY1OZhwGMI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
