/*
 * Adapts a Runnable into a view tap listener: each click passes the captured Runnable and the view
 * to the static MessagingScreens._lambda$action$3.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda28 implements View.OnClickListener {
    public final /* synthetic */ Runnable f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda28(Runnable runnable) {
        this.f$0 = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MessagingScreens._lambda$action$3(this.f$0, view);
    }
}
