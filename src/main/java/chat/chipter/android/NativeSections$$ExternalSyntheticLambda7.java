/*
 * Click listener capturing a NativeSections instance and a JSONObject; every click forwards both
 * and the clicked view to its own static NativeSections method, not the one used by the other JSON
 * listeners.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda7 implements View.OnClickListener {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda7(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    public final void onClick(View view) {
        NativeSections.m216$r8$lambda$JF15k7FalOFSoNFGKLFIEqLTQ(this.f$0, this.f$1, view);
    }
}
