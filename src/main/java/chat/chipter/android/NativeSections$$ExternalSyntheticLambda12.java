/*
 * Implements MainActivity.Work by capturing a NativeSections instance, a long, a String and a
 * second long, and returns the JSONObject that a static NativeSections method builds from them.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda12 implements MainActivity.Work {
    public final NativeSections f$0;
    public final long f$1;
    public final String f$2;
    public final long f$3;

    public NativeSections$$ExternalSyntheticLambda12(NativeSections nativeSections, long number, String text, long secondNumber) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = text;
        this.f$3 = secondNumber;
    }

    @Override
    public final JSONObject run() throws Exception {
        // Nothing is caught here, so any exception from the target propagates out of run, as its
        // throws clause allows.
        return NativeSections.m226$r8$lambda$sxpAgHCXvb7qdmAl1VNvLWAW4c(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
