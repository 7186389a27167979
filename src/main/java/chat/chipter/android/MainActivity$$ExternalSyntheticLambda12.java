/*
 * Stateless Failure callback with no fields, so every instance behaves the same. Accept only
 * passes the exception to a static MainActivity method.
 */
package chat.chipter.android;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda12 implements MainActivity.Failure {
    @Override // chat.chipter.android.MainActivity.Failure
    public final void accept(Exception exc) {
        MainActivity._lambda$account$48(exc);
    }
}
