/*
 * Forwards a dialog click to a static ChannelScreens method. It passes the screen, a
 * PickerBinding, two long values and a Runnable array captured at construction.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class ChannelScreensPickerClick implements DialogInterface.OnClickListener {

    public final ChannelScreens screens;

    public final PickerBinding binding;

    public final long channelId;

    public final long emptyId;

    public final Runnable[] tasks;

    public ChannelScreensPickerClick(final ChannelScreens channelscreens, final PickerBinding binding, final long l, final long l2, final Runnable[] runnables) {
        screens = channelscreens;
        this.binding = binding;
        channelId = l;
        emptyId = l2;
        // The array is kept by reference, not copied, so any change to its elements before the
        // click is visible to the handler.
        tasks = runnables;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        ChannelScreens.m73$r8$lambda$a9biLoeyS6hsYIqlkH3biGsy2I(screens, binding, channelId, emptyId, tasks, dialog, which);
    }
}
