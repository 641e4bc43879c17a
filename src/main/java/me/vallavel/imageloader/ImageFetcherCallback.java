/*
 * Receives a load's start, its success (with a flag for whether the image came from the cache) and
 * its failure, and stores the helper that links it to its running task.
 */
package me.vallavel.imageloader;

import android.graphics.drawable.BitmapDrawable;

public interface ImageFetcherCallback {

    void onImageLoadingStart(String url);

    void onImageLoadingEnded(BitmapDrawable bitmapDrawable, String url, boolean fromCache);

    void onImageLoadingFailed(Throwable cause);

    ImageWorker.AsyncHelper getAsyncHelper();

    void setAsyncHelper(ImageWorker.AsyncHelper asyncHelper);
}
