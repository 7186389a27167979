/*
 * Dialog button listener that forwards a ChannelScreens instance, two EditText fields and a
 * JSONObject, followed by the dialog and its which code, to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class ChannelScreensLambda34 implements DialogInterface.OnClickListener {
  public final ChannelScreens f$0;

  public final EditText f$1;

  public final EditText f$2;

  public final JSONObject f$3;

  public ChannelScreensLambda34(ChannelScreens screens, EditText firstInput, EditText secondInput, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = firstInput;
    this.f$2 = secondInput;
    this.f$3 = json;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The two EditText fields keep constructor order, so swapping constructor arguments swaps them
    // here too.
    ChannelScreens.m83$r8$lambda$zJZjV9x45qBeX0sLHFoQNFd9PE(this.f$0, this.f$1, this.f$2, this.f$3, dialog, which);
  }
}
