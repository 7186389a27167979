/*
 * Failure callback that forwards an exception to PostScreens.onEditFailure with the captured
 * screens, edit field and id, in that order.
 */
package chat.chipter.android;

import android.widget.EditText;

public final class PostScreensEditFailure implements MainActivity.Failure {
    public final PostScreens screens;
    public final EditText text;
    public final long id;

    public PostScreensEditFailure(PostScreens screens, EditText text, long id) { this.screens = screens; this.text = text; this.id = id; }
    @Override
    public final void accept(Exception t) { PostScreens.onEditFailure(screens, text, id, t); }
}
