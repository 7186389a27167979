/*
 * Stateless Runnable; every run calls one static ChannelScreens method.
 */
package chat.chipter.android;

public final class ChannelScreensLambda45 implements Runnable {
  @Override
  public final void run() {
    ChannelScreens._lambda$loadList$7();
  }
}
