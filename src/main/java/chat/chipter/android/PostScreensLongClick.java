/*
 * Long-click listener that returns the boolean of PostScreens.onLongPress for the captured
 * screens, JSONObject and id and the pressed view; under Android's contract, true marks the long
 * click as consumed.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class PostScreensLongClick implements View.OnLongClickListener {
    public final PostScreens screens;
    public final JSONObject object;
    public final long id;

    public PostScreensLongClick(PostScreens screens, JSONObject object, long id) { this.screens = screens; this.object = object; this.id = id; }
    @Override
    public final boolean onLongClick(View v) { return PostScreens.onLongPress(screens, object, id, v); }
}
