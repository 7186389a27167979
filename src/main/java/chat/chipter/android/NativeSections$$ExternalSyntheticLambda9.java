/*
 * Click listener holding a NativeSections instance and a JSONObject; on each click it passes both
 * and the clicked view to a separate static NativeSections method of its own.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda9 implements View.OnClickListener {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda9(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    public final void onClick(View view) {
        NativeSections.$r8$lambda$HsLRIvyvjsk8yuG2jxrDCrcRt5M(this.f$0, this.f$1, view);
    }
}
