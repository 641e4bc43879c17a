/*
 * Circular image view. onSizeChanged rebuilds a circle path centred in the view, with radius half
 * the shorter side. onDraw clips the canvas to it, fills the colour from setColor, lets
 * AsyncImageView draw on top, then restores the canvas.
 */
package me.vallavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import me.vallavel.imageloader.AsyncImageView;

/**
 * AsyncImageView that shows its image inside a circle, drawn over the colour set by setColor.
 */
public class MaskImageView extends AsyncImageView {

    /**
     * 0 until setColor runs, and drawColor with 0 leaves the circle transparent under the image.
     */
    private int mColor;
    private final Path mMask = new Path();

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMask.reset();
        // Example: a 100 by 60 view gets a circle centred at (50, 30) with radius 30.
        mMask.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(mMask);
        canvas.drawColor(mColor);
        super.onDraw(canvas);
        // Restoring to the saved count removes the clip, so drawing after onDraw is not cut to the
        // circle.
        canvas.restoreToCount(saveCount);
    }
}
