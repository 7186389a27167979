/*
 * MainActivity.Work bound to a PostScreens instance and a long.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda19 implements MainActivity.Work {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda19(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Returns the JSONObject produced by the static PostScreens method, and any exception
        // thrown there leaves run unchanged.
        return PostScreens.m233$r8$lambda$1p9MYqykel4CcNBiy6RHLeT7hc(this.f$0, this.f$1);
    }
}
