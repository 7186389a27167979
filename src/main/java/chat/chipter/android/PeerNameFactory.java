/*
 * NameFactory that produces its string by calling CallActivity.createPeerName for the captured
 * activity each time create runs.
 */
package chat.chipter.android;

final class PeerNameFactory
        implements CallPresentation.NameFactory {
    private final CallActivity activity;

    PeerNameFactory(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public String create() {
        return CallActivity.createPeerName(
                activity
        );
    }
}
