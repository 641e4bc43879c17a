/*
 * ListView whose rows slide left to uncover a delete view. A touch listener on each row's front
 * view tracks horizontal drags, clamps them to swipeDistance and, on release, settles the row open
 * or closed. At most one fully open row is tracked so another drag can close it. Tapping the
 * delete view fades the row out and calls OnRemoveCallback. On the next pre-draw, the surviving
 * rows are animated from their old tops to their new ones, matched by item id. AdapterWrapper
 * installs these listeners on every row view that the wrapped adapter returns.
 */
package me.vallavel.widget;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;

import me.vallavel.R;

/**
 * A ListView whose items can be swiped to the left to reveal a delete view,
 * which removes the item with an animation when clicked.
 */
public class SwipeListView extends ListView {
    /**
     * In pixels, not dp, when no swipe_distance attribute is given.
     */
    private static final int DEFAULT_SWIPE_DISTANCE = 195;
    /**
     * Duration in milliseconds of a full open or close slide; partial slides get a share of it.
     */
    private static final int SWIPE_DURATION = 250;
    private static final int MOVE_DURATION = 150;

    /**
     * Set once a horizontal drag passes the touch slop, and cleared only when the settle animation
     * ends.
     */
    private boolean mSwiping = false;

    /**
     * Blocks a second ACTION_DOWN while a row is already held.
     */
    private boolean mItemPressed = false;

    /**
     * Row top and front-view translation for each item id, captured before a removal and read in
     * the next pre-draw to animate rows from old to new positions.
     */
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();
    HashMap<Long, Float> mItemTranslationsMap = new HashMap<>();

    /**
     * One listener shared by every row's front view.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        float mDownX;
        // -1 means not yet loaded; the slop is read on the first touch.
        private int mSwipeSlop = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration.get(getContext()). getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mItemPressed) {
                        // Multi-item swipes not handled
                        return false;
                    }
                    mItemPressed = true;
                    mDownX = event.getX();
                    // Passes the down to the view so its pressed state and click detection begin.
                    // Returning true keeps the rest of the gesture coming here.
                    v.onTouchEvent(event);
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (mSwiping) {
                        // getX is relative to the translated view, so adding the translation gives
                        // a position that stays fixed while the view slides under the finger.
                        float x = event.getX() + v.getTranslationX();
                        float deltaX = x - mDownX;
                        // Clamped to the range from -swipeDistance to 0. With 195, a drag of -300
                        // becomes -195 and a rightward drag of 40 becomes 0, so rows open only to
                        // the left.
                        deltaX = Math.min(0, Math.max(deltaX, -swipeDistance));
                        float deltaXAbs = Math.abs(deltaX);
                        float fractionCovered ;
                        final float goalPos;
                        // swipeDistance / 2 is integer division, 97 for 195.
                        if (deltaXAbs > swipeDistance / 2) {
                            // More than half of the swipe distance - animate it fully open
                            fractionCovered = deltaXAbs / swipeDistance;
                            goalPos = -swipeDistance;
                        } else {
                            // Not far enough - animate it back
                            fractionCovered = 1 - (deltaXAbs / swipeDistance);
                            goalPos = 0;
                        }
                        // Example with 195: released at -120, the fraction is 0.615 and the row
                        // opens in about 96 ms. Released at -40, the fraction is 0.795 and it
                        // slides back in about 51 ms.
                        long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
                        // The list stays disabled until the settle animation ends, when the
                        // listener clears mSwiping and enables it again.
                        setEnabled(false);
                        v.animate().setDuration(duration).
                                translationX(goalPos).setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mSwiping = false;
                                setEnabled(true);
                            }
                        });
                        // mCurrentView holds the fully open row so that dragging another row can
                        // close it.
                        if (goalPos == -swipeDistance) {
                            mCurrentView = v;
                        } else {
                            mCurrentView = null;
                        }
                    }
                    mItemPressed = false;
                    // True only after a swipe, so the up is consumed and the front view's click
                    // does not fire. A plain tap returns false, and the view's own click handling
                    // runs.
                    return mSwiping;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getX() + v.getTranslationX();
                    float deltaX = x - mDownX;
                    if (!mSwiping) {
                        // Past the slop, the ListView is stopped from intercepting, so vertical
                        // scrolling cannot take over the drag.
                        if (Math.abs(deltaX) > mSwipeSlop) {
                            mSwiping = true;
                            requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (mSwiping) {
                        // Dragging a different row closes the one that was open, at half the swipe
                        // duration.
                        if (v != mCurrentView && mCurrentView != null) {
                            mCurrentView.animate().translationX(0).setDuration(SWIPE_DURATION / 2).start();
                            mCurrentView = null;
                        }
                        deltaX = Math.min(0, Math.max(deltaX, -swipeDistance));
                        v.setTranslationX(deltaX);
                        // A row counts as open only at exactly the full clamped distance.
                        if (deltaX == -swipeDistance) {
                            mCurrentView = v;
                        } else {
                            mCurrentView = null;
                        }
                    }
                    break;
                }
                default:
            }
            return false;
        }
    };

    /**
     * Required ids from XML of the front and delete views in each row; init throws if either is
     * missing.
     */
    private int frontViewId;
    private int deleteViewId;
    private View mCurrentView;
    /**
     * Pixel distance a row slides to open fully.
     */
    private int swipeDistance;
    private OnRemoveCallback mRemoveCallback;
    /**
     * Stored here instead of being passed to ListView, so clicks reach it only through the front
     * view's click handler.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Ignores a second delete tap while a removal animation is still running.
     */
    private boolean mAnimatingRemoval;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        swipeDistance = DEFAULT_SWIPE_DISTANCE;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
            frontViewId = a.getResourceId(R.styleable.SwipeListView_front_view, 0);
            deleteViewId = a.getResourceId(R.styleable.SwipeListView_delete_view, 0);
            swipeDistance = a.getDimensionPixelSize(R.styleable.SwipeListView_swipe_distance, swipeDistance);
            a.recycle();
        }
        // Both attributes are required, so the list cannot be built without XML attributes that
        // name them.
        if (frontViewId == 0) {
            throw new RuntimeException("frontView argument required");
        }
        if (deleteViewId == 0) {
            throw new RuntimeException("deleteView argument required");
        }

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the user starts a touch scroll, every visible row that is open slides
                // closed.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // The start index skips visible header rows: with 2 headers and first visible
                    // position 0 it is 2, and once the headers are scrolled past it is 0.
                    for (int i = Math.max(0, getHeaderViewsCount() - getFirstVisiblePosition()); i < getChildCount(); i++) {
                        final View child = getChildAt(i);
                        View swipeView = child.findViewById(frontViewId);
                        if (swipeView.getTranslationX() != 0) {
                            swipeView.animate().translationX(0).setDuration(SWIPE_DURATION / 2).start();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped so row views get the swipe, click and delete listeners. A null
        // adapter clears the list.
        super.setAdapter(adapter == null ? null : new AdapterWrapper(adapter));
    }

    public void setRemoveCallback(OnRemoveCallback onRemoveCallback) {
        mRemoveCallback = onRemoveCallback;
    }

    /**
     * Overridden so ListView's own item-click dispatch gets no listener; clicks come from the
     * front view in AdapterWrapper.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Fades the row out, calls the remove callback, then animates the remaining rows to their new
     * places on the next pre-draw.
     */
    private void animateRemoval(final int dataPosition) {
        if (!mAnimatingRemoval) {
            mAnimatingRemoval = true;
            mCurrentView = null;
            int firstVisiblePosition = getFirstVisiblePosition();
            // Maps a data position to a child index: data position 5, first visible position 3 and
            // 1 header give child 3.
            int viewPosition = dataPosition - firstVisiblePosition + getHeaderViewsCount();
            int start = Math.max(0, getHeaderViewsCount() - firstVisiblePosition);
            for (int i = start; i < getChildCount(); ++i) {
                final View child = getChildAt(i);
                if (i != viewPosition) {
                    // keep track of all views but the removed one, so after removal has
                    // completed, we can animate them to their new position
                    int position = firstVisiblePosition + i;
                    // Rows are keyed by item id, so the animation relies on ids staying with their
                    // items across the removal.
                    long itemId = getAdapter().getItemId(position);
                    mItemIdTopMap.put(itemId, child.getTop());
                    mItemTranslationsMap.put(itemId, getFrontView(child).getTranslationX());
                }
            }
            final ViewTreeObserver observer = getViewTreeObserver();
            final View listItem = getChildAt(viewPosition);
            listItem.animate().alpha(0f).setDuration(MOVE_DURATION).
                    setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mRemoveCallback != null) {
                                // The pre-draw pass below compares tops against the layout that
                                // follows this callback's data change.
                                mRemoveCallback.onRemove(dataPosition);
                            }

                            // Restore the removed view's properties
                            listItem.setAlpha(1f);
                            // Resets the faded view so it shows normally when it is reused for
                            // another row.
                            getFrontView(listItem).setTranslationX(0);

                            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // Removed at once so the slide runs only for the first frame
                                    // after removal.
                                    observer.removeOnPreDrawListener(this);
                                    boolean firstAnimation = true;
                                    mAnimatingRemoval = false;
                                    int firstVisiblePosition = getFirstVisiblePosition();
                                    int start = Math.max(0, getHeaderViewsCount() - firstVisiblePosition);
                                    for (int i = start; i < getChildCount(); ++i) {
                                        final View child = getChildAt(i);
                                        int position = firstVisiblePosition + i;
                                        long itemId = getAdapter().getItemId(position);
                                        Integer startTop = mItemIdTopMap.get(itemId);
                                        int top = child.getTop();
                                        if (startTop != null) {
                                            // A row that moved is put back at its old top and
                                            // animated to 0. For example, a row that was at 300
                                            // and is now at 200 gets translationY 100 and slides
                                            // up.
                                            if (startTop != top) {
                                                int delta = startTop - top;
                                                // Reapplies the captured slide of the front view,
                                                // since the view now showing this item may be a
                                                // different one.
                                                getFrontView(child).setTranslationX(mItemTranslationsMap.get(itemId));
                                                child.setTranslationY(delta);
                                                child.animate().setDuration(MOVE_DURATION).translationY(0).setListener(null);
                                                if (firstAnimation) {
                                                    child.animate().setListener(null);
                                                    firstAnimation = false;
                                                }
                                            }
                                        } else {
                                            // Animate new views along with the others. The catch is that they did not
                                            // exist in the start state, so we must calculate their starting position
                                            // based on neighboring views.
                                            int childHeight = child.getHeight();
                                            // A row that was not on screen before, say 80 high at
                                            // index above 0, starts 80 px lower and slides up. At
                                            // index 0 it starts 80 px higher.
                                            int delta = (i > 0) ? childHeight : -childHeight;
                                            top = top + delta;
                                            delta = top - child.getTop();
                                            child.setTranslationY(delta);
                                            child.animate().setDuration(MOVE_DURATION).translationY(0).setListener(null);
                                            if (firstAnimation) {
                                                child.animate().setListener(null);
                                                firstAnimation = false;
                                            }
                                        }
                                    }
                                    // Cleared so the next removal starts with empty maps.
                                    mItemIdTopMap.clear();
                                    mItemTranslationsMap.clear();
                                    // Returning true lets this frame draw, with the new
                                    // translations already set.
                                    return true;
                                }
                            });
                        }
                    }).
                    start();
        }
    }

    private View getFrontView(View listItem) {
        return listItem.findViewById(frontViewId);
    }

    public interface OnRemoveCallback {
        public void onRemove(int dataPosition);
    }

    /**
     * Delegating adapter that passes data and view-type calls to the wrapped adapter, relays its
     * change notifications, and adds the swipe, click and delete handlers to each row view it
     * returns.
     */
    private class AdapterWrapper extends BaseAdapter {
        private ListAdapter mAdapter;

        /**
         * Repeats the wrapped adapter's notifications from this wrapper, which is the adapter the
         * ListView observes.
         */
        private DataSetObserver mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        public AdapterWrapper(ListAdapter adapter) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }

        @Override
        public boolean hasStableIds() {
            // The removal animation matches rows by item id, so stable ids from the wrapped
            // adapter keep that matching correct.
            return mAdapter.hasStableIds();
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = mAdapter.getView(position, convertView, parent);
            // Every row view must contain both ids; the calls below use the results without a null
            // check.
            final View frontView = view.findViewById(frontViewId);
            final View deleteView = view.findViewById(deleteViewId);

            frontView.setOnTouchListener(mTouchListener);
            // The tag is set again on every getView, so a recycled row reports the position it
            // currently shows.
            frontView.setTag(Integer.valueOf(position));
            frontView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The position comes from the tag and counts from the wrapped adapter's
                        // first item, without header rows.
                        mOnItemClickListener.onItemClick(SwipeListView.this, v, (Integer) v.getTag(),
                                mAdapter.getItemId(position));
                    }
                }
            });

            deleteView.setTag(Integer.valueOf(position));
            deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag carries this row's data position into the fade-and-remove sequence.
                    animateRemoval((Integer) v.getTag());
                }
            });

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }
    }
}
