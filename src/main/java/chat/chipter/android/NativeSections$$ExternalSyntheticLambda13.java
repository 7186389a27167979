/*
 * Implements MainActivity.Result by holding a NativeSections instance, a long, a LinearLayout, a
 * second long and a String. On accept it hands them, with the received JSONObject, to a static
 * NativeSections method.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda13 implements MainActivity.Result {
    public final NativeSections f$0;
    public final long f$1;
    public final LinearLayout f$2;
    public final long f$3;
    public final String f$4;

    public NativeSections$$ExternalSyntheticLambda13(NativeSections nativeSections, long number, LinearLayout linearLayout, long secondNumber, String text) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = linearLayout;
        this.f$3 = secondNumber;
        this.f$4 = text;
    }

    @Override
    public final void accept(JSONObject json) throws Exception {
        // The JSONObject is appended after the five captured values; any exception thrown by the
        // target reaches whoever called accept.
        NativeSections.m221$r8$lambda$a6cZKRt4qtuHK4FQLrj5tGWliI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, json);
    }
}
