/*
 * Adapts a PostScreens instance and a JSONObject, both fixed at construction, to
 * MainActivity.Work.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda0 implements MainActivity.Work {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ PostScreensLambda0(PostScreens postScreens, JSONObject jSONObject) {
        this.f$0 = postScreens;
        this.f$1 = jSONObject;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Returns the static method's JSONObject unchanged, and any exception it throws leaves run
        // as declared.
        return PostScreens.m240$r8$lambda$K6jM9dTsRcu57n2rOAckR51Gc(this.f$0, this.f$1);
    }
}
