/*
 * Receives the coordinator's Result and passes the accepted flag, with the activity and index
 * captured at construction, to CallActivity.handleCallResult.
 */
package chat.chipter.android;

final class IncomingCallResultListener
        implements IncomingCallCoordinator.Result {
    private final CallActivity activity;
    private final int index;

    IncomingCallResultListener(
            CallActivity activity,
            int index
    ) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void complete(boolean accepted) {
        CallActivity.handleCallResult(activity, index, accepted);
    }
}
