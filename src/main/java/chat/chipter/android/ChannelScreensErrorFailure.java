/*
 * Adapts MainActivity.Failure: a reported Exception is handed, together with the captured screen,
 * to a static ChannelScreens method.
 */
package chat.chipter.android;

public final class ChannelScreensErrorFailure implements MainActivity.Failure {

    public final ChannelScreens screens;

    public ChannelScreensErrorFailure(final ChannelScreens channelscreens) {
        screens = channelscreens;
    }

    @Override
    public final void accept(final Exception failure) {
        ChannelScreens.$r8$lambda$gFz10RXCHB1xN7py738_aKZzz8c(screens, failure);
    }
}
