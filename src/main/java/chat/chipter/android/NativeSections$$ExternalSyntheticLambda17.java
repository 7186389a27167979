/*
 * Implements MainActivity.Work over a NativeSections instance and two Strings, which are kept in
 * constructor order. Its run returns the JSONObject produced by a static NativeSections method and
 * lets that method's exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda17 implements MainActivity.Work {
    public final NativeSections f$0;
    public final String f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda17(NativeSections nativeSections, String text, String secondText) {
        this.f$0 = nativeSections;
        this.f$1 = text;
        this.f$2 = secondText;
    }

    @Override
    public final JSONObject run() throws Exception {
        return NativeSections.$r8$lambda$vcDkkkKQf8b05viEycbsTwxJ00U(this.f$0, this.f$1, this.f$2);
    }
}
