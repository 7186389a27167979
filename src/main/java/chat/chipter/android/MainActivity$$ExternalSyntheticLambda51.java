/*
 * Stateless window-insets listener that delegates each call to MainActivity._lambda$base$2 and
 * returns the WindowInsets that method produces.
 */
package chat.chipter.android;

import android.view.View;
import android.view.WindowInsets;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda51 implements View.OnApplyWindowInsetsListener {
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda51() {
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return MainActivity._lambda$base$2(view, windowInsets);
    }
}
