/*
 * Click listener that passes the captured activity and the clicked view to
 * CallActivity.onViewClick13 on every click.
 */
package chat.chipter.android;

final class ViewClickListener13
        implements android.view.View.OnClickListener {
    private final CallActivity activity;

    ViewClickListener13(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.onViewClick13(activity, view);
    }
}
