/*
 * Dialog button listener that keeps a reference to an EditText, not a copy of its text, so
 * MessagingScreens.dialogClick50 sees the field as it stands at click time, along with the dialog
 * and index.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.EditText;

public final class MessagingScreensDialogClick50 implements DialogInterface.OnClickListener {
    public final MessagingScreens screens;
    public final EditText input;

    public MessagingScreensDialogClick50(MessagingScreens screens, EditText input) {
        this.screens = screens;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        MessagingScreens.dialogClick50(this.screens, this.input, dialog, index);
    }
}
