/*
 * MainActivity.Work implementation that captures a ChannelScreens instance, a PickerBinding, four
 * longs and a boolean; its run returns the JSONObject a static ChannelScreens method produces from
 * them.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class ChannelScreensLambda41 implements MainActivity.Work {
  public final ChannelScreens f$0;

  public final PickerBinding f$1;

  public final long f$2;

  public final long f$3;

  public final boolean f$4;

  public final long f$5;

  public final long f$6;

  public ChannelScreensLambda41(ChannelScreens screens, PickerBinding binding, long firstValue, long secondValue, boolean flag, long thirdValue, long fourthValue) {
    this.f$0 = screens;
    this.f$1 = binding;
    this.f$2 = firstValue;
    this.f$3 = secondValue;
    this.f$4 = flag;
    this.f$5 = thirdValue;
    this.f$6 = fourthValue;
  }
  
  @Override
  public final JSONObject run() throws Exception {
    return ChannelScreens.m60$r8$lambda$AedsQQAihLzAv6r08b5Th7rnPE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
  }
}
