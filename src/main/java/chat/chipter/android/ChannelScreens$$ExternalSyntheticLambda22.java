/*
 * Editor-action listener that captures a ChannelScreens, a boolean flag and an EditText.
 * onEditorAction forwards these with the source TextView, action id and KeyEvent to a static
 * ChannelScreens method and returns its boolean, which Android reads as whether the action was
 * consumed. Android may pass a null KeyEvent for IME actions.
 */
package chat.chipter.android;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda22 implements TextView.OnEditorActionListener {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ EditText f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda22(ChannelScreens channelScreens, boolean z, EditText editText) {
        this.f$0 = channelScreens;
        this.f$1 = z;
        this.f$2 = editText;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return ChannelScreens.$r8$lambda$NAOPuu2d8eWJL78N1N_EpzUrbFI(this.f$0, this.f$1, this.f$2, textView, i, keyEvent);
    }
}
