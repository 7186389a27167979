/*
 * Stateless MainActivity.Result that hands each JSONObject it accepts to a static MessagingScreens
 * method, so any two instances behave alike.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda16 implements MainActivity.Result {
    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        MessagingScreens._lambda$markVisibleRead$32(jSONObject);
    }
}
