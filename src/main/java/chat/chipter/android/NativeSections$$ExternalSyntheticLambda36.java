/*
 * Implements MainActivity.Result by capturing a NativeSections instance, a long and a String. On
 * accept it passes those values, followed by the received JSONObject, to a static NativeSections
 * method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda36 implements MainActivity.Result {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda36(NativeSections nativeSections, long number, String text) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
    }

    @Override
    public final void accept(JSONObject json) throws Exception {
        NativeSections.$r8$lambda$iitJwyoKhkeBTWzXX5X9KnS2FGk(this.f$0, this.f$1, this.f$2, json);
    }
}
