/*
 * A view click listener that captures a NativeSections instance, a boolean and a JSONObject. Every
 * click passes these three, followed by the clicked view, to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class NativeSections$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final NativeSections f$0;
    public final boolean f$1;
    public final JSONObject f$2;

    public NativeSections$$ExternalSyntheticLambda3(NativeSections nativeSections, boolean flag, JSONObject json) {
        this.f$0 = nativeSections;
        this.f$1 = flag;
        this.f$2 = json;
    }

    @Override
    public final void onClick(View actionView) {
        NativeSections.$r8$lambda$wY6ix458UZ6awRFjNY5Cgo4M7uw(this.f$0, this.f$1, this.f$2, actionView);
    }
}
