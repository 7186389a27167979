/*
 * Click listener that passes the captured id array, the captured text view and the clicked view to
 * PostScreens.bindToggle.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.TextView;

public final class PostScreensToggleClick implements View.OnClickListener {
    public final long[] ids;
    public final TextView view;

    public PostScreensToggleClick(long[] ids, TextView view) { this.ids = ids; this.view = view; }
    @Override
    public final void onClick(View v) { PostScreens.bindToggle(ids, view, v); }
}
