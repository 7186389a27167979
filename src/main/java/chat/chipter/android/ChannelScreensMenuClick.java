/*
 * Passes a dialog click, together with the stored List, to a static ChannelScreens method. No
 * ChannelScreens instance is involved.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import java.util.List;

public final class ChannelScreensMenuClick implements DialogInterface.OnClickListener {

    public final List items;

    public ChannelScreensMenuClick(final List items) {
        this.items = items;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        ChannelScreens._lambda$postMenu$50(items, dialog, which);
    }
}
