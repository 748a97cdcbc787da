package app.tutorial.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One tutorial step: covers the screen in its colour, see-through, except the target's area, and
 * writes the title and summary below the target, or above it when the target is in the lower half.
 */
public class TutorialTarget extends View {

    public String title;
    public String summary;
    public int color;
    public ViewTarget target;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public TutorialTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect hole = target.getRect();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(Color.argb(180, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawRect(0, 0, width, hole.top, paint);
        canvas.drawRect(0, hole.bottom, width, height, paint);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, paint);
        canvas.drawRect(hole.right, hole.top, width, hole.bottom, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        int margin = (int) paint.getTextSize();
        String text = title + "\n\n" + summary;
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width - 2 * margin).build();
        canvas.translate(margin, hole.bottom < height / 2 ? hole.bottom + margin : hole.top - margin - layout.getHeight());
        layout.draw(canvas);
    }
}
