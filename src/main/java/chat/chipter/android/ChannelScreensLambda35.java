/*
 * Runnable that passes a ChannelScreens instance, a JSONObject and a long, all fixed at
 * construction, to a static ChannelScreens method when run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda35 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public final long f$2;

  public ChannelScreensLambda35(ChannelScreens screens, JSONObject json, long value) {
    this.f$0 = screens;
    this.f$1 = json;
    this.f$2 = value;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$4YLuiyoRRG0ZanRPY3rkTKgMWx0(this.f$0, this.f$1, this.f$2);
  }
}
