/*
 * Adapts a MainActivity.Result callback. At creation it holds the activity, an AlertDialog, a
 * PickerBinding, two TextViews and a FrameLayout. On each accept it passes all six, plus the
 * received JSONObject, to one static MainActivity method.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda44 implements MainActivity.Result {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ PickerBinding f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ FrameLayout f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda44(MainActivity mainActivity, AlertDialog alertDialog, PickerBinding pickerBinding, TextView textView, TextView textView2, FrameLayout frameLayout) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = pickerBinding;
        this.f$3 = textView;
        this.f$4 = textView2;
        this.f$5 = frameLayout;
    }

    @Override
    public final void accept(JSONObject jsonObject) throws Exception {
        MainActivity.$r8$lambda$Hu53j1SAJDVwIBmo2KR4saHLGs8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, jsonObject);
    }
}
