/*
 * MainActivity.Work holding a PostScreens instance and a long.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda27 implements MainActivity.Work {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda27(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // chat.chipter.android.MainActivity.Work
    public final JSONObject run() throws Exception {
        // Returns the static PostScreens method's JSONObject as is, and any exception escapes run.
        return PostScreens.m235$r8$lambda$4ZP1UlhAFrhviEbdONz2XeirKc(this.f$0, this.f$1);
    }
}
