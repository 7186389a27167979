/*
 * Click listener that hands the captured screens, button, id, edit field and JSONObject, plus the
 * clicked view, to PostScreens.submitEdit.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public final class PostScreensSubmitClick implements View.OnClickListener {
    public final PostScreens screens;
    public final Button button;
    public final long id;
    public final EditText text;
    public final JSONObject object;

    public PostScreensSubmitClick(PostScreens screens, Button button, long id, EditText text, JSONObject object) {
        this.screens = screens;
        this.button = button;
        this.id = id;
        this.text = text;
        this.object = object;
    }

    /**
     * The clicked view and the stored button are passed separately, so submitEdit receives both
     * even when they are the same widget.
     */
    @Override
    public final void onClick(View v) { PostScreens.submitEdit(screens, button, id, text, object, v); }
}
