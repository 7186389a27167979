/*
 * Dialog click listener that forwards the captured MessagingScreens and string, with the dialog
 * and the index of the pressed button, to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda77 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda77(MessagingScreens messagingScreens, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The listener holds nothing but these two captures, so the same instance behaves
        // identically for every button it is attached to.
        MessagingScreens.m187$r8$lambda$dSaszfDunkU6stfqQc9oT_0N44(this.f$0, this.f$1, dialogInterface, i);
    }
}
