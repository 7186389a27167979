/*
 * Relays each scroll change of a view, with the captured screen, to a static MessagingScreens
 * method.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class MessagingScreens$$ExternalSyntheticLambda22 implements View.OnScrollChangeListener {
    public final /* synthetic */ MessagingScreens f$0;

    public /* synthetic */ MessagingScreens$$ExternalSyntheticLambda22(MessagingScreens messagingScreens) {
        this.f$0 = messagingScreens;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int i, int i2, int i3, int i4) {
        // Per the Android callback, i and i2 are the new x and y scroll offsets and i3 and i4 the
        // previous ones.
        MessagingScreens.$r8$lambda$By83mtdMwqBNCvjENPb1i3KWZqM(this.f$0, view, i, i2, i3, i4);
    }
}
