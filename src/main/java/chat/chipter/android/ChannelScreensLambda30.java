/*
 * Runnable that forwards a ChannelScreens instance, a long, a long array and a TextView to a
 * static ChannelScreens method.
 */
package chat.chipter.android;

import android.widget.TextView;

public final class ChannelScreensLambda30 implements Runnable {
  public final ChannelScreens f$0;

  public final long f$1;

  /**
   * Only the array reference is stored, so element changes made through other references appear
   * when run executes.
   */
  public final long[] f$2;

  public final TextView f$3;

  public ChannelScreensLambda30(ChannelScreens screens, long value, long[] values, TextView textView) {
    this.f$0 = screens;
    this.f$1 = value;
    this.f$2 = values;
    this.f$3 = textView;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$Lt5CjaHn_waHjjyX0S5amSfynng(this.f$0, this.f$1, this.f$2, this.f$3);
  }
}
