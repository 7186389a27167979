/*
 * Result callback that passes the JSONObject it receives, with the captured screens and id, to
 * PostScreens.onFetchSuccess; its exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensFetchSuccess implements MainActivity.Result {
    public final PostScreens screens;
    public final long id;

    public PostScreensFetchSuccess(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void accept(JSONObject t) throws Exception { PostScreens.onFetchSuccess(screens, id, t); }
}
