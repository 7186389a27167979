/*
 * Result callback that keeps just a PostScreens instance and forwards it, with each JSONObject it
 * receives, to a single static PostScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda12 implements MainActivity.Result {
    public final /* synthetic */ PostScreens f$0;

    public /* synthetic */ PostScreensLambda12(PostScreens postScreens) {
        this.f$0 = postScreens;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        PostScreens.$r8$lambda$WTDLeCYlUMp8hbKTcdL8c_F92no(this.f$0, jSONObject);
    }
}
