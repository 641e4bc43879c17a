/*
 * Keeps decoded images in two layers: an in-memory LRU map of drawables sized in kilobytes, and a
 * directory of PNG files named by an MD5 hash of the key. One shared instance is built on the
 * first getInstance call. Its constructor resolves the cache directory first, then sums the files
 * already there, then creates the memory map. Disk writes keep a running byte total and trim files
 * once it passes 50MB, while disk reads delete files older than a week. Memory entries that are
 * RecyclingBitmapDrawable are told when they enter or leave the map.
 */
package me.vallavel.imageloader;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class holds our bitmap caches (memory and disk).
 */
public class ImageCache {

    /**
     * Seven days in milliseconds is 604,800,000, which still fits in an int before widening to
     * long.
     */
    private static final long DISK_CACHE_TIME = 7 * 24 * 60 * 60 * 1000; // Cache disk images for one week.
    /**
     * PNG is lossless, so this quality value does not change the output.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 100;
    private static final int DEFAULT_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    private LruCache<String, BitmapDrawable> mMemoryCache;

    private String mCachePath = null;

    /**
     * Running byte total of files in the cache directory. It is seeded from a scan at construction
     * and then adjusted by each write, trim and clear rather than rescanned.
     */
    private volatile long mCurrentCacheSize;

    private static ImageCache sInstance;
    private static final Object sLock = new Object();

    private ImageCache(Context context) {
        mCachePath = getDiskCacheDir(context, "Cache").getAbsolutePath() + File.separator;
        // Must run after mCachePath is set, since the scan lists that directory.
        mCurrentCacheSize = getDiscCacheSize();
        mMemoryCache = new LruCache<String, BitmapDrawable>(calculateMemoryCacheSize(context)) {

            /**
             * Measure item size in kilobytes rather than units which is more practical for a bitmap
             * cache
             */
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmap) {
                // Units match calculateMemoryCacheSize, which returns kilobytes. For example, a
                // 100x100 ARGB_8888 bitmap has 400 row bytes, 40,000 bytes in all, and counts as
                // 39. Bitmaps under 1KB count as 1, so every entry takes some space.
                final int bitmapSize = getBitmapSize(bitmap) / 1024;
                return bitmapSize == 0 ? 1 : bitmapSize;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                // LruCache calls this on eviction, on explicit removal and on replacement by put,
                // so the cached flag is cleared in each case; isInstance is false for null.
                if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    // The removed entry is a recycling drawable, so notify it
                    // that it has been removed from the memory cache
                    ((RecyclingBitmapDrawable)oldValue).setIsCached(false);
                }
            }
        };
    }

    /**
     * Calculate an appropriate size to use for the memory cache based on the memory class of the
     * device. This will always return a value between 1/8 and 1/6 the available memory.
     */
    static int calculateMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        // The memory class is in megabytes; for example, 64 gives 1024*64/7 = 9362 kilobytes of
        // cache.
        int memoryClass = am.getMemoryClass();
        if (largeHeap) {
            memoryClass = am.getLargeMemoryClass();
        }
        // Target ~1/7 of the available size across the various cache sizes
        return 1024 * memoryClass / 7;
    }

    /**
     * Only the first call's context is used to build the instance; contexts passed later are
     * ignored.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null)
                    sInstance = new ImageCache(context);
            }
        }
        return sInstance;
    }

    public void addBitmapToCache(String data, BitmapDrawable value) {
        addBitmapToCache(data, value, true);
    }

    public void addBitmapToCache(String data, BitmapDrawable value, boolean saveToDisc) {
        addBitmapToMemCache(data, value);
        // Only the bitmap is written to disk, and the write runs on the caller's thread.
        if (saveToDisc)
            putToDiscCache(data, value.getBitmap());
    }

    public void addBitmapToMemCache(String data, BitmapDrawable value) {
        if (data == null || value == null || mMemoryCache == null)
            return;
        // The drawable is marked before put, so it already counts as cached once it is in the map.
        if (RecyclingBitmapDrawable.class.isInstance(value)) {
            // The added entry is a recycling drawable, so notify it
            // that it has been added into the memory cache
            ((RecyclingBitmapDrawable)value).setIsCached(true);
        }
        mMemoryCache.put(data, value);
    }

    public void removeFromCache(String data) {
        removeFromMemCache(data);
        removeFromDiscCache(data);
    }

    public void removeFromMemCache(String data) {
        if (data == null || mMemoryCache == null)
            return;
        mMemoryCache.remove(data);
    }

    public void removeFromDiscCache(String data) {
        if (data == null)
            return;
        // Rebuilds the file path from the key the same way writes do, so no lookup is needed.
        new File(hashKeyForDisk(data)).delete();
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        BitmapDrawable memValue = null;
        if (mMemoryCache != null)
            memValue = mMemoryCache.get(data);
        return memValue;
    }

    public void clearCache() {
        clearMemCache();
        clearDiscCache();
    }

    public void clearMemCache() {
        if (mMemoryCache != null)
            mMemoryCache.evictAll();
    }

    /**
     * Get a usable cache directory (internal if available, external otherwise).
     *
     * @param context The context to use
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Use the internal cache dir; if there is none and media is mounted or storage
        // is built-in, fall back to the external cache dir
        String cachePath = context.getCacheDir() == null ? null : context.getCacheDir().getPath();

        // The internal directory is used whenever the context has one.
        if (cachePath == null && hasExternal())
            cachePath = getExternalCacheDir(context).getPath();

        File file = new File(cachePath + File.separator + uniqueName + File.separator);
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Check if external storage exists
     */
    public static boolean hasExternal() {
        // True when external storage is mounted, or when it is built in and cannot be removed.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();
    }

    /**
     * Returns a full file path, not just a name: the cache dir, then the 32 hex digits of the MD5
     * of the key bytes, then ".PNG" from the enum name. If MD5 is unavailable, the decimal
     * String.hashCode is used instead, which may start with "-".
     */
    private String hashKeyForDisk(String key) {
        StringBuilder cacheKey = new StringBuilder(mCachePath);
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey.append(bytesToHexString(digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            cacheKey.append(String.valueOf(key.hashCode()));
        }

        return cacheKey.append('.').append(DEFAULT_COMPRESS_FORMAT).toString();
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff". A value below 16, such as 0x0a, yields "a" and gets a leading "0", so
            // each byte is exactly two digits.
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    public static int getBitmapSize(BitmapDrawable value) {
        Bitmap bitmap = value.getBitmap();

        // Bytes held by the pixel data: row stride times the number of rows.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public void putToDiscCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null)
            return;

        String key = hashKeyForDisk(data);

        if (mCachePath != null) {
            try {
                // Trimming happens before the write, so the total can pass the limit by one file
                // until the next write. Example: at 60MB the target passed on is 62,914,560 minus
                // 52,428,800/6 (8,738,133), so about 54,176,427 bytes of files are deleted.
                if (mCurrentCacheSize > DEFAULT_DISK_CACHE_SIZE)
                    removeOldImages(mCurrentCacheSize - DEFAULT_DISK_CACHE_SIZE / 6);

                File f = new File(key);
                // An existing file's size is subtracted first, so the key is counted only once
                // after the rewrite.
                if (f.exists()) {
                    mCurrentCacheSize -= f.length();
                    f.delete();
                } else
                    f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                bitmap.compress(DEFAULT_COMPRESS_FORMAT, DEFAULT_COMPRESS_QUALITY, fo);
                fo.close();

                // Adds the size as written. On an IOException the total keeps whatever adjustments
                // were made before the failing step.
                mCurrentCacheSize += f.length();
            } catch (IOException e) {
                Log.e("error", "error ImageCacheClient", e);
            }
        }
    }

    public Bitmap getFromDiscCache(String data) {
        Bitmap bitmap = null;

        String key = hashKeyForDisk(data);

        // A missing file is not treated as expired, so decodeFile runs and returns null for it.
        if (!cacheTimeExpired(key))
            bitmap = BitmapFactory.decodeFile(key);
        else
            new File(key).delete();

        return bitmap;
    }

    private boolean cacheTimeExpired(String key) {
        File f = new File(key);
        // lastModified is 0 for a missing file, which would look expired without the exists check.
        long cacheTime = System.currentTimeMillis() - f.lastModified();
        return f.exists() && cacheTime > DISK_CACHE_TIME;
    }

    public void removeOldImages(long sizeForClean) {

        File dir = new File(mCachePath);
        long clearSize = 0;
        File[] files = dir.listFiles();

        if (files != null) {
            // Files are taken in listFiles order, which is not by age. A failed delete adds 0, and
            // the loop stops once the freed bytes reach the target.
            for (File f : files) {
                long length = f.length();
                if (!f.delete())
                    length = 0;
                clearSize += length;
                if (clearSize >= sizeForClean)
                    break;
            }
        }
        // Clamped at 0, so the total never goes negative.
        mCurrentCacheSize = clearSize > mCurrentCacheSize ? 0 : mCurrentCacheSize - clearSize;
    }

    private long getDiscCacheSize() {
        long size = 0;
        File dir = new File(mCachePath);
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                // Subdirectories are skipped.
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    public void clearDiscCache() {
        File dir = new File(mCachePath);
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    long length = file.length();
                    // Only the bytes of files actually deleted are subtracted.
                    if (file.delete()) {
                        size += length;
                    }
                }
            }
        }

        mCurrentCacheSize -= size;
    }
}
