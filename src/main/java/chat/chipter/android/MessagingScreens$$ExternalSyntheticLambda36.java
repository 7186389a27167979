/*
 * Dialog click listener that hands the screen, a JSONArray captured at construction, the dialog
 * and the clicked index to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import org.json.JSONArray;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda36 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ JSONArray f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda36(MessagingScreens messagingScreens, JSONArray jSONArray) {
        this.f$0 = messagingScreens;
        this.f$1 = jSONArray;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the array reference is kept, so changes made to it before the click are visible to
        // the target.
        MessagingScreens.$r8$lambda$OFguDWQmqrz0PxPRdkJ1ZDFgIt0(this.f$0, this.f$1, dialogInterface, i);
    }
}
