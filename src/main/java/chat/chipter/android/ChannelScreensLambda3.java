/*
 * Click listener that keeps a ChannelScreens instance and one JSONObject, then forwards them
 * together with the clicked View to a static ChannelScreens method.
 */
package chat.chipter.android;

import android.view.View;

import org.json.JSONObject;

public final class ChannelScreensLambda3 implements View.OnClickListener {
  public final ChannelScreens f$0;

  public final JSONObject f$1;

  public ChannelScreensLambda3(ChannelScreens screens, JSONObject json) {
    this.f$0 = screens;
    this.f$1 = json;
  }
  
  @Override
  public final void onClick(View view) {
    ChannelScreens.$r8$lambda$XilJ5Q3XgMiQ8_FTvxrlGnYQ18Y(this.f$0, this.f$1, view);
  }
}
