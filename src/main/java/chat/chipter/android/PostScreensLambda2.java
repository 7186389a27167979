/*
 * Click listener that keeps a PostScreens instance and a String from construction.
 */
package chat.chipter.android;

import android.view.View;

public final class PostScreensLambda2 implements View.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ PostScreensLambda2(PostScreens postScreens, String str) {
        this.f$0 = postScreens;
        this.f$1 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each click sends both, followed by the clicked View, to a single static PostScreens
        // method.
        PostScreens.m253$r8$lambda$xBUuXfL2UoVsaDW3dlXIVUxhsI(this.f$0, this.f$1, view);
    }
}
