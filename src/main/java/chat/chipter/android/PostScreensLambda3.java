/*
 * Click listener capturing a PostScreens instance, a LinearLayout and a long.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.LinearLayout;

public final class PostScreensLambda3 implements View.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ LinearLayout f$1;
    public final /* synthetic */ long f$2;

    /**
     * The LinearLayout is held by reference, so the static method works on the live layout.
     */
    public /* synthetic */ PostScreensLambda3(PostScreens postScreens, LinearLayout linearLayout, long j) {
        this.f$0 = postScreens;
        this.f$1 = linearLayout;
        this.f$2 = j;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Forwards the three stored values, then the clicked View, in that order.
        PostScreens.$r8$lambda$OdBwUeXn64afr4Sup11nPOBIKnY(this.f$0, this.f$1, this.f$2, view);
    }
}
