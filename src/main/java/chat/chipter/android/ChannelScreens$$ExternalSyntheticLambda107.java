/*
 * Dialog button listener that captures a ChannelScreens, a boolean array and two JSONObject
 * values. onClick forwards them with the DialogInterface and the clicked button index to a static
 * ChannelScreens method. The array is shared by reference, so that method sees any element values
 * written into it by other code before the click.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONObject;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda107 implements DialogInterface.OnClickListener {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ JSONObject f$3;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda107(ChannelScreens channelScreens, boolean[] zArr, JSONObject jSONObject, JSONObject jSONObject2) {
        this.f$0 = channelScreens;
        this.f$1 = zArr;
        this.f$2 = jSONObject;
        this.f$3 = jSONObject2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ChannelScreens.$r8$lambda$afG2BI5kiUG974qe6XPYYmiKM6Y(this.f$0, this.f$1, this.f$2, this.f$3, dialogInterface, i);
    }
}
