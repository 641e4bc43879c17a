/*
 * Shows or hides the soft keyboard through the input method service fetched from the application
 * instance, so callers need only a view or a window token, not an Activity.
 */
package me.vallavel.utils;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import me.vallavel.app.MsgxApplication;

public class Utils {

    public static void hideKeyboard(EditText et) {
        hideKeyboard(et.getWindowToken());
    }

    public static void hideKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) MsgxApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showKeyboard(EditText inputView) {
        InputMethodManager imm = (InputMethodManager)
                MsgxApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open even if the user did not explicitly ask for it.
        imm.showSoftInput(inputView, InputMethodManager.SHOW_FORCED);
    }

}
