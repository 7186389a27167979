/*
 * View click listener that holds two TextView references and no ChannelScreens. onClick passes
 * both views, in constructor order, plus the clicked View to the static
 * ChannelScreens._lambda$post$24.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.TextView;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ TextView f$0;
    public final /* synthetic */ TextView f$1;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda2(TextView textView, TextView textView2) {
        this.f$0 = textView;
        this.f$1 = textView2;
    }

    @Override
    public final void onClick(View view) {
        ChannelScreens._lambda$post$24(this.f$0, this.f$1, view);
    }
}
