/*
 * Tap listener that forwards the clicked view and the captured screen to a static MessagingScreens
 * method; it keeps no per-click state.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda23 implements View.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda23(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MessagingScreens.m179$r8$lambda$GRCOCD4uLfrMfeBZu5gydX__eU(this.f$0, view);
    }
}
