/*
 * Checked-change listener that passes a stored ChannelScreens instance and long, then the toggled
 * CompoundButton and its new checked state, to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.widget.CompoundButton;

public final class ChannelScreensLambda46 implements CompoundButton.OnCheckedChangeListener {
  public final ChannelScreens f$0;

  public final long f$1;

  public ChannelScreensLambda46(ChannelScreens screens, long value) {
    this.f$0 = screens;
    this.f$1 = value;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
    ChannelScreens.$r8$lambda$rVfL5M7UOPxnsiQzUEGLnkC1Jh0(this.f$0, this.f$1, button, isChecked);
  }
}
