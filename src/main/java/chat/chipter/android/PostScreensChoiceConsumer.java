/*
 * Consumer that forwards each accepted value, with the captured screens, options array, text view
 * and image view, to PostScreens.applyChoice.
 */
package chat.chipter.android;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.Consumer;

public final class PostScreensChoiceConsumer implements Consumer {
    public final PostScreens screens;
    public final String[] options;
    public final TextView text;
    public final ImageView image;

    public PostScreensChoiceConsumer(PostScreens screens, String[] options, TextView text, ImageView image) {
        this.screens = screens;
        this.options = options;
        this.text = text;
        this.image = image;
    }

    @Override
    public final void accept(Object index) {
        // The accepted value is cast to String, so any other type throws ClassCastException before
        // applyChoice is reached.
        PostScreens.applyChoice(screens, options, text, image, (String) index);
    }
}
