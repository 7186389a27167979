/*
 * Result callback that passes the JSONObject response, with the captured screens and id, to
 * PostScreens.onSendSuccess; any exception it throws propagates.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensSendResult implements MainActivity.Result {
    public final PostScreens screens;
    public final long id;

    public PostScreensSendResult(PostScreens screens, long id) { this.screens = screens; this.id = id; }
    @Override
    public final void accept(JSONObject response) throws Exception { PostScreens.onSendSuccess(screens, id, response); }
}
