/*
 * Result callback that hands a JSONObject response and the captured screens and id to
 * PostScreens.onCreated, propagating any exception it throws.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensCreatedResult implements MainActivity.Result {
    public final PostScreens screens;
    public final long id;

    public PostScreensCreatedResult(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void accept(JSONObject t) throws Exception { PostScreens.onCreated(screens, id, t); }
}
