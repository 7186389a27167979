/*
 * Click listener that pairs a NativeSections instance with a JSONObject; each click passes both
 * plus the clicked view to a static NativeSections method, a different target from the other JSON
 * click listeners here.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda6 implements View.OnClickListener {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda6(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    public final void onClick(View view) {
        NativeSections.$r8$lambda$QiqulrCKZv4rstZ3ArNcRrVxcuI(this.f$0, this.f$1, view);
    }
}
