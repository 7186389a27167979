/*
 * Dialog button listener that gives its Runnable, the dialog and the pressed button code to
 * PostScreens.runIfConfirmed on each button press.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class PostScreensConfirmRunnable implements DialogInterface.OnClickListener {
    public final Runnable runnable;

    public PostScreensConfirmRunnable(Runnable runnable) { this.runnable = runnable; }
    @Override
    public final void onClick(DialogInterface di, int w) { PostScreens.runIfConfirmed(runnable, di, w); }
}
