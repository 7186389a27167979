/*
 * Adapts IncomingCallCoordinator.Result to a static CallActivity method. The constructor captures
 * the activity, index, service, timestamp and call ID, and complete later passes all five to
 * handleAnsweredCall.
 */
package chat.chipter.android;

import chat.chipter.android.calls.NativeCallService;

final class AnsweredCallResultListener
        implements IncomingCallCoordinator.Result {
    private final CallActivity activity;
    private final int index;
    private final NativeCallService service;
    private final long timestamp;
    private final String callId;

    AnsweredCallResultListener(
            CallActivity activity,
            int index,
            NativeCallService service,
            long timestamp,
            String callId
    ) {
        this.activity = activity;
        this.index = index;
        this.service = service;
        this.timestamp = timestamp;
        this.callId = callId;
    }

    @Override
    public void complete(boolean alive) {
        // The alive flag is the only argument not fixed at construction; it comes from whoever
        // completes the result.
        CallActivity.handleAnsweredCall(
                activity,
                index,
                service,
                timestamp,
                callId,
                alive
        );
    }
}
