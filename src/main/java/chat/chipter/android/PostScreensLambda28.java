/*
 * MainActivity.Result callback fixed to a PostScreens instance and a long.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda28 implements MainActivity.Result {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda28(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // Each received JSONObject is appended after the two stored values and passed to a static
        // PostScreens method, and any exception propagates.
        PostScreens.$r8$lambda$7m7TSSPyw77iJ43DmjIlVy1K85A(this.f$0, this.f$1, jSONObject);
    }
}
