/*
 * MainActivity.Work binding a PostScreens instance to a long.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda30 implements MainActivity.Work {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda30(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Returns whatever JSONObject the static PostScreens method yields, and any exception is
        // not caught here.
        return PostScreens.m246$r8$lambda$hl_pDlXjLGUUM37KxSw2ZaICe4(this.f$0, this.f$1);
    }
}
