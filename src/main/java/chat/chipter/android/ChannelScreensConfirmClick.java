/*
 * Bridges a dialog button press to a static ChannelScreens handler. The handler receives the
 * stored Runnable, the dialog and the button code Android supplies.
 */
package chat.chipter.android;

import android.content.DialogInterface;

public final class ChannelScreensConfirmClick implements DialogInterface.OnClickListener {

    public final Runnable tally;

    public ChannelScreensConfirmClick(final Runnable runnable) {
        tally = runnable;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button) {
        ChannelScreens._lambda$confirm$110(tally, dialog, button);
    }
}
