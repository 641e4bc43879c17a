/*
 * Editor-action listener that passes only the Done action to the subclass's onActionDone and
 * consumes it, returning false for any other action so default handling goes on.
 */
package me.vallavel.widget;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public abstract class IMEActionDoneListener implements TextView.OnEditorActionListener {

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean result = false;
        if(actionId == EditorInfo.IME_ACTION_DONE){
            result = true;
            onActionDone(v);
        }

        return result;
    }

    public abstract void onActionDone(View v);
}
