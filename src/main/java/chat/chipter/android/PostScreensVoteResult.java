/*
 * Result callback that passes a JSONObject response with the captured screens and both ids, in
 * constructor order, to PostScreens.onVoteResult; exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensVoteResult implements MainActivity.Result {
    public final PostScreens screens;
    public final long id;
    public final long id1;

    public PostScreensVoteResult(PostScreens screens, long id, long id1) { this.screens = screens; this.id = id; this.id1 = id1; }
    @Override
    public final void accept(JSONObject t) throws Exception { PostScreens.onVoteResult(screens, id, id1, t); }
}
