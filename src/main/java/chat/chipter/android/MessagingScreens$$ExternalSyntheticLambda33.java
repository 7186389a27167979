/*
 * Dialog click listener that calls a static MessagingScreens method with the screen, a JSONObject
 * and an EditText captured at construction, followed by the dialog and the clicked index.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda33 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ EditText f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda33(MessagingScreens messagingScreens, JSONObject jSONObject, EditText editText) {
        this.f$0 = messagingScreens;
        this.f$1 = jSONObject;
        // Both captured objects are held by reference, so their state at click time is what the
        // target sees.
        this.f$2 = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MessagingScreens.$r8$lambda$g0r9pfrDXshjdqggf7RnFrfxk6c(this.f$0, this.f$1, this.f$2, dialogInterface, i);
    }
}
