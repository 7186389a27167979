/*
 * Runnable with no state; each run calls one static ChannelScreens method.
 */
package chat.chipter.android;

public final class ChannelScreensLambda31 implements Runnable {
  @Override
  public final void run() {
    ChannelScreens._lambda$compose$62();
  }
}
