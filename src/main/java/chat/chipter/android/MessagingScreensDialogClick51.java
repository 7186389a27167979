/*
 * Forwards a dialog click, with the dialog and the index Android supplies for the button or item,
 * to MessagingScreens.dialogClick51 alongside the stored screens object.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class MessagingScreensDialogClick51 implements DialogInterface.OnClickListener {
    public final MessagingScreens screens;

    public MessagingScreensDialogClick51(MessagingScreens screens) {
        this.screens = screens;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        MessagingScreens.dialogClick51(this.screens, dialog, index);
    }
}
