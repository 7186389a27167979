/*
 * Result callback holding one Runnable and no MainActivity instance. Accept passes that Runnable
 * and the received JSONObject to a static MainActivity method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda29 implements MainActivity.Result {
    public final /* synthetic */ Runnable f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda29(Runnable runnable) {
        this.f$0 = runnable;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        MainActivity._lambda$sendDirect$30(this.f$0, jSONObject);
    }
}
