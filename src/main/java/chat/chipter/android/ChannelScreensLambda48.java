/*
 * MainActivity.FileFetch implementation whose run returns the byte array a static ChannelScreens
 * method produces from a stored ChannelScreens instance and JSONObject; exceptions propagate.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda48 implements MainActivity.FileFetch {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda48(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final byte[] run() throws Exception {
    return ChannelScreens.$r8$lambda$IhiuqK2cp5ojYtpQ2Eg9lY5ENJk(this.f$0, this.f$1);
  }
}
