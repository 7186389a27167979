/*
 * Hands a view click and the stored Runnable array to a static ChannelScreens method. The array is
 * shared, not copied.
 */
package chat.chipter.android;

import android.view.View;

public final class ChannelScreensRunnablesClick implements View.OnClickListener {

    public final Runnable[] tasks;

    public ChannelScreensRunnablesClick(final Runnable[] runnables) {
        tasks = runnables;
    }

    @Override
    public final void onClick(final View widget) {
        ChannelScreens._lambda$compose$65(tasks, widget);
    }
}
