/*
 * View click listener that passes the captured MessagingScreens, a long fixed at construction and
 * the clicked view to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda90 implements View.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ long f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda90(MessagingScreens messagingScreens, long j) {
        this.f$0 = messagingScreens;
        this.f$1 = j;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every click sends the same long, whatever view triggered it.
        MessagingScreens.$r8$lambda$dhgNtqpOD2qqjkgCvvG10RFwrkE(this.f$0, this.f$1, view);
    }
}
