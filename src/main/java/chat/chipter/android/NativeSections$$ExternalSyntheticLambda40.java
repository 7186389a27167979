/*
 * Implements MainActivity.Work over a NativeSections instance and a JSONObject held by reference.
 * Its run returns the JSONObject that a static NativeSections method builds from them.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda40 implements MainActivity.Work {
    public final NativeSections f$0;
    public final JSONObject f$1;

    public NativeSections$$ExternalSyntheticLambda40(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    @Override
    public final JSONObject run() throws Exception {
        return NativeSections.m213$r8$lambda$7ToBSLKsjar8G643nzWIYaLESU(this.f$0, this.f$1);
    }
}
