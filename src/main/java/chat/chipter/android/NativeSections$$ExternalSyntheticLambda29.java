/*
 * Implements MainActivity.Work by capturing a NativeSections instance, a String and then a long.
 * It returns the JSONObject built by a static NativeSections method from those values, and does
 * not catch that method's exceptions.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda29 implements MainActivity.Work {
    public final NativeSections f$0;
    public final String f$1;
    public final long f$2;

    public NativeSections$$ExternalSyntheticLambda29(NativeSections nativeSections, String text, long number) {
        this.f$0 = nativeSections;
        this.f$1 = text;
        this.f$2 = number;
    }

    @Override
    public final JSONObject run() throws Exception {
        return NativeSections.$r8$lambda$ec_13upsjnYobXFktDo1Q6rVbZk(this.f$0, this.f$1, this.f$2);
    }
}
