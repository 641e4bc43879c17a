/*
 * Draws a filled circle in the background colour and, inset inside it, a round-capped 270-degree
 * arc whose start angle mRotation turns 10 degrees per frame. start posts mFrame on the parent
 * view, and each run advances the angle, invalidates and posts itself again until stop removes it.
 * The owning view sets the size, stroke and colours; alpha and colour filter apply to the arc
 * only.
 */
package me.vallavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Spinner drawn by ProgressView: an arc turning over a round background while started. The
 * parent view runs the frames.
 */
public class ProgressDrawable extends Drawable {

    /**
     * About 60 frames a second; at 10 degrees a frame the arc turns once every 36 frames, about
     * 576 ms.
     */
    private static final long FRAME_DELAY = 16;
    private static final float DEGREES_PER_FRAME = 10f;
    private static final float SWEEP_ANGLE = 270f;

    private final View mParent;
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    /**
     * Reported as both intrinsic sizes, so the drawable asks for a square; draw itself uses the
     * bounds, not this value.
     */
    private int mSize;
    private float mRotation;
    /**
     * Guards start, so a second call does not post a second frame loop that would double the
     * speed.
     */
    private boolean mRunning;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the angle from 0 to 360 so it does not grow without bound.
            mRotation = (mRotation + DEGREES_PER_FRAME) % 360f;
            invalidateSelf();
            // Reposting from inside run keeps the loop going; stop's removeCallbacks drops the
            // pending post, which ends it.
            mParent.postDelayed(mFrame, FRAME_DELAY);
        }
    };

    public ProgressDrawable(Context context, View parent) {
        mParent = parent;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSizeParameters(int size, int strokeWidth) {
        mSize = size;
        mArcPaint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    /**
     * The arc is drawn in the first colour.
     */
    public void setColorSchemeColors(int... colors) {
        // An empty array throws ArrayIndexOutOfBoundsException here.
        mArcPaint.setColor(colors[0]);
        invalidateSelf();
    }

    public void setBackgroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        // The inset of twice the stroke width leaves a ring of background between the arc and the
        // circle's edge. Example: 48 px bounds with a 3 px stroke give radius 24 and inset 6, so
        // the arc lies on a 36 px square.
        float inset = mArcPaint.getStrokeWidth() * 2;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mBackgroundPaint);
        mArcBounds.set(bounds.exactCenterX() - radius + inset, bounds.exactCenterY() - radius + inset,
                bounds.exactCenterX() + radius - inset, bounds.exactCenterY() + radius - inset);
        // With useCenter false only the arc's stroke is drawn, with no wedge to the centre; angles
        // start at three o'clock and grow clockwise.
        canvas.drawArc(mArcBounds, mRotation, SWEEP_ANGLE, false, mArcPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mArcPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mArcPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the circle and the gap in the arc stay
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            mParent.postDelayed(mFrame, FRAME_DELAY);
        }
    }

    public void stop() {
        mRunning = false;
        // The arc stays at its last angle, and a later start resumes from there.
        mParent.removeCallbacks(mFrame);
    }
}
