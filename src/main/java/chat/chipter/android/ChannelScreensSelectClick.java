/*
 * On a view click, calls a static ChannelScreens method with the captured screen, LinearLayout,
 * Button, two long values and Set, followed by the clicked View.
 */
package chat.chipter.android;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Set;

public final class ChannelScreensSelectClick implements View.OnClickListener {

    public final ChannelScreens screens;

    public final LinearLayout layout;

    public final Button selected;

    public final long channelId;

    public final long emptyId;

    public final Set items;

    public ChannelScreensSelectClick(ChannelScreens channelscreens, LinearLayout linearlayout, Button button, long l, long l1, Set set) {
        screens = channelscreens;
        layout = linearlayout;
        selected = button;
        channelId = l;
        emptyId = l1;
        // The Set is held by reference, so items added or removed elsewhere are seen on the next
        // click.
        items = set;
    }

    @Override
    public final void onClick(View view) {
        ChannelScreens.$r8$lambda$ORaiI3kN1eEr70OPzg8OCotDLJI(screens, layout, selected, channelId, emptyId, items, view);
    }
}
