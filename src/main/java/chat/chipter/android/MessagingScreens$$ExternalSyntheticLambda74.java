/*
 * Implements MainActivity.Result by handing each received JSONObject, together with the captured
 * MessagingScreens and boolean, to a static MessagingScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda74 implements MainActivity.Result {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda74(MessagingScreens messagingScreens, boolean z) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject obj) throws Exception {
        // The boolean is fixed at construction; exceptions from the target pass straight out of
        // accept.
        MessagingScreens.$r8$lambda$c2hKdJvx3EDOzmRppOjsZIxa8zA(this.f$0, this.f$1, obj);
    }
}
