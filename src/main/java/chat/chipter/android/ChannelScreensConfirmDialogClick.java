/*
 * Routes a dialog click to a static ChannelScreens handler. It passes four values fixed at
 * construction: the screen, a separate AlertDialog, a boolean flag and a JSON object.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

public final class ChannelScreensConfirmDialogClick implements DialogInterface.OnClickListener {

    public final ChannelScreens screens;

    public final AlertDialog pending;

    public final boolean wasRead;

    public final JSONObject message;

    public ChannelScreensConfirmDialogClick(final ChannelScreens channelscreens, final AlertDialog alertdialog, final boolean wasRead, final JSONObject jsonobject) {
        screens = channelscreens;
        pending = alertdialog;
        this.wasRead = wasRead;
        message = jsonobject;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The captured values go first, followed by the dialog and which values from Android. A
        // new handler signature must keep this order.
        ChannelScreens.m58$r8$lambda$6XuQr0SGME2sT6BxpTiUbedGCc(screens, pending, wasRead, message, dialog, which);
    }
}
