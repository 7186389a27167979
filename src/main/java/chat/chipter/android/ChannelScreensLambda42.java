/*
 * MainActivity.Result implementation that holds a ChannelScreens instance and two longs; accept
 * passes them, then the received JSONObject, to a static ChannelScreens method and lets any
 * exception escape.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda42 implements MainActivity.Result {
  public final ChannelScreens f$0;

  public final long f$1;

  public final long f$2;

  public ChannelScreensLambda42(ChannelScreens screens, long firstValue, long secondValue) {
    this.f$0 = screens;
    this.f$1 = firstValue;
    this.f$2 = secondValue;
  }
  
  @Override
  public final void accept(JSONObject result) throws Exception {
    ChannelScreens.$r8$lambda$gFgpPLLXViengtUbrIpwX4uwmr0(this.f$0, this.f$1, this.f$2, result);
  }
}
