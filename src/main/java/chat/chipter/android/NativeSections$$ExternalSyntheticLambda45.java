/*
 * Connects an EditText to NativeSections editor-action handling: when a keyboard action fires, the
 * captured EditText and all three callback arguments go to a static NativeSections method.
 */
package chat.chipter.android;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final /* synthetic */ class NativeSections$$ExternalSyntheticLambda45 implements TextView.OnEditorActionListener {
    public final /* synthetic */ NativeSections f$0;
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ NativeSections$$ExternalSyntheticLambda45(NativeSections nativeSections, EditText editText) {
        this.f$0 = nativeSections;
        this.f$1 = editText;
    }

    /**
     * The boolean comes straight from that method; by the Android contract, true marks the action
     * as consumed.
     */
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return NativeSections.$r8$lambda$tRLidTcGtqJriYk_OJAkAkoJx5M(this.f$0, this.f$1, textView, i, keyEvent);
    }
}
