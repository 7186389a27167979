/*
 * Click listener that hands its stored Consumer and JSONObject, along with the clicked view, to
 * PostScreens.commentClick; both are fixed at construction, so repeated clicks pass the same
 * references.
 */
package chat.chipter.android;

import android.view.View;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class PostScreensCommentClick implements View.OnClickListener {
    public final Consumer consumer;
    public final JSONObject object;

    public PostScreensCommentClick(Consumer consumer, JSONObject object) { this.consumer = consumer; this.object = object; }
    @Override
    public final void onClick(View v) { PostScreens.commentClick(consumer, object, v); }
}
