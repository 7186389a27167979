/*
 * Work item returning the JSONObject that PostScreens.loadVotes produces for the captured screens
 * and id; exceptions pass to the caller.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensLoadVotesWork implements MainActivity.Work {
    public final PostScreens screens;
    public final long id;

    public PostScreensLoadVotesWork(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final JSONObject run() throws Exception { return PostScreens.loadVotes(screens, id); }
}
