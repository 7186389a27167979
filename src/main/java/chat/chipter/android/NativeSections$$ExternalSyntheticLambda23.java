/*
 * A view click listener that captures a NativeSections instance, a long and a JSONObject, the last
 * by reference. On each click it forwards these, with the clicked view, to a static NativeSections
 * method.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda23 implements View.OnClickListener {
    public final NativeSections f$0;
    public final long f$1;
    public final JSONObject f$2;

    public NativeSections$$ExternalSyntheticLambda23(NativeSections nativeSections, long number, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = number;
        this.f$2 = json;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.$r8$lambda$xvMaEw5mNv6EhH5S2dDOgLI0ViY(this.f$0, this.f$1, this.f$2, actionView);
    }
}
