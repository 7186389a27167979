/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick4 on every click.
 */
package chat.chipter.android;

final class ViewClickListener4
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener4(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick4(activity, view);
    }
}
