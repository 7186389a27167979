package chat.chipter.android;

import android.widget.EditText;

/**
 * Runnable that, when run, passes the captured MessagingScreens and EditText to a static
 * MessagingScreens method.
 */
public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda92 implements Runnable {
    public final /* synthetic */ MessagingScreens f$0;
    public final /* synthetic */ EditText f$1;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda92(MessagingScreens messagingScreens, EditText editText) {
        this.f$0 = messagingScreens;
        this.f$1 = editText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The EditText is passed by reference, so the target sees its state at run time rather
        // than at construction.
        MessagingScreens.$r8$lambda$9D7gskvYG8ugxFn1hNUMTQf4ogg(this.f$0, this.f$1);
    }
}
