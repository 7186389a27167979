/*
 * Work item whose run passes the captured JSONObject and screens to PostScreens.sendRequest and
 * returns the JSONObject it gives back, propagating exceptions.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class PostScreensSendWork implements MainActivity.Work {
    public final PostScreens screens;
    public final JSONObject object;

    public PostScreensSendWork(PostScreens screens, JSONObject object) { this.screens = screens; this.object = object; }
    @Override
    public final JSONObject run() throws Exception { return PostScreens.sendRequest(screens, object); }
}
