/*
 * EditText that reports Back key releases to a listener before the input method handles them, and
 * keeps an enter action on the soft keyboard. The callback runs and then default pre-IME handling
 * still runs, so the keyboard closes as usual.
 */
package me.vallavel.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ProfileValueInput extends EditText {

    public interface OnBackClickListener {
        public void onBackClicked(EditText editText);
    }

    private OnBackClickListener mCallback;

    public ProfileValueInput(Context context) {
        super(context);
    }

    public ProfileValueInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileValueInput(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileValueInput(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOnBackClickListener(OnBackClickListener l) {
        mCallback = l;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // onKeyPreIme sees Back while the keyboard is open, before the IME hides itself. Checking
        // ACTION_UP gives one callback per press rather than one for down and one for up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mCallback != null) {
            mCallback.onBackClicked(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clears the no-enter-action flag that multi-line text fields set, so the keyboard shows
        // its action key instead of a plain newline key.
        outAttrs.imeOptions &= ~ EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }
}
