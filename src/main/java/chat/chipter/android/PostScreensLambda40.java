/*
 * MainActivity.Result callback capturing a PostScreens instance, a LinearLayout, two longs and a
 * Consumer.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class PostScreensLambda40 implements MainActivity.Result {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ Consumer f$4;

    /**
     * The two longs stay in constructor order (j into f$2, j2 into f$3), and that order must match
     * the static method's parameters, because swapping two values of the same type would still
     * compile.
     */
    public /* synthetic */ PostScreensLambda40(PostScreens postScreens, LinearLayout linearLayout, long j, long j2, Consumer consumer) {
        this.f$0 = postScreens;
        this.f$1 = linearLayout;
        this.f$2 = j;
        this.f$3 = j2;
        this.f$4 = consumer;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        // The received JSONObject comes last, after the five stored values, and any exception
        // propagates out of accept.
        PostScreens.$r8$lambda$YZFcJenLsme74t8KpQtvMN8Vixw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, jSONObject);
    }
}
