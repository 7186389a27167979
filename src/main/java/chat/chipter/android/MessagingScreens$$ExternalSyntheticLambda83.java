/*
 * Dialog click listener that forwards the captured MessagingScreens and string, with the dialog
 * and the index of the pressed button, to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda83 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda83(MessagingScreens messagingScreens, String str) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the string is fixed at construction; the dialog and button index come from each
        // click.
        MessagingScreens.m196$r8$lambda$p93wz4ROaDcyMgBN0D2AhfzmBs(this.f$0, this.f$1, dialogInterface, i);
    }
}
