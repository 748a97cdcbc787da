package app.tutorial.overlay;

import android.view.View;

/**
 * A tap on the overlay moves the tutorial to its next step.
 */
public class TutorialDismissListener implements View.OnClickListener {

    private final TutorialOverlay overlay;

    public TutorialDismissListener(TutorialOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onClick(View view) {
        overlay.showNext();
    }
}
