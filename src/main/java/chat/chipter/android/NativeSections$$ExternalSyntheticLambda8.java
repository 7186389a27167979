/*
 * Pairs a JSONObject with a NativeSections instance as a click listener; a click sends both, with
 * the clicked view, to a static NativeSections method distinct from the sibling listeners'
 * targets.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda8 implements View.OnClickListener {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda8(NativeSections nativeSections, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = json;
    }

    public final void onClick(View view) {
        NativeSections.$r8$lambda$SsiJcuJoJ4SQkXX8al_1j505UHg(this.f$0, this.f$1, view);
    }
}
