/*
 * Result callback that passes a JSONObject response to PostScreens.onCommentsLoaded with the
 * captured screens, layout, text and id; any exception from that handler propagates out of accept.
 */
package chat.chipter.android;

import android.widget.LinearLayout;

import org.json.JSONObject;

public final class PostScreensCommentsResult implements MainActivity.Result {
    public final PostScreens screens;
    public final LinearLayout layout;
    public final String text;
    public final long id;

    /**
     * The constructor takes text before id, the reverse of PostScreensCommentsFailure.
     */
    public PostScreensCommentsResult(PostScreens screens, LinearLayout layout, String text, long id) { this.screens = screens; this.layout = layout; this.text = text; this.id = id; }
    @Override
    public final void accept(JSONObject t) throws Exception { PostScreens.onCommentsLoaded(screens, layout, text, id, t); }
}
