/*
 * Result callback that passes the captured MessagingScreens, string and JSONObject, followed by
 * the received JSONObject, to a static MessagingScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda87 implements MainActivity.Result {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda87(MessagingScreens messagingScreens, String str, JSONObject jSONObject) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
        this.f$2 = jSONObject;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject obj) throws Exception {
        // The captured JSONObject and the received result are separate arguments, the captured one
        // first; mixing them up would hand the target the wrong object.
        MessagingScreens.$r8$lambda$EiSHVFMzq7CMQf_Gud_VlzCwz4Q(this.f$0, this.f$1, this.f$2, obj);
    }
}
