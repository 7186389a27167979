/*
 * Turns a long press on a view into a static MessagingScreens call carrying the screen, a captured
 * boolean and string, and the pressed view.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda1 implements View.OnLongClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda1(MessagingScreens messagingScreens, boolean z, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
        this.f$2 = str;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // The boolean from the target decides whether Android treats the long press as consumed.
        return MessagingScreens.$r8$lambda$7qcDlZHDRGwAC14Rua3ghIHGFxM(this.f$0, this.f$1, this.f$2, view);
    }
}
