/*
 * MainActivity.Result callback holding a PostScreens instance, a long and a JSONObject from
 * construction.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLambda20 implements MainActivity.Result {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ PostScreensLambda20(PostScreens postScreens, long j, JSONObject jSONObject) {
        this.f$0 = postScreens;
        this.f$1 = j;
        this.f$2 = jSONObject;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // The stored JSONObject f$2 comes before the newly received one, which is always the last
        // argument, so the two objects stay distinct.
        PostScreens.m249$r8$lambda$t1PPMhRs1LyDEsRmxarDNfAgnE(this.f$0, this.f$1, this.f$2, jSONObject);
    }
}
