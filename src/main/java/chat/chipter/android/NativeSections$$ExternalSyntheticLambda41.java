/*
 * Adapts a NativeSections instance and a captured long into a MainActivity.Result, so each
 * JSONObject given to accept reaches a static NativeSections method together with both captured
 * values.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda41 implements MainActivity.Result {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda41(NativeSections nativeSections, long value) {
        this.f$0 = nativeSections;
        this.f$1 = value;
    }

    /**
     * Any exception from the target method propagates to the caller, as accept declares throws
     * Exception.
     */
    public final void accept(JSONObject json) throws Exception {
        NativeSections.$r8$lambda$62DuhbfFC0mhwxUkdjKBxnDFK7Q(this.f$0, this.f$1, json);
    }
}
