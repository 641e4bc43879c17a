/*
 * Repeatedly reveals a growing prefix of a text, one step per delay, and wraps back to the
 * shortest prefix in a loop. Runnables are posted on a Handler bound to the creating thread's
 * looper, until stopAnimateText or detach removes them. startAnimateText resets the index and
 * cancels any earlier loop before posting a new one.
 */
package me.vallavel.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypingTextView extends TextView {
    private CharSequence mText;
    private int mIndex;
    private int mStart;
    private int mEnd;
    /**
     * Milliseconds between steps.
     */
    private long mDelay = 250;
    private Handler mHandler = new Handler();
    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // % binds before +, so with start 3 and end 6 the prefix lengths go 3, 4, 5, 6, then 3
            // again. end must not exceed the text length.
            setText(mText.subSequence(0, mStart + mIndex++ % (mEnd - mStart + 1)));
            mHandler.postDelayed(characterAdder, mDelay);
        }
    };

    public TypingTextView(Context context) {
        super(context);
    }

    public TypingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimateText(CharSequence text, int start, int end) {
        mText = text;
        mStart = start;
        mEnd = end;
        mIndex = 0;

        setText("");
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void stopAnimateText() {
        mHandler.removeCallbacks(characterAdder);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the posted loop so it does not keep running after the view leaves the window.
        stopAnimateText();
    }
}
