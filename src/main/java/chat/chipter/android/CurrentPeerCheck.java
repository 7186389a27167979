/*
 * Answers CallPeerPortrait.Current by asking CallActivity.isCurrentPeer about the captured
 * activity and index, and returns that boolean unchanged.
 */
package chat.chipter.android;

final class CurrentPeerCheck
        implements CallPeerPortrait.Current {
    private final CallActivity activity;
    private final int index;

    CurrentPeerCheck(
            CallActivity activity,
            int index
    ) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public boolean current() {
        return CallActivity.isCurrentPeer(
                activity,
                index
        );
    }
}
