/*
 * Background task that sends the cached user to the server through RestApiClient and then stores
 * that same user through UserController; it returns true on success, and any exception is passed
 * to L.e and returns false.
 */
package me.vallavel.tasks;

import android.os.AsyncTask;

import me.vallavel.api.RestApiClient;
import me.vallavel.model.User;
import me.vallavel.model.UserController;
import me.vallavel.utils.L;

/**
 * Save user on server and update local cache.
 */
public class UpdateUserTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            User user = UserController.getInst().getUser();
            RestApiClient.updateUserProfile(user);
            // Runs only after the server call returns, so a failed upload skips the local store.
            UserController.getInst().storeUser(user);
            return true;
        } catch (Exception e) {
            L.e(e);
            return false;
        }
    }
}
