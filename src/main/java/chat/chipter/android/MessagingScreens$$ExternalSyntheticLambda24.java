/*
 * Dialog click listener that hands the screen, a List captured at construction, the dialog and the
 * clicked index to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import java.util.List;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda24 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ List f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda24(MessagingScreens messagingScreens, List list) {
        this.f$0 = messagingScreens;
        this.f$1 = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The index comes from the dialog callback: for a list item it is the chosen row, for a
        // button Android passes a negative constant.
        MessagingScreens.$r8$lambda$DOyJJfb7CLsVgNHK0l8cKee_cQ4(this.f$0, this.f$1, dialogInterface, i);
    }
}
