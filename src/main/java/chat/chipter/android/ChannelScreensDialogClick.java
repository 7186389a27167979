/*
 * Forwards a dialog click to a static ChannelScreens method with the captured screen. The dialog
 * and which values are passed through unchanged.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class ChannelScreensDialogClick implements DialogInterface.OnClickListener {

    public final ChannelScreens screens;

    public ChannelScreensDialogClick(final ChannelScreens channelscreens) {
        screens = channelscreens;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        ChannelScreens.$r8$lambda$qN5Q68jKJX8NMbISJkUMHN0lCPs(screens, dialog, which);
    }
}
