/*
 * Click listener that holds a ChannelScreens. onClick passes it and the clicked View to a static
 * ChannelScreens method, so each listener instance is bound to one screen object.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda20 implements View.OnClickListener {
    public final /* synthetic */ ChannelScreens f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda20(ChannelScreens channelScreens) {
        this.f$0 = channelScreens;
    }

    @Override
    public final void onClick(View view) {
        ChannelScreens.$r8$lambda$iky7zDpwejG0H4zqMcYtThtVeMY(this.f$0, view);
    }
}
