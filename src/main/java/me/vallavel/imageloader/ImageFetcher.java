package me.vallavel.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple subclass of {@link ImageResizer} that fetches and decodes images
 * fetched from a URL.
 */
public class ImageFetcher extends ImageResizer {

    /**
     * close() clears this, so the next getInstance builds a fresh fetcher.
     */
    private static ImageFetcher sInstance = null;
    private static final Object sLock = new Object();

    private ImageFetcher(Context context) {
        super(context);
    }

    public static synchronized ImageFetcher getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null)
                    sInstance = new ImageFetcher(context);
            }
        }
        return sInstance;
    }

    /**
     * The exit flag (which also unpauses waiting tasks) stays on the old instance. Tasks already
     * running on it stop before the network step.
     */
    public void close(){
        setExitTasksEarly(true);
        sInstance = null;
    }

    private Bitmap processBitmap(String urlString, ImageFetcherCallback callback) {
        return load(urlString, callback);
    }

    @Override
    protected Bitmap processBitmap(Object data, ImageFetcherCallback callback) {
        // Any object becomes a URL through String.valueOf, matching the key used by ImageWorker.
        return processBitmap(String.valueOf(data), callback);
    }

    /**
     * The main process method, which will be called by the ImageWorker in the AsyncTask background
     * thread.
     *
     * @param urlString The URL of the image to download.
     * @return The processed bitmap
     */
    public Bitmap load(String urlString, ImageFetcherCallback callback) {
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            // The stream is read fully before returning, so disconnect in finally runs after all
            // bytes are consumed.
            return decodeSampledBitmapFromStream(urlConnection.getInputStream(), callback);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL also ends here and yields
            // null.
            Log.e("ImageFetcher", "Error in downloadBitmap - " + e.toString());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
