/*
 * A Runnable that captures a NativeSections instance, a JSONObject and a String. Each run forwards
 * all three, in constructor order, to a static NativeSections method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda26 implements Runnable {
    public final NativeSections f$0;
    public final JSONObject f$1;
    public final String f$2;

    public NativeSections$$ExternalSyntheticLambda26(NativeSections nativeSections, JSONObject json, String text) {
        this.f$0 = nativeSections;
        this.f$1 = json;
        this.f$2 = text;
    }

    @Override
    public final void run() {
        NativeSections.$r8$lambda$tIZTgZQf3xOE2e1vQykq9hThXcg(this.f$0, this.f$1, this.f$2);
    }
}
