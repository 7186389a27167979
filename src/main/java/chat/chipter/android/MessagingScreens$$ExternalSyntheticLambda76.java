/*
 * Dialog button listener that passes the captured MessagingScreens and JSONObject, plus the
 * clicked dialog and button index, to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda76 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda76(MessagingScreens messagingScreens, JSONObject jSONObject) {
        this.f$0 = messagingScreens;
        this.f$1 = jSONObject;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The JSONObject reference is fixed at construction, but the object is shared, so changes
        // made to it before the click are seen by the target.
        MessagingScreens.$r8$lambda$uLZLG6luZoghMI_KdjCwGNG_af0(this.f$0, this.f$1, dialogInterface, i);
    }
}
