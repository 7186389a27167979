/*
 * Click listener that captures a PostScreens instance, an EditText, a String array, a long, a
 * Button, a LinearLayout and a Spinner at construction.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class PostScreensLambda17 implements View.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ Spinner f$6;

    /**
     * Views are held by reference, so the static method sees the current state at click time, such
     * as edited text or the spinner selection, not the state at construction.
     */
    public /* synthetic */ PostScreensLambda17(PostScreens postScreens, EditText editText, String[] strArr, long j, Button button, LinearLayout linearLayout, Spinner spinner) {
        this.f$0 = postScreens;
        this.f$1 = editText;
        this.f$2 = strArr;
        this.f$3 = j;
        this.f$4 = button;
        this.f$5 = linearLayout;
        this.f$6 = spinner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The seven values go in constructor order, then the clicked View, and must match the
        // static method's parameter list.
        PostScreens.$r8$lambda$DPdAyBFkEO6BJq2uasolaspMaZ4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
