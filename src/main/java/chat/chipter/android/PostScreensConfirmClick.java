/*
 * Dialog button listener that sends the captured screens and id, plus the dialog and the pressed
 * button code, to PostScreens.deleteConfirmed.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class PostScreensConfirmClick implements DialogInterface.OnClickListener {
    public final PostScreens screens;
    public final long id;

    public PostScreensConfirmClick(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void onClick(DialogInterface di, int w) { PostScreens.deleteConfirmed(screens, id, di, w); }
}
