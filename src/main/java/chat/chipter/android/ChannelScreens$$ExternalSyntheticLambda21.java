/*
 * View click listener tied to one ChannelScreens instance. Every click forwards that instance and
 * the clicked View to a static ChannelScreens method and returns nothing.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda21 implements View.OnClickListener {
    public final /* synthetic */ ChannelScreens f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda21(ChannelScreens channelScreens) {
        this.f$0 = channelScreens;
    }

    @Override
    public final void onClick(View view) {
        ChannelScreens.$r8$lambda$OjcUBXsEtRdtcgJibffHiifeQmE(this.f$0, view);
    }
}
