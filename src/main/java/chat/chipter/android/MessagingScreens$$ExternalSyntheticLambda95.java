package chat.chipter.android;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Editor action listener that passes the captured MessagingScreens, boolean and EditText, plus the
 * text view, action id and key event, to a static MessagingScreens method.
 */
public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda95 implements TextView.OnEditorActionListener {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ EditText f$2;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda95(MessagingScreens messagingScreens, boolean z, EditText editText) {
        this.f$0 = messagingScreens;
        this.f$1 = z;
        this.f$2 = editText;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // The target's boolean is returned unchanged; under the Android contract, true means the
        // action was handled and no default action follows.
        return MessagingScreens.m182$r8$lambda$NSyElFQF78B0hMMnmisXwPdaw(this.f$0, this.f$1, this.f$2, textView, i, keyEvent);
    }
}
