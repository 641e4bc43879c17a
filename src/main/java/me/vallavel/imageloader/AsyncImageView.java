/*
 * Shows an image obtained through ImageFetcher, described by an ImageRequest that may carry a URL,
 * a preview URL or a default resource. setUrl records the request and starts a load, with this
 * view as the callback. onImageLoadingEnded accepts only results for the current URL or preview
 * URL. It swaps in the new drawable and updates the displayed flag of recycling drawables. After a
 * preview, it chains a load of the full image. A failed load falls back to the default resource.
 * Saved state keeps the URLs and the default resource, and restoring it issues the request again.
 */
package me.vallavel.imageloader;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that fetches its images from a URL.
 */
public class AsyncImageView extends ImageView implements ImageFetcherCallback {

	/**
	 * The last accepted drawable; getDrawable returns it rather than ImageView's own.
	 */
	private Drawable mDrawable;
	private String mUrl;
	private String mPreviewUrl;
	/**
	 * 0 means no default resource.
	 */
	private int mDefaultRes = 0;
	/**
	 * Stored for the image worker, which sets and reads it through the callback interface.
	 */
	private ImageWorker.AsyncHelper mAsyncHelper;
	/**
	 * Derived from clearView on each request and forced to true before the full image replaces a
	 * preview.
	 */
	private boolean noFade = false;
	
	private Callback mCallback;
	
	public interface Callback {
		void onStart(String imageUrl);
		void onSuccess(String imageUrl);
	}

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUrl(String url) {
		setUrl(new ImageRequest(url));
	}
	
	public void setUrl(String url, int defaultRes) {
		setUrl(new ImageRequest(url).defaultImage(defaultRes));
	}
	
	public void setUrl(ImageRequest request) {
		mUrl = request.url;
		mPreviewUrl = request.previewUrl;
		noFade = !request.clearView;
		mDefaultRes = request.defaultRes;

		// With no URL, the default resource is loaded if there is one; otherwise the view is
		// cleared.
		if (TextUtils.isEmpty(mUrl)) {
			if (mDefaultRes != 0) {
				if (request.clearView) {
					setImageDrawable(null);
				}
				ImageFetcher.getInstance(getContext()).loadImage(mDefaultRes, request.ignoreCache, this);
			} else {
				this.setImageDrawable(null);
			}
		} else {
			if (request.clearView) {
				setImageDrawable(null);
			}
			// When a preview is given, it is fetched first, and the full URL follows from
			// onImageLoadingEnded.
			if (!TextUtils.isEmpty(mPreviewUrl)) {
				ImageFetcher.getInstance(getContext()).loadImage(mPreviewUrl, request.ignoreCache, this);
			} else {
				ImageFetcher.getInstance(getContext()).loadImage(mUrl, request.ignoreCache, this);
			}
		}
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public Drawable getDrawable() {
		return mDrawable;
	}

	@Override
	public void onImageLoadingStart(String imageUrl) {
		if (mCallback != null) {
			mCallback.onStart(imageUrl);
		}
	}
	
	@Override
	public void onImageLoadingEnded(BitmapDrawable drawable, String url, boolean fromMemCache) {
		// Drops results for URLs that are no longer current, such as a load finishing after the
		// view was pointed at another URL.
		if (url.equals(mUrl) || url.equals(mPreviewUrl)) {
			// The old drawable is marked as no longer displayed and the new one as displayed, so a
			// RecyclingBitmapDrawable can track whether it is on screen.
			notifyDrawable(mDrawable, false);
			notifyDrawable(drawable, true);
			mDrawable = drawable;
			if (drawable instanceof AlphaDrawable) {
				((AlphaDrawable)drawable).setNoFade(noFade);
			}
			super.setImageDrawable(mDrawable);

			if (mCallback != null) {
				mCallback.onSuccess(url);
			}

			// preview shown, now load the full image
			if (!mUrl.equals(mPreviewUrl) && url.equals(mPreviewUrl)) {
				noFade = true;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// The follow-up load always uses the cache, whatever the original request
						// asked.
						ImageFetcher.getInstance(getContext()).loadImage(mUrl, false, AsyncImageView.this);
					}
				}, 200);
			}
		}
	}

	@Override
	public void onImageLoadingFailed(Throwable exception) {
		if (mDefaultRes != 0) {
			// Retries with the resource id as text (id 42 becomes "42") and a default of 0, so a
			// second failure does not loop.
			setUrl(String.valueOf(mDefaultRes), 0);
		}
	}

	@Override
	public void setAsyncHelper(ImageWorker.AsyncHelper asyncHelper) {
		mAsyncHelper = asyncHelper;
	}

	@Override
	public ImageWorker.AsyncHelper getAsyncHelper() {
		return mAsyncHelper;
	}

	private void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
		if (drawable instanceof RecyclingBitmapDrawable) {
			// The drawable is a RecyclingBitmapDrawable, so notify it
			((RecyclingBitmapDrawable) drawable).setIsDisplayed(isDisplayed);
		}
	}

	/**
	 * Only the URLs and the default resource are saved; clearView and ignoreCache fall back to
	 * ImageRequest defaults on restore.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.url = mUrl;
		ss.previewUrl = mPreviewUrl;
		ss.res = mDefaultRes;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Assumes the state was produced by onSaveInstanceState above.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setUrl(new ImageRequest(ss.url).previewImage(ss.previewUrl).defaultImage(ss.res));
	}

	protected static class SavedState extends BaseSavedState {
		String url;
		String previewUrl;
		int res;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Fields must be read in the order writeToParcel writes them: url, previewUrl, res.
		 */
		private SavedState(Parcel in) {
			super(in);
			this.url = in.readString();
			this.previewUrl = in.readString();
			this.res = in.readInt();
		}

		@Override
		public void writeToParcel(@NonNull Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(this.url);
			dest.writeString(this.previewUrl);
			dest.writeInt(this.res);
		}

		/**
		 * Parcelable requires this public static CREATOR to rebuild instances from a Parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
