/*
 * Metadata listener that forwards each received name, together with the captured activity and
 * MetadataBinding, to CallActivity.bindPeerName.
 */
package chat.chipter.android;

/** Receives peer metadata. */
final class PeerNameListener
        implements CallPeerPortrait.Metadata {
    private final CallActivity activity;
    private final CallActivity.MetadataBinding binding;

    PeerNameListener(
            CallActivity activity,
            CallActivity.MetadataBinding binding
    ) {
        this.activity = activity;
        // A listener always passes the same binding, so each MetadataBinding needs its own
        // instance.
        this.binding = binding;
    }

    @Override
    public void name(String value) {
        CallActivity.bindPeerName(
                activity,
                binding,
                value
        );
    }
}
