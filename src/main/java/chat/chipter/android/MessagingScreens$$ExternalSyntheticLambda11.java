/*
 * Forwards a view tap to a static MessagingScreens method with the screen and one boolean that was
 * fixed at construction.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda11 implements View.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda11(MessagingScreens messagingScreens, boolean z) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The tapped view is passed last, after the captured values.
        MessagingScreens.m200$r8$lambda$zS8zmexhIZc8uwh8HGdEmIoMis(this.f$0, this.f$1, view);
    }
}
