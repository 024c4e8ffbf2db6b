/*
 * Draws a vertical timeline of bullets joined by a line, with the finished part traced in an
 * active colour. rebuildPaths derives all geometry from the view size and bulletCount and styles
 * the four paints. It then calls updateProgress without animation, which measures the paths and
 * cuts out the active parts. onDraw strokes the base line and bullets and then overlays those
 * active parts. When the last bullet is an error triangle and progress has reached it, only that
 * triangle is overlaid, in the error colour. Every setter triggers a rebuild only when its value
 * changes. setProgress animates the change instead.
 */
package ca.caltedor.meescan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import ca.caltedor.meescan.c84026941.R;

public class TimelineView extends AppCompatImageView {
    private Path linePath;
    /**
     * One outline per bullet: a circle, or a triangle for the last bullet when errorEnding is set.
     */
    private Path[] bulletPaths;
    private Path progressLinePath;
    /**
     * Parallel to bulletPaths; each entry holds either nothing or the whole bullet outline, to be
     * stroked in the active or error colour.
     */
    private Path[] progressPaths;

    private Paint outlinePaint;
    private Paint fillPaint;
    private Paint activePaint;
    private Paint errorPaint;

    private int inactiveLineColor;
    private int activeLineColor;
    private int errorLineColor;
    private int fillColor;

    private float lineWidth;
    /**
     * Position along the timeline from 0 to bulletCount - 1; a whole number n means bullet n has
     * been reached. Values from the layout are clamped by the first updateProgress.
     */
    private float progress;
    private float bulletRadius;

    private int bulletCount;
    private boolean errorEnding;

    /**
     * Kept so a later update can cancel a running animation before starting its own.
     */
    private ValueAnimator animator = null;

    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TimelineView, 0, 0
        );

        // Dimension defaults are raw pixels (10 and 5). recycle sits in finally so the TypedArray
        // is released even if reading an attribute throws.
        try {
            progress = a.getFloat(R.styleable.TimelineView_progress, 0f);
            bulletRadius = a.getDimensionPixelSize(R.styleable.TimelineView_bulletRadius, 10);
            bulletCount = a.getInt(R.styleable.TimelineView_bulletCount, 4);

            lineWidth = a.getDimensionPixelSize(R.styleable.TimelineView_lineWidth, 5);
            inactiveLineColor = a.getColor(R.styleable.TimelineView_inactiveLineColor, Color.LTGRAY);
            fillColor = a.getColor(R.styleable.TimelineView_fillColor, Color.WHITE);
            activeLineColor = a.getColor(R.styleable.TimelineView_activeLineColor, Color.GREEN);
            errorLineColor = a.getColor(R.styleable.TimelineView_errorLineColor, Color.RED);
            errorEnding = a.getBoolean(R.styleable.TimelineView_errorEnding, false);
        } finally {
            a.recycle();
        }

        // Paths and paints must exist before rebuildPaths reuses them. At this point the view has
        // no size, so the geometry is rebuilt in onSizeChanged.
        linePath = new Path();
        progressLinePath = new Path();
        outlinePaint = new Paint();
        fillPaint = new Paint();
        activePaint = new Paint();
        errorPaint = new Paint();
        rebuildPaths();
    }

    /**
     * Splits the height into 2 * bulletCount equal bands and centres a bullet in each odd band.
     * For example, height 800 with 4 bullets gives increment 100, bullets at y = 100, 300, 500 and
     * 700, and a line from 100 to 700. Bullets get new Path objects on each call, so the progress
     * segments are always recomputed at the end.
     */
    protected void rebuildPaths() {
        float x = getWidth() / 2f;
        float increment = getHeight() / (float)(bulletCount * 2);

        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeWidth(lineWidth);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(inactiveLineColor);

        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeWidth(lineWidth);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeJoin(Paint.Join.ROUND);
        activePaint.setStrokeWidth(lineWidth);
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setColor(activeLineColor);

        errorPaint.setStrokeCap(Paint.Cap.ROUND);
        errorPaint.setStrokeJoin(Paint.Join.ROUND);
        errorPaint.setStrokeWidth(lineWidth);
        errorPaint.setStyle(Paint.Style.STROKE);
        errorPaint.setColor(errorLineColor);

        linePath.reset();
        linePath.moveTo(x, increment);
        linePath.lineTo(x, (float)(bulletCount * 2 - 1) * increment);

        bulletPaths = new Path[bulletCount];
        progressPaths = new Path[bulletCount];

        for (int i = 0; i < bulletCount; i++) {
            bulletPaths[i] = new Path();
            progressPaths[i] = new Path();
            float y = (float)(i * 2 + 1) * increment;
            if (errorEnding && i == bulletCount - 1) {
                // Builds an equilateral triangle inscribed in the bullet circle: the apex sits at
                // the top, and the base corners are at 30 degrees below horizontal. For radius 10,
                // dX is about 8.66 and dY is 5.
                bulletPaths[i].moveTo(x, y - bulletRadius);

                float dX = (float) Math.cos(Math.PI / 6d) * bulletRadius;
                float dY = (float) Math.sin(Math.PI / 6d) * bulletRadius;

                bulletPaths[i].lineTo(x + dX, y + dY);
                bulletPaths[i].lineTo(x - dX, y + dY);
                bulletPaths[i].lineTo(x, y - bulletRadius);
            } else
                bulletPaths[i].addCircle(x, y, bulletRadius, Path.Direction.CW);
        }

        updateProgress(progress, false);
    }

    /**
     * Any running animation is stopped first; removing its listeners stops further frame callbacks
     * from redrawing old segments. The target is clamped to 0 to bulletCount - 1. The active line
     * length is lineLength * to / (bulletCount - 1). For example, with 4 bullets and a 600 px
     * line, to = 1.5 draws 300 px, reaching halfway between bullets 1 and 2. Bullets whose index
     * is at most the progress are fully active; the others are empty.
     */
    public void updateProgress(float p, boolean animate) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }

        if (bulletCount <= 0)
            return;

        final float from = progress;
        final float to = Math.max(0f, Math.min(p, (float)(bulletCount - 1)));

        final PathMeasure lineMeasure = new PathMeasure(linePath, false);
        final float lineLength = lineMeasure.getLength();

        final PathMeasure[] bulletMeasures = new PathMeasure[bulletCount];
        final float[] bulletLengths = new float[bulletCount];
        for (int i = 0; i < bulletCount; i++) {
            bulletMeasures[i] = new PathMeasure(bulletPaths[i], false);
            bulletLengths[i] = bulletMeasures[i].getLength();
        }

        if (animate) {
            if (to != from) {
                animator = ValueAnimator.ofFloat(from, to);
                // A sweep across the whole timeline takes 500 ms, scaled by the distance moved.
                // With 4 bullets, moving from 0 to 1 lasts about 166 ms and moving from 0 to 3
                // lasts 500 ms.
                animator.setDuration((int) (Math.abs(progress - to) * 500f / (float) (bulletCount - 1)));
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float curValue = (float) animation.getAnimatedValue();
                        float pos = lineLength * (curValue / (float) (bulletCount - 1));
                        progressLinePath.reset();
                        lineMeasure.getSegment(0, pos, progressLinePath, true);

                        for (int i = 0; i < bulletCount; i++) {
                            float bulletPos = curValue < i ? 0 : bulletLengths[i];
                            progressPaths[i].reset();
                            bulletMeasures[i].getSegment(0, bulletPos, progressPaths[i], true);
                        }
                        invalidate();
                    }
                });
                // progress takes the target before the animation starts, so getProgress and
                // onDraw's error check already see the final value while the frames are still
                // catching up.
                progress = to;
                animator.start();
            }
        } else {
            // Without animation the segments are cut once at the clamped target and the view is
            // redrawn.
            float pos = lineLength * (to / (float) (bulletCount - 1));
            progressLinePath.reset();
            lineMeasure.getSegment(0, pos, progressLinePath, true);
            invalidate();

            progress = to;

            for (int i = 0; i < bulletCount; i++) {
                float bulletPos = progress < i ? 0 : bulletLengths[i];
                progressPaths[i].reset();
                bulletMeasures[i].getSegment(0, bulletPos, progressPaths[i], true);
            }
            invalidate();
        }
    }

    /**
     * Returns the color of the active (connecting) line.
     * @return integer color
     */
    public int getActiveLineColor() {
        return activeLineColor;
    }

    /**
     * Returns the number of bubbles on the timeline.
     */
    public int getBulletCount() {
        return bulletCount;
    }

    /**
     * Returns the bubble radius.
     */
    public float getBulletRadius() {
        return bulletRadius;
    }

    /**
     * Returns true if the last bulb is tailed with an error symbol.
     * @return Boolean true if the line should end with an error.
     */
    public boolean getErrorEnding() {
        return errorEnding;
    }

    /**
     * Returns the color of the error symbol.
     * @return integer color
     */
    public int getErrorLineColor() {
        return errorLineColor;
    }

    /**
     * Returns the color of the circle fill.
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Returns the color of the linear element.
     * @return integer color
     */
    public int getInactiveLineColor() {
        return inactiveLineColor;
    }

    /**
     * Returns the linear element's width.
     */
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Returns the timeline's current progress.
     */
    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Exact float comparison works because clamping stores exactly bulletCount - 1 whenever
        // the requested value reaches or passes the end.
        final boolean drawError = errorEnding && progress == bulletCount - 1;

        // The base line is drawn first. Each bullet's fill then covers the line inside it before
        // the outline and active overlay are stroked.
        canvas.drawPath(linePath, outlinePaint);
        if (!drawError)
            canvas.drawPath(progressLinePath, activePaint);

        for(int i = 0; i < bulletCount; i++) {
            canvas.drawPath(bulletPaths[i], fillPaint);
            canvas.drawPath(bulletPaths[i], outlinePaint);
            if (!drawError)
                canvas.drawPath(progressPaths[i], activePaint);
            else if (i == bulletCount - 1)
                canvas.drawPath(progressPaths[i], errorPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Geometry depends on width and height, so every size change rebuilds the paths. This also
        // cancels any running animation and snaps the timeline to the current progress.
        rebuildPaths();
    }

    /**
     * Sets the color of the active (connecting) line.
     * @param value integer color
     */
    public void setActiveLineColor(int value) {
        if (value != activeLineColor) {
            activeLineColor = value;
            rebuildPaths();
        }
    }

    /**
     * Sets the number of bubbles on the timeline.
     */
    public void setBulletCount(int value) {
        // A new count reallocates the bullet arrays and re-clamps progress to the new range.
        if (value != bulletCount) {
            bulletCount = value;
            rebuildPaths();
        }
    }

    /**
     * Sets the radius of the bubbles.
     */
    public void setBulletRadius(float value) {
        if (value != bulletRadius) {
            bulletRadius = value;
            rebuildPaths();
        }
    }

    /**
     * Sets whether the end item (if any) should be tails with an error symbol.
     * @param value Boolean to show error
     */
    public void setErrorEnding(boolean value) {
        if (value != errorEnding) {
            errorEnding = value;
            rebuildPaths();
        }
    }

    /**
     * Sets the color of the error symbol (if any).
     * @param value integer color
     */
    public void setErrorLineColor(int value) {
        if (value != errorLineColor) {
            errorLineColor = value;
            rebuildPaths();
        }
    }

    /**
     * Sets the color of the circle fill.
     */
    public void setFillColor(int value) {
        if (value != fillColor) {
            fillColor = value;
            rebuildPaths();
        }
    }

    /**
     * Sets the color of the linear element.
     * @param value integer color
     */
    public void setInactiveLineColor(int value) {
        if (value != inactiveLineColor) {
            inactiveLineColor = value;
            rebuildPaths();
        }
    }

    /**
     * Sets the width of the linear element.
     */
    public void setLineWidth(float value) {
        if (value != lineWidth) {
            lineWidth = value;
            rebuildPaths();
        }
    }

    /**
     * Sets the progress (from 0.0 to bubble count - 1).
     * @param value the progress value
     */
    public void setProgress(float value) {
        // Always animates from the current progress; values outside 0 to bulletCount - 1 are
        // clamped, and an unchanged value does nothing.
        updateProgress(value, true);
    }

}
