/*
 * Runnable that keeps a ChannelScreens instance and a JSONObject and passes both to a static
 * ChannelScreens method whenever run is called.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda4 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda4(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$OnDhQBCdyv_OcYLfQlVu5Mvykn0(this.f$0, this.f$1);
  }
}
