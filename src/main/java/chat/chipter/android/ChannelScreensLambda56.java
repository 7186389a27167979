/*
 * Runnable that forwards a ChannelScreens instance, a String and a JSONObject, in that order, to a
 * static ChannelScreens method when run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda56 implements Runnable {
  public final ChannelScreens f$0;

  public final String f$1;

  public final JSONObject f$2;

  public ChannelScreensLambda56(ChannelScreens screens, String text, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = text;
    this.f$2 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.m56$r8$lambda$4sFCdcb4CS9AhkqBA_zcX3SPC8(this.f$0, this.f$1, this.f$2);
  }
}
