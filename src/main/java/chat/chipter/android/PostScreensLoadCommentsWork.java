/*
 * Work item returning the JSONObject that PostScreens.loadComments produces for the captured
 * screens and id; exceptions pass to the caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLoadCommentsWork implements MainActivity.Work {
    public final PostScreens screens;
    public final long id;

    public PostScreensLoadCommentsWork(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final JSONObject run() throws Exception { return PostScreens.loadComments(screens, id); }
}
