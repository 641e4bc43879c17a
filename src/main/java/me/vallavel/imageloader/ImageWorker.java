package me.vallavel.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ImageWorker {

    private static final int CORE_POOL_SIZE = 5;
    /**
     * Workers run one priority below the main thread, but never below MIN_PRIORITY.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncImageView #" + mCount.getAndIncrement());
            int priority = Looper.getMainLooper().getThread().getPriority();

            priority = (priority - 1) < Thread.MIN_PRIORITY ? priority : priority - 1;

            thread.setPriority(priority);

            return thread;
        }
    };
    /**
     * One fixed pool of 5 threads is shared by every worker instance.
     */
    public static final Executor EXECUTOR = Executors.newFixedThreadPool(CORE_POOL_SIZE, sThreadFactory);

    private boolean mExitTasksEarly = false;
    protected boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    protected Resources mResources;
    private ImageCache mImageCache;
    private Context mContext;

    protected ImageWorker(Context context) {
        mContext = context;
        mResources = mContext.getResources();
        mImageCache = ImageCache.getInstance(context);
        setInDensity(mContext);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Reads the default display metrics through the window manager of the given context.
     *
     * @param c A context used to get Display metrics from window manager.
     */
    public void setInDensity(Context c) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
    }

    protected abstract Bitmap processBitmap(Object data, ImageFetcherCallback callback);

    /**
     * Load an image specified by the data parameter and report it to the callback (override
     * {@link ImageWorker#processBitmap(Object, ImageFetcherCallback)} to define the processing
     * logic). The memory cache is checked first unless ignoreCache is set. If the image is found
     * in the memory cache, it is delivered immediately, otherwise a {@link BitmapWorkerTask}
     * will be created to asynchronously load the bitmap.
     *
     * @param data The URL of the image to download.
     */
    public void loadImage(Object data, boolean ignoreCache, ImageFetcherCallback callback) {
        if (data == null) {
            return;
        }

        BitmapDrawable value = null;

        // String.valueOf(data) is the key for both memory and disk caches.
        if (mImageCache != null && !ignoreCache)
            value = mImageCache.getBitmapFromMemCache(String.valueOf(data));
        // A hit is delivered synchronously with fromCache true. The helper is cleared so later
        // cancelWork finds nothing.
        if (value != null) {
            // Bitmap found in memory cache
            callback.onImageLoadingEnded(value, String.valueOf(data), true);
            callback.setAsyncHelper(null);
        } else {
            load(data, ignoreCache, callback);
        }
    }

    private void load(Object data, boolean ignoreCache, ImageFetcherCallback callback) {
        // Otherwise run the worker task
        if (cancelPotentialWork(data, callback)) {
            BitmapWorkerTask task = new BitmapWorkerTask(ignoreCache, callback);
            final AsyncHelper asyncHelper = new AsyncHelper(task);
            // The helper must be set before execute. Otherwise getAttachedImageView in the task
            // returns null, and the disk and network steps are skipped.
            callback.setAsyncHelper(asyncHelper);
            task.executeOnExecutor(EXECUTOR, data);
            callback.onImageLoadingStart(String.valueOf(data));
        }
    }

    /**
     * Set the exit flag to early termination (eg orientation change) so no further image processing or
     * cache reads are performed thereby rushing the exit and retaining the worker thread to process
     * more work or for GC.
     *
     * @param exitTasksEarly
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes tasks blocked in the pause loop so they can see the exit flag.
        setPauseWork(false);
    }

    /**
     * Cancels any pending work attached to the provided callback.
     *
     * @param callback
     */
    public static void cancelWork(ImageFetcherCallback callback) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(callback);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no download in
     * progress for this callback.
     * Returns false if the download in progress deals with the same url. The download is not
     * stopped in that case.
     */
    public static boolean cancelPotentialWork(Object data, ImageFetcherCallback callback) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(callback);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // Data stays null until doInBackground runs, so a queued task that has not started is
            // always cancelled here.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the callback, or an existing task was
        // cancelled
        return true;
    }

    /**
     * @param callback Any callback
     * @return Retrieve the currently active work task (if any) associated with this callback.
     * null if there is no such task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageFetcherCallback callback) {
        if (callback != null) {
            final AsyncHelper asyncHelper = callback.getAsyncHelper();
            if (asyncHelper != null) {
                // The helper holds a weak reference, so this can be null once the task is
                // collected.
                return asyncHelper.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Called when the activity is paused to set the mPauseWork flag
     * to true, either resuming/pausing work in the disk cache task.
     *
     * @param pauseWork
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Wakes tasks waiting in doInBackground. They recheck the flag in a loop.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
        private Object data;
        private boolean ignoreCache;
        /**
         * Weak, so a pending task does not keep the callback alive.
         */
        private final WeakReference<ImageFetcherCallback> imageViewReference;

        public BitmapWorkerTask(boolean ignoreCache, ImageFetcherCallback imageView) {
            this.ignoreCache = ignoreCache;
            imageViewReference = new WeakReference<ImageFetcherCallback>(imageView);
        }

        /**
         * Background processing.
         */
        @Override
        protected BitmapDrawable doInBackground(Object... params) {
            data = params[0];
            final String dataString = String.valueOf(data);
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;
            boolean fromServer = false;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // Rechecked after every wake. Interrupts are swallowed and the loop continues.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            try {
                // Check here for cancellation or early exit
                if (!ignoreCache && mImageCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                    bitmap = mImageCache.getFromDiscCache(dataString);
                }

                // If the bitmap was not found in the disk cache check if a resource ID was sent
                // and try and load the image from there
                if (bitmap == null) {
                    try {
                        // Numeric data is treated as a resource id; 0 is skipped.
                        final int resId = Integer.parseInt(dataString);
                        if (resId != 0) {
                            bitmap = BitmapFactory.decodeResource(mResources, resId);
                        }
                    } catch (NumberFormatException e) {
                    }
                }

                // A "file" prefix decodes from the local path and replaces any bitmap found above.
                if (dataString.startsWith("file")) {
                    bitmap = BitmapFactory.decodeFile(Uri.parse(dataString).getPath());
                }

                // If the bitmap was not found in the cache and this task has not been cancelled by
                // another thread and the callback that was originally bound to this task is still
                // bound back to this task and our "exit early" flag is not set then try and fetch
                // the bitmap from the network
                if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                    bitmap = processBitmap(params[0], getAttachedImageView());
                    fromServer = true;
                }

                if (bitmap == null) {
                    return drawable;
                }
                drawable = new AlphaDrawable(mContext, bitmap);

                // If the ImageCache instance is available, add the fetched bitmap to the cache
                if (mImageCache != null) {
                    // Memory always receives the result, even with ignoreCache. Disk receives only
                    // network results.
                    mImageCache.addBitmapToCache(dataString, drawable, fromServer);
                }
            } catch (Throwable t) {
                // Any Throwable is logged. The drawable built so far, or null, is returned.
                Log.e("ImageWorker", "image load from server error", t);
            }
            return drawable;
        }

        /**
         * Once the image is processed, passes it to the callback
         */
        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // if cancel was called on this task or the "exit early" flag is set then we're done
            if (isCancelled() || mExitTasksEarly) {
                // Cancelled or exiting tasks report failure instead of a result.
                value = null;
            }

            final ImageFetcherCallback imageLoaderCallback = getAttachedImageView();
            // A callback that is collected or bound to a newer task gets no call.
            if (imageLoaderCallback != null) {
                if (value != null) {
                    imageLoaderCallback.onImageLoadingEnded(value, String.valueOf(data), false);
                }else {
                    imageLoaderCallback.onImageLoadingFailed(null);
                }
                // Cleared so the next load of the same data is not seen as a duplicate.
                imageLoaderCallback.setAsyncHelper(null);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled();
            synchronized (mPauseWorkLock) {
                // Wakes waiters so a cancelled task can leave the pause loop.
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the callback associated with this task as long as the callback's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageFetcherCallback getAttachedImageView() {
            final ImageFetcherCallback imageLoaderCallback = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageLoaderCallback);
            // Identity check: once the callback points to a newer task, this one counts as
            // detached.
            if (this == bitmapWorkerTask) {
                return imageLoaderCallback;
            }

            return null;
        }
    }

    /**
     * A wrapper for a BitmapWorkerTask
     */
    public static class AsyncHelper {
        /**
         * Weak, so the helper held by a callback does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncHelper(BitmapWorkerTask bitmapWorkerTask) {
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
