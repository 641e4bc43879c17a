/*
 * FrameLayout that tells one registered listener when its height changes, ignoring width-only
 * changes. The listener receives no sizes, so it must read the new dimensions from the view
 * itself. Setting a new listener replaces the previous one.
 */
package me.vallavel.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DetectSizeChangeLayout extends FrameLayout {

    public interface OnSizeChangedListener {
        public void onSizeChanged();
    }

    private OnSizeChangedListener mListener;

    public DetectSizeChangeLayout(Context context) {
        super(context);
    }

    public DetectSizeChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectSizeChangeLayout(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DetectSizeChangeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSizeChangeListener(OnSizeChangedListener l) {
        mListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only height counts: going from 480x800 to 320x800 does not fire, but the first layout
        // from height 0 does fire if a listener is already set.
        if (h != oldh && mListener != null) {
            mListener.onSizeChanged();
        }
    }
}
