/*
 * View click listener wrapping a Runnable; a click passes that Runnable and the clicked view to
 * MessagingScreens._lambda$segment$2.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda84 implements View.OnClickListener {
    public final /* synthetic */ Runnable f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda84(Runnable runnable) {
        this.f$0 = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // No MessagingScreens instance is captured, so only these two values reach the target.
        MessagingScreens._lambda$segment$2(this.f$0, view);
    }
}
