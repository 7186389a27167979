/*
 * Holds only a Runnable array, with no screens object. On a dialog click it passes the array,
 * dialog and index to MessagingScreens.onCreateGroupDialogClick; the array is stored by reference.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class MessagingScreensDialogClick52 implements DialogInterface.OnClickListener {
    public final Runnable[] actions;

    public MessagingScreensDialogClick52(Runnable[] actions) {
        this.actions = actions;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        MessagingScreens.onCreateGroupDialogClick(this.actions, dialog, index);
    }
}
