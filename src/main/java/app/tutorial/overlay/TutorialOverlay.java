package app.tutorial.overlay;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * Shows its targets one at a time on a full-screen overlay, in the order they were offered. After
 * the last one the overlay goes away and "tutorial_cling" is set, so the tutorial is not shown again.
 */
public class TutorialOverlay {

    public interface TutorialListener {
    }

    public final Activity activity;
    public final LinkedList<TutorialTarget> targets = new LinkedList<>();
    public TutorialListener listener;
    public boolean started;
    public int currentIndex;
    public OverlayView overlayView;

    public TutorialOverlay(Activity activity) {
        this.activity = activity;
    }

    public void showNext() {
        overlayView.removeAllViews();
        currentIndex++;
        if (currentIndex < targets.size()) {
            overlayView.addView(targets.get(currentIndex), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlayView.setVisibility(OverlayView.VISIBLE);
        } else {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("tutorial_cling", true).apply();
        }
    }
}
