/*
 * Process-wide relay from any thread to UI callbacks. sendViewMessage snapshots the subscriber
 * list and posts one runnable to the main looper, which hands each callback still subscribed its
 * own Message. The CopyOnWriteArrayList lets subscribe and unsubscribe run on any thread while a
 * delivery iterates. The list passed to init is kept in mInterfaces.
 */
package com.zendevia.asyncmvp.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands messages from the model layer (service thread, loaders, socket reader) to the subscribed
 * screens, always on the main thread.
 */
public class Presenter {

    private static Presenter sInstance;

    /**
     * Bound to the main looper, so every delivery runs on the main thread whatever thread sent it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Handler.Callback> mSubscribers = new CopyOnWriteArrayList<>();
    private final List<ModelLayerInterface> mInterfaces;

    private Presenter(List<ModelLayerInterface> interfaces) {
        mInterfaces = interfaces;
    }

    static void init(List<ModelLayerInterface> interfaces) {
        // Replaces any earlier instance, and its subscribers with it.
        sInstance = new Presenter(interfaces);
    }

    public static Presenter getInst() {
        return sInstance;
    }

    public void subscribe(Handler.Callback subscriber) {
        // Contains-then-add keeps one entry per callback, so a screen that subscribes twice still
        // gets each message once.
        if (!mSubscribers.contains(subscriber)) {
            mSubscribers.add(subscriber);
        }
    }

    public void unsubscribe(Handler.Callback subscriber) {
        mSubscribers.remove(subscriber);
    }

    public void sendViewMessage(int what, Object obj) {
        // Shorthand with arg1 and arg2 both 0.
        sendViewMessage(what, 0, 0, obj);
    }

    /**
     * Each subscriber that is subscribed when the message is sent gets its own Message; one that
     * subscribes later gets none, and so does one that leaves before delivery.
     */
    public void sendViewMessage(final int what, final int arg1, final int arg2, final Object obj) {
        final List<Handler.Callback> subscribers = new ArrayList<>(mSubscribers);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Handler.Callback subscriber : subscribers) {
                    if (mSubscribers.contains(subscriber)) {
                        // A fresh Message per callback, with no target handler, so one subscriber
                        // cannot alter another's what, arg1 or arg2; obj itself is the same object
                        // for all.
                        subscriber.handleMessage(Message.obtain(null, what, arg1, arg2, obj));
                    }
                }
            }
        });
    }

    /**
     * A part of the model layer the application hands to the presenter.
     */
    public interface ModelLayerInterface {
    }
}
