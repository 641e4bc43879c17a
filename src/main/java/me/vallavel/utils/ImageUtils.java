/*
 * Turns a picked image into an upright, downscaled JPEG file in the app's files directory and
 * returns its absolute path. The Uri overload finds a file path, taken from a file scheme directly
 * or from the MediaStore DATA column, and reads rotation from EXIF for a path or from MediaStore
 * otherwise. It then decodes the bitmap and passes it to the Bitmap overload, which rotates,
 * scales and compresses it.
 */
package me.vallavel.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.vallavel.app.MsgxApplication;

public class ImageUtils {
    public static String createScaledImage(Uri image, int width, int height, int quality) throws IOException {
        String filePath = null;
        // getScheme() returns null for a Uri without a scheme, so the Uri must carry one.
        if (image.getScheme().startsWith("file")) {
            filePath = image.getPath();
        } else {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = MsgxApplication.getInstance().getContentResolver().query(image, projection, null, null, null);
            if (cursor != null) {
                // A provider without the DATA column gives no path, and the resolver reads the image.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex != -1 && cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }

        String result = null;
        int orientation;
        Bitmap localImage;
        if (filePath != null) {
            orientation = getOrientationFromExif(filePath);
            localImage = BitmapFactory.decodeFile(filePath);
        } else {
            orientation = getOrientationFromMediaStore(image);
            localImage = MediaStore.Images.Media.getBitmap(MsgxApplication.getInstance().getContentResolver(), image);
        }

        // An image that doesn't decode gives a null result rather than an exception.
        if (localImage != null) {
            result = createScaledImage(localImage, width, height, orientation, quality);
        }
        return result;
    }

    /**
     * Clamps the longer side without upscaling: landscape limits width, portrait or square limits
     * height. E.g. 4000x3000 with width 1280 gives aspect 1.333, a size of 1280x960 and a scale of
     * 0.32 on both axes.
     */
    public static String createScaledImage(Bitmap localImage, int width, int height, int rotation, int quality) throws IOException {
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        try {
            Matrix mat = new Matrix();
            mat.postRotate(rotation);

            int sWidth = localImage.getWidth();
            int sHeight = localImage.getHeight();
            float aspect = sWidth / (float) sHeight;
            if (aspect > 1) {
                sWidth = Math.min(width, localImage.getWidth());
                sHeight = (int) (sWidth / aspect);
            } else {
                sHeight = Math.min(height, localImage.getHeight());
                sWidth = (int) (sHeight * aspect);
            }

            // Both factors come from the unrotated size and keep the aspect, so they are nearly
            // equal and the rotation doesn't skew the result.
            float sx = sWidth / (float) localImage.getWidth();
            float sy = sHeight / (float) localImage.getHeight();

            mat.postScale(sx, sy);

            bitmap = Bitmap.createBitmap(localImage, 0, 0, localImage.getWidth(),
                    localImage.getHeight(), mat, true);

            File dst = MsgxApplication.getInstance().getFilesDir();
            if (!dst.exists())
                dst.mkdirs();
            // The file name is the current time in milliseconds.
            File out = new File(dst, String.valueOf(System.currentTimeMillis()));
            if (!out.exists())
                out.createNewFile();
            fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            return out.getAbsolutePath();
        } finally {
            // Runs even if file creation or compress throws, so the scaled bitmap is recycled and
            // the stream closed.
            if (bitmap != null) bitmap.recycle();
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }

    /**
     * Maps EXIF orientation to 90, 180 or 270 degrees; flipped or transposed values, a missing tag
     * or a read error give 0.
     */
    private static int getOrientationFromExif(String imagePath){
        int orientation = -1;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            L.e(e);
        }

        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Reads the ORIENTATION column, in degrees; returns 0 for a null Uri, an empty query or a
     * missing column, and index 0 is that column since the projection has only one.
     */
    private static int getOrientationFromMediaStore(Uri image) {
        if (image == null) return 0;

        final String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        final Cursor cursor = MsgxApplication.getInstance().getContentResolver().query(image, projection, null, null, null);

        int orientation = 0;
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION) != -1) {
                orientation = cursor.getInt(0);
            }
            cursor.close();
        }

        return orientation;
    }
}
