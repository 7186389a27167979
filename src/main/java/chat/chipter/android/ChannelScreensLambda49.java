/*
 * Runnable that forwards a ChannelScreens instance, a String and a JSONObject, in that order, to a
 * static ChannelScreens method each time it runs.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda49 implements Runnable {
  public final ChannelScreens f$0;

  public final String f$1;

  public final JSONObject f$2;

  public ChannelScreensLambda49(ChannelScreens screens, String text, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = text;
    this.f$2 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$mGHwhTbOHcUmHfegmleNI7KHVOA(this.f$0, this.f$1, this.f$2);
  }
}
