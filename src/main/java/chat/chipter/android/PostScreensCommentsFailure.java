/*
 * Failure callback that routes an exception to PostScreens.onCommentsFailure together with the
 * screens, layout, id and text captured when the callback was built.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

public final class PostScreensCommentsFailure implements MainActivity.Failure {
    public final PostScreens screens;
    public final LinearLayout layout;
    public final long id;
    public final String text;

    public PostScreensCommentsFailure(PostScreens screens, LinearLayout layout, long id, String text) { this.screens = screens; this.layout = layout; this.id = id; this.text = text; }
    @Override
    public final void accept(Exception t) { PostScreens.onCommentsFailure(screens, layout, id, text, t); }
}
