package me.vallavel.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import me.vallavel.AppTestCase;

public class ImageUtilsTest extends AppTestCase {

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
        assertEquals("800x600", size(ImageUtils.createScaledImage(Uri.fromFile(file), 800, 600, 100)));
        assertEquals("400x300", size(ImageUtils.createScaledImage(Uri.fromFile(file), 400, 300, 50)));
        assertEquals("800x400", scaled(2000, 1000, 0));
        assertEquals("300x600", scaled(600, 1200, 0));
        assertEquals("600x600", scaled(900, 900, 0));
        assertEquals("200x100", scaled(200, 100, 0));
        assertEquals("600x800", scaled(1600, 1200, 90));
    }
}
