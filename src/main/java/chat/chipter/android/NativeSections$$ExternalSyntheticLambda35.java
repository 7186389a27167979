/*
 * Implements MainActivity.Work over a NativeSections instance and one long. Its run returns the
 * JSONObject that a static NativeSections method produces for that value.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda35 implements MainActivity.Work {
    public final NativeSections f$0;
    public final long f$1;

    public NativeSections$$ExternalSyntheticLambda35(NativeSections nativeSections, long number) {
        this.f$0 = nativeSections;
        this.f$1 = number;
    }

    @Override
    public final JSONObject run() throws Exception {
        return NativeSections.$r8$lambda$bBBRCy69yKjaTpbVwMslg8TXXzQ(this.f$0, this.f$1);
    }
}
