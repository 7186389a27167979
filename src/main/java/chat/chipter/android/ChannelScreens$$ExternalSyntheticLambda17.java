/*
 * View click listener that holds one Runnable and no ChannelScreens. onClick passes that Runnable
 * and the clicked View to ChannelScreens._lambda$button$0.
 */
package chat.chipter.android;

import android.view.View;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda17 implements View.OnClickListener {
    public final /* synthetic */ Runnable f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda17(Runnable runnable) {
        this.f$0 = runnable;
    }

    @Override
    public final void onClick(View view) {
        ChannelScreens._lambda$button$0(this.f$0, view);
    }
}
