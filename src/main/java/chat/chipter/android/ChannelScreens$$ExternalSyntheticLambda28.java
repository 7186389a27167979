/*
 * Click listener that captures a ChannelScreens and two raw List objects. onClick forwards them
 * and the clicked View to a static ChannelScreens method. The lists are held by reference, so
 * changes made to them after construction are visible at click time.
 */
package chat.chipter.android;

import android.view.View;

import java.util.List;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda28 implements View.OnClickListener {
    public final /* synthetic */ ChannelScreens f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ List f$2;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda28(ChannelScreens channelScreens, List list, List list2) {
        this.f$0 = channelScreens;
        this.f$1 = list;
        this.f$2 = list2;
    }

    @Override
    public final void onClick(View view) {
        ChannelScreens.$r8$lambda$Lo2d_eLEMZ4T5qbU9imnMriFxLA(this.f$0, this.f$1, this.f$2, view);
    }
}
