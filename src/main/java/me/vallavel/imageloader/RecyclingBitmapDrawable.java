/*
 * Keeps two reference counts, moved up and down by setIsCached and setIsDisplayed. After each
 * change, checkState recycles the bitmap once both counts are at zero or below and the drawable
 * has been displayed at least once. A drawable that was only cached and never shown is not
 * recycled when it leaves the cache. Every increment needs exactly one matching decrement.
 */
package me.vallavel.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that counts how many caches hold it and how many views show it, and recycles its
 * bitmap once it has been shown and is neither cached nor shown any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int mCacheRefCount = 0;
    private int mDisplayRefCount = 0;
    /**
     * Set true on the first display and never cleared.
     */
    private boolean mHasBeenDisplayed;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                mDisplayRefCount++;
                mHasBeenDisplayed = true;
            } else {
                mDisplayRefCount--;
            }
        }
        checkState();
    }

    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                mCacheRefCount++;
            } else {
                mCacheRefCount--;
            }
        }
        checkState();
    }

    /**
     * Recycling frees the pixels for good, and drawing the drawable afterwards fails, so every
     * cache and view holding it must be counted.
     */
    private synchronized void checkState() {
        if (mCacheRefCount <= 0 && mDisplayRefCount <= 0 && mHasBeenDisplayed
                && getBitmap() != null && !getBitmap().isRecycled()) {
            getBitmap().recycle();
        }
    }
}
