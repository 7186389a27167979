/*
 * A Runnable that keeps a NativeSections instance and a JSONObject. The object is held by
 * reference, so edits made to it before run are visible to the static NativeSections method it
 * calls.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda2 implements Runnable {
    public final NativeSections f$0;
    public final JSONObject f$1;

    public NativeSections$$ExternalSyntheticLambda2(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    @Override
    public final void run() {
        NativeSections.m224$r8$lambda$iVQcf4R9uWLnej929x2GHiatA4(this.f$0, this.f$1);
    }
}
