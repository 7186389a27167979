/*
 * A view click listener that captures ten values: a NativeSections instance, a long, a String, a
 * LinearLayout, a JSONArray, a JSONObject, a Button array and three more longs. On each click it
 * forwards all of them, with the clicked view, to one static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda27 implements View.OnClickListener {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;
    public final LinearLayout f$3;
    public final JSONArray f$4;
    public final JSONObject f$5;
    /**
     * The array reference is kept, not copied, so the target can read or replace entries that
     * other holders of the same array also see.
     */
    public final Button[] f$6;
    public final long f$7;
    public final long f$8;
    public final long f$9;

    public NativeSections$$ExternalSyntheticLambda27(NativeSections nativeSections, long number, String text, LinearLayout linearLayout, JSONArray jsonArray, JSONObject json, Button[] buttons, long secondNumber, long thirdNumber, long fourthNumber) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
        this.f$3 = linearLayout;
        this.f$4 = jsonArray;
        this.f$5 = json;
        this.f$6 = buttons;
        this.f$7 = secondNumber;
        this.f$8 = thirdNumber;
        this.f$9 = fourthNumber;
    }

    @Override
    public final void onClick(View actionView) {
        // The argument order matches field order f$0 to f$9 with the view last; the three trailing
        // longs are positional, so swapping them would silently pass wrong values.
        NativeSections.$r8$lambda$KovGLkphox2pP5hzSKZeR_lADRo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, actionView);
    }
}
