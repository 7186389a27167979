/*
 * Runnable that passes a ChannelScreens instance, a JSONObject and a long to a static
 * ChannelScreens method; the long is copied by value at construction.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda40 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public final long f$2;

  public ChannelScreensLambda40(ChannelScreens screens, JSONObject json, long value) {
    this.f$0 = screens;
    this.f$1 = json;
    this.f$2 = value;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$9kXSLL6jEhDdUJUCW3BUn8PiaxE(this.f$0, this.f$1, this.f$2);
  }
}
