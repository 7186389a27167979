/*
 * Click listener that binds a PostScreens instance and a long when constructed.
 */
package chat.chipter.android;

import android.view.View;

public final class PostScreensLambda1 implements View.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda1(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every click passes the same two values, followed by the clicked View, to one static
        // PostScreens method.
        PostScreens.$r8$lambda$mhMx7G1GVEicTFDaQtwT1pkTae8(this.f$0, this.f$1, view);
    }
}
