/*
 * Implements MainActivity.Result by capturing a NativeSections instance, a boolean, a LinearLayout
 * and a String. On accept it forwards them, with the received JSONObject, to a static
 * NativeSections method.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda30 implements MainActivity.Result {
    public final NativeSections f$0;
    public final boolean f$1;
    public final LinearLayout f$2;
    public final String f$3;

    public NativeSections$$ExternalSyntheticLambda30(NativeSections nativeSections, boolean flag, LinearLayout linearLayout, String text) {
        this.f$0 = nativeSections;
        this.f$1 = flag;
        this.f$2 = linearLayout;
        this.f$3 = text;
    }

    @Override
    public final void accept(JSONObject json) throws Exception {
        // The received JSONObject is the final argument, and any exception from the target
        // propagates through accept.
        NativeSections.m220$r8$lambda$ZpRZwyPaAeWcxJyNJTpLmHWN1Q(this.f$0, this.f$1, this.f$2, this.f$3, json);
    }
}
