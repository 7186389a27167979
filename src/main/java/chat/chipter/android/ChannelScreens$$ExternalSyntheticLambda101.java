/*
 * Dialog show listener that carries the owning ChannelScreens, an AlertDialog, three EditText
 * fields, a Switch, two boolean flags and a JSONObject. When Android reports the dialog as shown,
 * onShow passes all eight captured values plus the DialogInterface to one static ChannelScreens
 * method, so that method runs only once the dialog is on screen.
 */
package chat.chipter.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda101 implements DialogInterface.OnShowListener {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ Switch f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ JSONObject f$7;
    public final /* synthetic */ boolean f$8;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda101(ChannelScreens channelScreens, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, Switch switchR, boolean z, JSONObject jSONObject, boolean z2) {
        this.f$0 = channelScreens;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = switchR;
        this.f$6 = z;
        this.f$7 = jSONObject;
        this.f$8 = z2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The two booleans are not adjacent: the first goes before the JSONObject and the second
        // after it, matching the constructor order, so reordering either side silently swaps them.
        ChannelScreens.$r8$lambda$cAsYXtyoDrD5y0SAvrSCuoHeNlU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface);
    }
}
