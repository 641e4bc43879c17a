/*
 * Holds the options for one image load, set by chained methods that each return the same instance:
 * the main URL, an optional preview URL, a default resource id defaulting to 0, whether to skip
 * the cache, and whether to clear the view (true by default).
 */
package me.vallavel.imageloader;

public class ImageRequest {

    protected String url = null;
    protected String previewUrl = null;
    protected int defaultRes = 0;
    protected boolean ignoreCache = false;
    protected boolean clearView = true;

    public ImageRequest(String url) {
        this.url = url;
    }

    public ImageRequest previewImage(String previewUrl) {
        this.previewUrl = previewUrl;
        return this;
    }

    public ImageRequest defaultImage(int defaultRes) {
        this.defaultRes = defaultRes;
        return this;
    }

    public ImageRequest ignoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
        return this;
    }


    public ImageRequest clearView(boolean clearView) {
        this.clearView = clearView;
        return this;
    }

}
