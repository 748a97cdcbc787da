package app.tutorial.overlay;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The full-screen layer that holds the tutorial's current step.
 */
public class OverlayView extends FrameLayout {

    public OverlayView(Context context) {
        super(context);
    }
}
