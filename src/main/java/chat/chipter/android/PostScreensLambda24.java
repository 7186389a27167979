/*
 * Result callback storing a PostScreens instance, a long and a JSONObject.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda24 implements MainActivity.Result {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ PostScreensLambda24(PostScreens postScreens, long j, JSONObject jSONObject) {
        this.f$0 = postScreens;
        this.f$1 = j;
        this.f$2 = jSONObject;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // Forwards the stored trio, then the JSONObject just received as the last argument, to a
        // static PostScreens method, and lets exceptions propagate.
        PostScreens.$r8$lambda$5lS35WI3VVlf228_bw_FEy3IKaU(this.f$0, this.f$1, this.f$2, jSONObject);
    }
}
