/*
 * Runnable that forwards a ChannelScreens instance and one long, both fixed at construction, to a
 * static ChannelScreens method.
 */
package chat.chipter.android;

public final class ChannelScreensLambda54 implements Runnable {
  public final ChannelScreens f$0;

  public final long f$1;

  public ChannelScreensLambda54(ChannelScreens screens, long value) {
    this.f$0 = screens;
    this.f$1 = value;
  }
  
  @Override
  public final void run() {
    ChannelScreens.$r8$lambda$oFdDdDaZRyRgmvKKSDyYhQHJXs4(this.f$0, this.f$1);
  }
}
