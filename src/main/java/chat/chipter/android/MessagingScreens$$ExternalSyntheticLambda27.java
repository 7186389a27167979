/*
 * Dialog click listener that passes the screen, an EditText captured at construction, the dialog
 * and the clicked index to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.EditText;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda27 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    /**
     * The field holds the view itself, so the target sees the text as it stands at click time, not
     * at construction.
     */
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda27(MessagingScreens messagingScreens, EditText editText) {
        this.f$0 = messagingScreens;
        this.f$1 = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MessagingScreens.$r8$lambda$xP3uihBzjEL0R2OQUsaOrHJCOho(this.f$0, this.f$1, dialogInterface, i);
    }
}
