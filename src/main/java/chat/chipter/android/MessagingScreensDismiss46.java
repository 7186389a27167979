/*
 * Runs each time the dialog it is attached to is dismissed, by a button, cancel or code. It hands
 * the stored ImageView and Bitmap, plus the dialog, to MessagingScreens.onShowImageDismiss.
 */
package chat.chipter.android;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class MessagingScreensDismiss46 implements DialogInterface.OnDismissListener {
    public final ImageView imageView;
    public final Bitmap bitmap;

    public MessagingScreensDismiss46(ImageView imageView, Bitmap bitmap) {
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        MessagingScreens.onShowImageDismiss(this.imageView, this.bitmap, dialog);
    }
}
