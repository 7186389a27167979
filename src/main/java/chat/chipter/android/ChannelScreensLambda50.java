/*
 * Dialog button listener that forwards a ChannelScreens instance, an EditText, a JSONObject and a
 * String, then the dialog and its which code, to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class ChannelScreensLambda50 implements DialogInterface.OnClickListener {
  public final ChannelScreens f$0;

  public final EditText f$1;

  /**
   * Held by reference, so changes to this JSONObject after construction are what the static method
   * receives.
   */
  public final JSONObject f$2;

  public final String f$3;

  public ChannelScreensLambda50(ChannelScreens screens, EditText input, JSONObject json, String text) {
    this.f$0 = screens;
    this.f$1 = input;
    this.f$2 = json;
    this.f$3 = text;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ChannelScreens.m75$r8$lambda$aqIj6AVf5Rsz6vLqxmuYZWU1oY(this.f$0, this.f$1, this.f$2, this.f$3, dialog, which);
  }
}
