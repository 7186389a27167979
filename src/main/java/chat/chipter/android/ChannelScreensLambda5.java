/*
 * Runnable that keeps a ChannelScreens instance and a JSONObject and hands both to a static
 * ChannelScreens method when run.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda5 implements Runnable {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda5(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$uadyOlqETDae3DWUnR9ImRnd1iw(this.f$0, this.f$1);
  }
}
