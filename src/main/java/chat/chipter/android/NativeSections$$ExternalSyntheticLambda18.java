/*
 * Implements MainActivity.Result by capturing a NativeSections instance, a boolean, a
 * LinearLayout, a Set and a String. Each accept call forwards them, plus the received JSONObject,
 * to a static NativeSections method.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import java.util.Set;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda18 implements MainActivity.Result {
    public final NativeSections f$0;
    public final boolean f$1;
    public final LinearLayout f$2;
    /**
     * The raw Set is stored by reference rather than copied, so changes made to it elsewhere
     * before accept runs are seen by the target.
     */
    public final Set f$3;
    public final String f$4;

    public NativeSections$$ExternalSyntheticLambda18(NativeSections nativeSections, boolean flag, LinearLayout linearLayout, Set set, String text) {
        this.f$0 = nativeSections;
        this.f$1 = flag;
        this.f$2 = linearLayout;
        this.f$3 = set;
        this.f$4 = text;
    }

    @Override
    public final void accept(JSONObject json) throws Exception {
        NativeSections.m223$r8$lambda$eJFoOaHiaDVrDXkoHZZQArgUt8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, json);
    }
}
