/*
 * MainActivity.Work tied to a PostScreens instance and a long.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda39 implements MainActivity.Work {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda39(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Returns the JSONObject from the static PostScreens method unchanged, and lets any
        // exception from it escape run.
        return PostScreens.$r8$lambda$J2Ug_GeJ_CCNI38qyQNtzFEhBqk(this.f$0, this.f$1);
    }
}
