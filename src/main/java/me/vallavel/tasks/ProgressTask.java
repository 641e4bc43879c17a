/*
 * Shows a non-cancelable ProgressDialog on the main thread in onPreExecute, before doInBackground,
 * and closes it in onPostExecute if it is still showing. A subclass that overrides either method
 * must call super to keep this.
 */
package me.vallavel.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * AsyncTask that shows a progress dialog on its activity from start until onPostExecute.
 */
public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final ProgressDialog mProgressDialog;

    public ProgressTask(Activity activity) {
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
