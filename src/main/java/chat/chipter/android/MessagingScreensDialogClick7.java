/*
 * Dialog button listener that holds the EditText itself rather than its text.
 * MessagingScreens.dialogClick7 therefore reads whatever the field contains at the moment of the
 * click, together with the dialog and index.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.EditText;

public final class MessagingScreensDialogClick7 implements DialogInterface.OnClickListener {
    public final MessagingScreens screens;
    public final EditText input;

    public MessagingScreensDialogClick7(MessagingScreens screens, EditText input) {
        this.screens = screens;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        MessagingScreens.dialogClick7(this.screens, this.input, dialog, index);
    }
}
