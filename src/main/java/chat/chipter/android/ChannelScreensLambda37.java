/*
 * Runnable that forwards a stored ChannelScreens instance and JSONObject to a static
 * ChannelScreens method each time it runs.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda37 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda37(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.m59$r8$lambda$80tI0soxC_HGIkscKsvVGhuFNo(this.f$0, this.f$1);
  }
}
