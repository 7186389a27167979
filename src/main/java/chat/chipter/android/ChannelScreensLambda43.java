/*
 * MainActivity.Failure implementation that forwards the given exception, with its stored
 * ChannelScreens instance, to a static ChannelScreens method.
 */
package chat.chipter.android;

public final class ChannelScreensLambda43 implements MainActivity.Failure {
  public final ChannelScreens f$0;

  public ChannelScreensLambda43(ChannelScreens screens) {
    this.f$0 = screens;
  }
  
  @Override
  public final void accept(Exception e) {
    ChannelScreens.$r8$lambda$5yRkeTfuwaYtV6b5QYh8dlkzbPg(this.f$0, e);
  }
}
