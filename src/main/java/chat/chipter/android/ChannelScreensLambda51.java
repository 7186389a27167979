/*
 * Runnable that passes its stored ChannelScreens instance and JSONObject to a static
 * ChannelScreens method each time it runs.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda51 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda51(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.m72$r8$lambda$_elYURjvj2xE_QkFdamRRu5zi0(this.f$0, this.f$1);
  }
}
