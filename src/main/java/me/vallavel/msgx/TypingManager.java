/*
 * Shows and hides typing indicators per chat. Each typing event broadcasts USER_START_TYPING and
 * restarts a per-chat timer. The timer broadcasts USER_STOP_TYPING after TYPING_DELAY, unless
 * another event restarts it first. A received message stops the indicator at once. The Handler
 * belongs to the constructing thread's looper, so the stop runnables run on that thread.
 */
package me.vallavel.msgx;

import android.os.Bundle;
import android.os.Handler;

import com.zendevia.asyncmvp.core.Presenter;

import java.util.HashMap;

import me.vallavel.utils.Const;

public class TypingManager implements TypingListener {

    /**
     * At most one pending stop runnable per chat id.
     */
    private HashMap<Long, Runnable> mStopTypingRunnables = new HashMap<>();

    private Handler mHandler;

    /**
     * Milliseconds without a new event before the indicator stops.
     */
    public static final int TYPING_DELAY = 5000;

    public TypingManager() {
        // Binds to the current thread's looper, which must exist.
        mHandler = new Handler();
    }

    @Override
    public void onUserTyping(final long chatId, String username) {
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putString("username", username);
        Presenter.getInst().sendViewMessage(Const.BROADCAST.USER_START_TYPING, args);
        // Restarts the timer: events at 0 ms and 3000 ms give a single stop at 8000 ms.
        Runnable stopTypingRunnable = mStopTypingRunnables.get(chatId);
        if (stopTypingRunnable != null) {
            mHandler.removeCallbacks(stopTypingRunnable);
            mStopTypingRunnables.remove(chatId);
        }
        stopTypingRunnable = new Runnable() {
            @Override
            public void run() {
                notifyStopTyping(chatId);
            }
        };
        mHandler.postDelayed(stopTypingRunnable, TYPING_DELAY);
        mStopTypingRunnables.put(chatId, stopTypingRunnable);
    }

    /**
     * Also cancels the chat's pending timer; the stop broadcast is sent even when no typing was
     * shown.
     */
    public void onMessageReceived(long chatId) {
        notifyStopTyping(chatId);
    }

    private void notifyStopTyping(long chatId) {
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        Presenter.getInst().sendViewMessage(Const.BROADCAST.USER_STOP_TYPING, args);
        // Clearing the entry and its pending runnable lets the next typing event start a new
        // timer.
        mHandler.removeCallbacks(mStopTypingRunnables.remove(chatId));
    }
}
