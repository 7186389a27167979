/*
 * Click listener that passes its stored Runnable and the clicked view to PostScreens.actionClick
 * each time the view is clicked.
 */
package chat.chipter.android;

import android.view.View;

public final class PostScreensActionClick implements View.OnClickListener {
    public final Runnable runnable;

    public PostScreensActionClick(Runnable runnable) { this.runnable = runnable; }
    @Override
    public final void onClick(View v) { PostScreens.actionClick(runnable, v); }
}
