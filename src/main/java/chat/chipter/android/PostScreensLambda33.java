/*
 * Dialog click listener that keeps a PostScreens instance and a long from construction.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class PostScreensLambda33 implements DialogInterface.OnClickListener {
    public final /* synthetic */ PostScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ PostScreensLambda33(PostScreens postScreens, long j) {
        this.f$0 = postScreens;
        this.f$1 = j;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Passes both, then the DialogInterface and the int that Android reports for the clicked
        // button or item, to a static PostScreens method.
        PostScreens.m238$r8$lambda$BBLBPhrdi2NOhi8jycdk_hUPVc(this.f$0, this.f$1, dialogInterface, i);
    }
}
