/*
 * Runnable that keeps a ChannelScreens instance and a JSONObject and forwards both to a static
 * ChannelScreens method when run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda52 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda52(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$NcenlpQMmPpkxSvRZPvNXyvSLvQ(this.f$0, this.f$1);
  }
}
