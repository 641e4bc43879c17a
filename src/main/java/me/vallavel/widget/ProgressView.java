/*
 * ImageView that shows a ProgressDrawable and starts or stops it whenever this view's visibility
 * changes. Size, stroke width and color come from XML attributes, with density-scaled defaults and
 * black as the default color. The background color is fixed, whatever the attributes say.
 */
package me.vallavel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import me.vallavel.R;

public class ProgressView extends ImageView {
	private static final int COLOR = Color.BLACK;

	public ProgressView(Context context) {
		this(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	ProgressDrawable mDrawable;

	public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mDrawable = new ProgressDrawable(context, this);
		mDrawable.setAlpha(255);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float density = metrics.density;
		// On a 2.0 density screen the defaults are a 5 px stroke and an 80 px size. XML values
		// replace them.
		int strokeWidth = (int) (2.5f * density);
		int progressSize = (int) (40f * density);
		int color = COLOR;
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView, 0, 0);
			color = a.getColor(R.styleable.ProgressView_color, color);
			strokeWidth = a.getDimensionPixelSize(R.styleable.ProgressView_strokeWidth, strokeWidth);
			progressSize = a.getDimensionPixelSize(R.styleable.ProgressView_size, progressSize);
			a.recycle();
		}

		mDrawable.setSizeParameters(progressSize, strokeWidth);
		mDrawable.setColorSchemeColors(color);
		mDrawable.setBackgroundColor(Color.parseColor("#66ffffff"));

		setImageDrawable(mDrawable);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// mDrawable is null until the constructor assigns it, so visibility callbacks before that
		// point do nothing.
		if (mDrawable != null) {
			// Uses this view's own visibility rather than the visibility argument.
			if (getVisibility() == VISIBLE) {
				mDrawable.start();
			} else {
				mDrawable.stop();
			}
		}
	}
}
