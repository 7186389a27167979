/*
 * Click listener that passes a stored ChannelScreens instance and long, plus the clicked View, to
 * a static ChannelScreens method.
 */
package chat.chipter.android;

import android.view.View;

public final class ChannelScreensLambda57 implements View.OnClickListener {
  public final ChannelScreens f$0;

  public final long f$1;

  public ChannelScreensLambda57(ChannelScreens screens, long value) {
    this.f$0 = screens;
    this.f$1 = value;
  }
  
  @Override
  public final void onClick(View view) {
    ChannelScreens.m71$r8$lambda$WuLXH_PzjafVdnK3ycnEI65UpU(this.f$0, this.f$1, view);
  }
}
