/*
 * Dialog click listener that holds a raw List. onClick passes the list, the dialog and the chosen
 * item index to the static ChannelScreens._lambda$members$78.
 */
package chat.chipter.android;

import android.content.DialogInterface;

import java.util.List;

public final /* synthetic */ class ChannelScreens$$ExternalSyntheticLambda108 implements DialogInterface.OnClickListener {
    public final /* synthetic */ List f$0;

    public /* synthetic */ ChannelScreens$$ExternalSyntheticLambda108(List list) {
        this.f$0 = list;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ChannelScreens._lambda$members$78(this.f$0, dialogInterface, i);
    }
}
