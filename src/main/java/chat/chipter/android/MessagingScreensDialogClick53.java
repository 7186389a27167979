/*
 * Keeps a screens object and a string fixed at construction. When a dialog button or item is
 * clicked, it forwards both, then the dialog and index, to MessagingScreens.dialogClick53.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class MessagingScreensDialogClick53 implements DialogInterface.OnClickListener {
    public final MessagingScreens screens;
    public final String text;

    public MessagingScreensDialogClick53(MessagingScreens screens, String text) {
        this.screens = screens;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        MessagingScreens.dialogClick53(this.screens, this.text, dialog, index);
    }
}
