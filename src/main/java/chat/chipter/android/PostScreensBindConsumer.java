/*
 * Consumer that passes each accepted object, cast to JSONObject, to PostScreens.bindPost together
 * with the id array, text view and edit field captured at construction.
 */
package chat.chipter.android;

import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class PostScreensBindConsumer implements Consumer {
    public final long[] ids;
    public final TextView view;
    public final EditText text;

    public PostScreensBindConsumer(long[] ids, TextView view, EditText text) { this.ids = ids; this.view = view; this.text = text; }
    @Override
    public final void accept(Object object) { PostScreens.bindPost(ids, view, text, (JSONObject) object); }
}
