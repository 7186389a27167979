/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick14 on every click.
 */
package chat.chipter.android;

final class ViewClickListener14
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener14(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick14(activity, view);
    }
}
