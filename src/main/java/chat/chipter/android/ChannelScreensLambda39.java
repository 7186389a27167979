/*
 * Runnable that, on every run, passes its stored ChannelScreens instance and JSONObject to a
 * static ChannelScreens method.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda39 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda39(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$SlMbcBHVWGM3DGV4lcFq5Y1Socw(this.f$0, this.f$1);
  }
}
