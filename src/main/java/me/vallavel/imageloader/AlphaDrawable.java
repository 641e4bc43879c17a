/*
 * RecyclingBitmapDrawable that sets its alpha in draw from the time since its first draw. While
 * the fade is under way it calls invalidateSelf, so each frame schedules the next.
 */
package me.vallavel.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;

/**
 * The drawable the image loader delivers: it fades in over FADE_DURATION from its first draw,
 * unless setNoFade(true) shows it at once.
 */
public class AlphaDrawable extends RecyclingBitmapDrawable {

    private static final int FADE_DURATION = 200;

    private boolean mNoFade;
    private long mFadeStart;

    public AlphaDrawable(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);
    }

    public void setNoFade(boolean noFade) {
        mNoFade = noFade;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mNoFade) {
            setAlpha(255);
        } else {
            if (mFadeStart == 0) {
                mFadeStart = SystemClock.uptimeMillis();
            }
            // Example: 100 ms after the first draw, done is 0.5 and alpha is 127; from 200 ms on,
            // alpha stays 255 and no further invalidation is asked for.
            float done = (SystemClock.uptimeMillis() - mFadeStart) / (float) FADE_DURATION;
            if (done < 1f) {
                setAlpha((int) (255 * done));
                invalidateSelf();
            } else {
                setAlpha(255);
            }
        }
        super.draw(canvas);
    }
}
