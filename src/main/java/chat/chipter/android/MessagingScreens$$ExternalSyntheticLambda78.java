/*
 * Dialog click listener that forwards a captured string, JSONObject and boolean, with the dialog
 * and pressed button index, to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda78 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ boolean f$3;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda78(MessagingScreens messagingScreens, String str, JSONObject jSONObject, boolean z) {
        this.f$0 = messagingScreens;
        this.f$1 = str;
        this.f$2 = jSONObject;
        this.f$3 = z;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Values go in the order string, JSONObject, boolean, ahead of the dialog and button
        // index; keep this aligned with the target's parameters when changing either side.
        MessagingScreens.$r8$lambda$g4E2CQGTTy4z7sycbeaMYa4nO94(this.f$0, this.f$1, this.f$2, this.f$3, dialogInterface, i);
    }
}
