/*
 * Dialog click listener carrying an EditText, two CheckBoxes and an int; on click it forwards
 * them, with the dialog and pressed button index, to a static MessagingScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda80 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ CheckBox f$2;
    public final /* synthetic */ CheckBox f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda80(MessagingScreens messagingScreens, EditText editText, CheckBox checkBox, CheckBox checkBox2, int i) {
        this.f$0 = messagingScreens;
        this.f$1 = editText;
        this.f$2 = checkBox;
        this.f$3 = checkBox2;
        this.f$4 = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The view references let the target see the text and box states as they are at click
        // time, whereas f$4 keeps the value it had when the listener was built.
        MessagingScreens.$r8$lambda$K1BAlUeI0HIiz3NQ9XL9SBPGrhA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
