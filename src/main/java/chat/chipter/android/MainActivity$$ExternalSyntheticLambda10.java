/*
 * Result callback that binds a MainActivity, two TextViews and a FrameLayout when built. On accept
 * it forwards all four, with the received JSONObject, to one static MainActivity method.
 */
package chat.chipter.android;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda10 implements MainActivity.Result {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ FrameLayout f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda10(MainActivity mainActivity, TextView textView, TextView textView2, FrameLayout frameLayout) {
        this.f$0 = mainActivity;
        this.f$1 = textView;
        this.f$2 = textView2;
        this.f$3 = frameLayout;
    }

    @Override // chat.chipter.android.MainActivity.Result
    public final void accept(JSONObject jSONObject) throws Exception {
        MainActivity.m150$r8$lambda$GJ5WG7HONBVi47CTe7Lq4egJL0(this.f$0, this.f$1, this.f$2, this.f$3, jSONObject);
    }
}
