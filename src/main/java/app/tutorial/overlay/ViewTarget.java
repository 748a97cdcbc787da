package app.tutorial.overlay;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * The view that a tutorial step points at.
 */
public class ViewTarget {

    public final View view;

    public ViewTarget(Activity activity, int id) {
        view = activity.findViewById(id);
    }

    /** The view's area in window coordinates, which are the overlay's too. */
    public Rect getRect() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
