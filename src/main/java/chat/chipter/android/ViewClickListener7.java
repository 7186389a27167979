/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick7 on every click.
 */
package chat.chipter.android;

final class ViewClickListener7
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener7(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick7(activity, view);
    }
}
