/*
 * Checks ImageUtils.createScaledImage, which writes a scaled copy of an image and returns the
 * copy's path. Images shrink to fit the given box while keeping their aspect, are never enlarged,
 * and are turned by the given rotation. A content URI whose provider offers no file path is still
 * read.
 */
package me.vallavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import me.vallavel.AppTestCase;

public class ImageUtilsTest extends AppTestCase {

    /** Answers, as document providers do, only the columns it knows: none of those asked here. */
    public static class DocumentProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[0]);
            cursor.addRow(new Object[0]);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Decodes the written file and reports its size as "WxH".
     */
    private static String size(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String scaled(int width, int height, int rotation) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return size(ImageUtils.createScaledImage(image, 800, 600, rotation, 100));
    }

    @Test
    public void imagesShrinkToTheBoxKeepingTheirAspectAndTurnByTheirRotation() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The 1600x1200 JPEG fits an 800x600 box exactly and halves again for 400x300; a last
        // argument of 50 does not change the size.
        assertEquals("800x600", size(ImageUtils.createScaledImage(Uri.fromFile(file), 800, 600, 100)));
        assertEquals("400x300", size(ImageUtils.createScaledImage(Uri.fromFile(file), 400, 300, 50)));
        // A picked document whose provider has no file path is read through the resolver.
        Robolectric.setupContentProvider(DocumentProvider.class, "documents");
        // The provider's query gives no path column, yet a result still comes back.
        assertNotNull(ImageUtils.createScaledImage(Uri.parse("content://documents/photo"), 800, 600, 100));
        // Width limits this one: 2000 to 800 is a factor of 0.4, so it becomes 400 high; the
        // 600x1200 image is limited by height instead, at a factor of 0.5.
        assertEquals("800x400", scaled(2000, 1000, 0));
        assertEquals("300x600", scaled(600, 1200, 0));
        assertEquals("600x600", scaled(900, 900, 0));
        // Already smaller than the box, so it keeps its size.
        assertEquals("200x100", scaled(200, 100, 0));
        // The 800x600 fit is turned by 90 degrees, giving 600x800.
        assertEquals("600x800", scaled(1600, 1200, 90));
    }
}
