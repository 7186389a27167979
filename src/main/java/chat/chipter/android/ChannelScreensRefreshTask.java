/*
 * Defers a call to a static ChannelScreens method. When run, it passes the screen, a boolean and a
 * string fixed at construction, in that order.
 */
package chat.chipter.android;

public final class ChannelScreensRefreshTask implements Runnable {

    public final ChannelScreens screens;

    public final boolean push;

    public final String ok;

    public ChannelScreensRefreshTask(final ChannelScreens channelscreens, final boolean push, final String ok) {
        screens = channelscreens;
        this.push = push;
        this.ok = ok;
    }

    @Override
    public final void run() {
        ChannelScreens.$r8$lambda$hZWRUqZasC09O_uMpEsmruFlHCo(screens, push, ok);
    }
}
