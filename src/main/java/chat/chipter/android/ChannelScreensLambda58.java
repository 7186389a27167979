/*
 * MainActivity.Work implementation whose run returns the JSONObject a static ChannelScreens method
 * builds from a stored ChannelScreens instance, boolean, String and long; any exception it throws
 * reaches the caller of run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda58 implements MainActivity.Work {
  public final ChannelScreens f$0;

  public final boolean f$1;

  public final String f$2;

  public final long f$3;

  public ChannelScreensLambda58(ChannelScreens screens, boolean flag, String text, long value) {
    this.f$0 = screens;
    this.f$1 = flag;
    this.f$2 = text;
    this.f$3 = value;
  }
  
  @Override
  public final JSONObject run() throws Exception {
    return ChannelScreens.m79$r8$lambda$rcDGPShES2OHd_3tKx5LkoWJy4(this.f$0, this.f$1, this.f$2, this.f$3);
  }
}
