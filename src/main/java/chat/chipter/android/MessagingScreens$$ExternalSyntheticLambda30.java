/*
 * MainActivity.Result callback that forwards each JSONObject it receives to a static
 * MessagingScreens method, together with the screen and a string captured at construction.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda30 implements MainActivity.Result {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda30(MessagingScreens messagingScreens, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // The throws clause lets an exception from the target escape accept.
        MessagingScreens.m186$r8$lambda$bY0BZ6srwwcK8WML1q5Wu7Sf2g(this.f$0, this.f$1, jSONObject);
    }
}
