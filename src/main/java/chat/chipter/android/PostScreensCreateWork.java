/*
 * Work item whose run calls PostScreens.createPost with the captured screens, id, text and id1,
 * returning that JSONObject and letting its exceptions escape to the caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensCreateWork implements MainActivity.Work {
    public final PostScreens screens;
    public final long id;
    public final String text;
    public final long id1;

    public PostScreensCreateWork(PostScreens screens, long id, String text, long id1) { this.screens = screens; this.id = id; this.text = text; this.id1 = id1; }
    @Override
    public final JSONObject run() throws Exception { return PostScreens.createPost(screens, id, text, id1); }
}
