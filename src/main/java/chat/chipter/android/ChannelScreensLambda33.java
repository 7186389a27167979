/*
 * Dialog button listener that pairs a ChannelScreens instance with an EditText and forwards both,
 * plus the dialog and the pressed button's which code, to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ChannelScreensLambda33 implements DialogInterface.OnClickListener {
  public final ChannelScreens f$0;

  public final EditText f$1;

  public ChannelScreensLambda33(ChannelScreens screens, EditText input) {
    this.f$0 = screens;
    this.f$1 = input;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ChannelScreens.$r8$lambda$n9ggvGpeRkaL5wsenzyitc6xNIU(this.f$0, this.f$1, dialog, which);
  }
}
