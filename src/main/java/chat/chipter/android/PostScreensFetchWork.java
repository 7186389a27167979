/*
 * Work item whose run returns whatever JSONObject PostScreens.fetchPost yields for the captured
 * screens and id, propagating any exception.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensFetchWork implements MainActivity.Work {
    public final PostScreens screens;
    public final long id;

    public PostScreensFetchWork(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final JSONObject run() throws Exception { return PostScreens.fetchPost(screens, id); }
}
