/*
 * Checks ImageCache's two tiers: a memory cache keyed by URL and a directory of files on disk,
 * both reached through the singleton from getInstance. The tests back-date disk files through
 * their modification time to find where they expire. They also plant an oversized file to show
 * that a write empties the directory first. Both tests list the cache directory directly, so they
 * expect it to hold only the files they write.
 */
package me.vallavel.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import me.vallavel.AppTestCase;

public class ImageCacheTest extends AppTestCase {

    /**
     * One day in milliseconds, 86,400,000, used to back-date files.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = ImageCache.getDiskCacheDir(app, "Cache");

    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void diskEntriesExpireAfterAWeekAndRemovalDropsBothCaches() {
        ImageCache cache = ImageCache.getInstance(app);
        BitmapDrawable drawable = new BitmapDrawable(app.getResources(), bitmap());
        cache.addBitmapToCache("http://i/1", drawable);
        assertSame(drawable, cache.getBitmapFromMemCache("http://i/1"));
        // The only file in the directory is the one the write just made.
        File file = dir.listFiles()[0];
        assertTrue(file.setLastModified(System.currentTimeMillis() - 6 * DAY));
        assertNotNull(cache.getFromDiscCache("http://i/1"));
        // A file six days old is still served and one eight days old is not, so the limit lies
        // between them; the expired read also deletes the file.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 8 * DAY));
        assertNull(cache.getFromDiscCache("http://i/1"));
        assertFalse(file.exists());

        cache.addBitmapToCache("http://i/2", drawable);
        // Removal drops the entry from memory and deletes its file.
        cache.removeFromCache("http://i/2");
        assertNull(cache.getBitmapFromMemCache("http://i/2"));
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void aWriteOverFiftyMegabytesCleansTheDiskCacheFirst() throws Exception {
        File old = new File(dir, "old.PNG");
        try (RandomAccessFile big = new RandomAccessFile(old, "rw")) {
            // setLength makes a 51 MiB file, 53,477,376 bytes, without writing its contents, so
            // the directory starts over fifty megabytes.
            big.setLength(51L * 1024 * 1024);
        }
        ImageCache cache = ImageCache.getInstance(app);
        cache.putToDiscCache("http://i/1", bitmap());
        assertFalse(old.exists());
        assertNotNull(cache.getFromDiscCache("http://i/1"));
        // Once the directory is under the limit again, a later write keeps the earlier file, so
        // two remain.
        cache.putToDiscCache("http://i/2", bitmap());
        assertEquals(2, dir.listFiles().length);
    }
}
