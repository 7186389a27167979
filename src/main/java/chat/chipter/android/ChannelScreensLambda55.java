/*
 * Runnable that passes a ChannelScreens instance, a PickerBinding, a Button, a long, a JSONObject,
 * another long and a Runnable array to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.widget.Button;

import org.json.JSONObject;

public final class ChannelScreensLambda55 implements Runnable {
  public final ChannelScreens f$0;

  public final PickerBinding f$1;

  public final Button f$2;

  public final long f$3;

  public final JSONObject f$4;

  public final long f$5;

  /**
   * Only the array reference is kept, so a Runnable placed into it after construction is still
   * passed on when run executes.
   */
  public final Runnable[] f$6;

  public ChannelScreensLambda55(ChannelScreens screens, PickerBinding binding, Button button, long firstValue, JSONObject json, long secondValue, Runnable[] actions) {
    this.f$0 = screens;
    this.f$1 = binding;
    this.f$2 = button;
    this.f$3 = firstValue;
    this.f$4 = json;
    this.f$5 = secondValue;
    this.f$6 = actions;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$ekK7oS_4qWdlGqUY0sLSpGMxX_g(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
  }
}
