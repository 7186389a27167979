/*
 * Runnable that holds a ChannelScreens instance and two JSONObject references from its constructor
 * and hands all three, in that order, to a static ChannelScreens method when run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda29 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public final JSONObject f$2;

  public ChannelScreensLambda29(ChannelScreens screens, JSONObject firstJson, JSONObject secondJson) {
    this.f$0 = screens;
    this.f$1 = firstJson;
    this.f$2 = secondJson;
  }
  
  @Override
  public final void run() {
    ChannelScreens.m64$r8$lambda$L3V8pYiYDPd0u9l90ar2YuLno(this.f$0, this.f$1, this.f$2);
  }
}
