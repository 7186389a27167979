/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick6 on every click.
 */
package chat.chipter.android;

final class ViewClickListener6
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener6(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick6(activity, view);
    }
}
