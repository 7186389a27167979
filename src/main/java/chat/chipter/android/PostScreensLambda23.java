/*
 * Wraps a PostScreens instance and a JSONObject as MainActivity.Work.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda23 implements MainActivity.Work {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ PostScreensLambda23(PostScreens postScreens, JSONObject jSONObject) {
        this.f$0 = postScreens;
        this.f$1 = jSONObject;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Returns the JSONObject that the static PostScreens method produces, and any exception it
        // throws propagates out of run.
        return PostScreens.$r8$lambda$u5DI4N1in4LLcY2SBGJn68ixaW8(this.f$0, this.f$1);
    }
}
