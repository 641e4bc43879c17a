/*
 * Measures normally, then checks whether the last line of text reaches into the rightOffset space
 * reserved at the bottom right. If it does, it adds right or bottom padding and measures again.
 * Both offsets come from XML attributes and default to 0. setText clears the padding when the text
 * changes, so each new text is measured starting from zero padding.
 */
package me.vallavel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.vallavel.R;

/**
 * A TextView that changes bottom right padding to account for the vitual last message
 * space (a space as long as it takes to display timestamp and read status) if the last 
 * line of the textview would otherwise have enough space to display the message.
 */
public class MessageTextView extends TextView {
    private Rect lastLineBounds = new Rect();
    /**
     * Width in pixels reserved beside the last line; botOffset is the height used when that space
     * must go below the text instead.
     */
    private int rightOffset = 0;
    private int botOffset = 0;

    public MessageTextView(Context context) {
        super(context);
        init(context, null);
    }

    public MessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MessageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageTextView, 0, 0);
            try {
                rightOffset = a.getDimensionPixelSize(R.styleable.MessageTextView_rightOffset, 0);
                botOffset = a.getDimensionPixelSize(R.styleable.MessageTextView_botOffset, 0);
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width limit is read before measuring, to decide whether widening by rightOffset
        // still fits.
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(!TextUtils.isEmpty(getText())) {
            getLineBounds(getLineCount() - 1, lastLineBounds);
            int start = getLayout().getLineStart(getLineCount() - 1);
            int end = getLayout().getLineEnd(getLineCount() - 1);
            // Replaces lastLineBounds with the tight text bounds of only the last line's
            // characters, so right is that line's text width.
            getPaint().getTextBounds(getText().toString(), start, end, lastLineBounds);
            if(lastLineBounds.right > getMeasuredWidth() - rightOffset) {
                if(getLineCount() == 1 || lastLineBounds.right < maxWidth) {
                    // If widening still fits (300 + 60 < 400) the reserved space goes beside the
                    // last line; otherwise it goes below. Every setPadding here also zeroes left
                    // and top padding.
                    if(getMeasuredWidth() + rightOffset < maxWidth) {
                        setPadding(0, 0, rightOffset, 0);
                    }
                    else {
                        setPadding(0, 0, 0, botOffset);
                    }
                }
                else {
                    setPadding(0, 0, 0, botOffset);
                }
                // Measures again so the chosen padding shows up in the measured size.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

     @Override
     public void setText(CharSequence text, BufferType type) {
        // Identical text keeps the current padding; different text starts again from zero padding.
        if(!getText().equals(text)) {
            setPadding(0, 0, 0, 0);
        }
        super.setText(text, type);
     }
}
