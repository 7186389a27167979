/*
 * Stateless Failure handler that passes each received Exception to
 * MainActivity._lambda$showIdentityMenu$35.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda54 implements MainActivity.Failure {
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda54() {
    }

    @Override
    public final void accept(Exception exc) {
        MainActivity._lambda$showIdentityMenu$35(exc);
    }
}
