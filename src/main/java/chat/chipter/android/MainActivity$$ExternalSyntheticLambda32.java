/*
 * Click listener capturing a MainActivity, two EditTexts, a TextView and a Button. Each click
 * forwards them, with the clicked View, to one static MainActivity method.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda32 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ Button f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda32(MainActivity mainActivity, EditText editText, EditText editText2, TextView textView, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = textView;
        this.f$4 = button;
    }

    /**
     * The views are held by reference, so the target reads whatever the EditTexts contain at the
     * moment of the click, not at construction.
     */
    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.m147$r8$lambda$8rvDagNxcvMjewXYMq9bNHWsY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
