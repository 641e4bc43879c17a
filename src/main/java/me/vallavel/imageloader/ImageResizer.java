package me.vallavel.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A simple subclass of {@link ImageWorker} that decodes images from input streams and can
 * calculate a sample size for a target width and height.
 */
public class ImageResizer extends ImageWorker {
    private static final String TAG = "ImageResizer";

    /**
     * Initialize with the given context.
     *
     * @param context
     */
    public ImageResizer(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    protected Bitmap processBitmap(Object data, ImageFetcherCallback callback) {
        Bitmap bitmap = null;
        // Only InputStream data is decoded. Other types and any decode exception give null.
        if (data instanceof InputStream) {
            try {
                bitmap = decodeSampledBitmapFromStream((InputStream) data, callback);
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Decode a bitmap from an input stream.
     *
     * @param in An InputStream
     * @return The decoded bitmap, or null if it could not be decoded
     */
    public Bitmap decodeSampledBitmapFromStream(InputStream in, ImageFetcherCallback callback) throws IOException {
        Bitmap bitmap = null;
        // The whole stream is buffered in memory and closed before decoding. No sampling is set in
        // options, so the image decodes at full size.
        ByteArrayOutputStream baos = toByteArrayStream(in);
        in.close();
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            is = new ByteArrayInputStream(baos.toByteArray());
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (is != null)
                is.close();
        }
        return bitmap;
    }

    private static ByteArrayOutputStream toByteArrayStream(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;
        byte[] data = new byte[8192];
        // read returns -1 only at end of stream. A zero-byte read just loops again.
        while ((bytesRead = in.read(data)) > -1) {
            baos.write(data, 0, bytesRead);
        }
        // Closing a ByteArrayOutputStream has no effect; its bytes stay readable.
        baos.close();
        return baos;
    }

    /**
     * 根据需要的尺寸计算合适的缩放比例
     *
     * @param options   BitmapFactory.Options
     * @param reqWidth  要求的宽(小于等于0时使用屏幕宽度)
     * @param reqHeight 要求的高(小于等于0时使用屏幕高度)
     * @return 通过BitmapFactory.Options得到的对于需要的正常显示图片的缩放倍数
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            display.getSize(displaySize);
        else {
            displaySize.x = display.getWidth();
            displaySize.y = display.getHeight();
        }
        // Zero or negative requested sizes fall back to the screen size.
        if (reqWidth <= 0)
            reqWidth = displaySize.x;
        if (reqHeight <= 0)
            reqHeight = displaySize.y;
        int inSampleSize = 1;

        // Example: 4000x3000 with req 1080x1920. Height ratio round(1.56) = 2, width ratio
        // round(3.70) = 4, so 2 is picked. 12,000,000 / 4 = 3,000,000 is under the cap of
        // 4,147,200, so the result is 2.
        if (height > reqHeight || width > reqWidth) {
            // Start from the smaller of the rounded height and width ratios.
            final int heightRatio = Math.round((float)height / (float)reqHeight);
            final int widthRatio = Math.round((float)width / (float)reqWidth);
            // If one ratio rounds to 0, the loop below raises it, since dividing by 0 gives
            // infinity.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive with sample down the image (=larger inSampleSize).
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
}
