/*
 * Follows one touch sequence at a time on a ListView. ACTION_DOWN records the row under the finger
 * if the callbacks allow it, ACTION_MOVE becomes a swipe once the finger passes the slop mostly
 * sideways, and ACTION_UP slides the row out or back. A non-null velocity tracker marks a gesture
 * in progress, and reset clears it after every UP or CANCEL. The pause flag is set only if the
 * listener from makeScrollListener is installed on the same list.
 */
package com.cyneren.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped sideways to dismiss it. A row dragged past half its width, or flung,
 * slides out and {@link Callbacks#onDelete(int)} gets its adapter position; a shorter drag slides
 * back. Swiping pauses while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Implementations choose per position which rows may be swiped, and they are told when a swipe
     * starts and ends.
     */
    public interface Callbacks {
        boolean canDismiss(int position);

        void onDelete(int position);

        void onMarkAsRead(int position);

        void onStartSwipe();

        void onEndSwipe();

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private static final long ANIMATION_TIME = 200;

    private final ListView mListView;
    private final Callbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;

    private boolean mPaused;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, Callbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the platform minimum, in pixels per second, so only a fast flick dismisses
        // a row that was not dragged past half its width.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
    }

    /**
     * The list's scroll listener: it forwards onScroll to the callbacks and pauses swiping while
     * the user scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses; during a fling or when the list is idle, a
                // new swipe can start.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mCallbacks.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While paused no tracker is created, so the MOVE and UP events that follow are
                // ignored as well.
                if (mPaused) {
                    return false;
                }
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownPosition = position;
                    // pointToPosition gives an adapter position, but getChildAt takes an index
                    // among visible children: position 12 with 10 first visible is child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null || mPaused) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // With a slop of 16 px, a move of 20 px right and 8 px down starts a swipe because
                // 8 < 10, but 20 right and 12 down does not.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list must not treat this gesture as a click or a scroll.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    mCallbacks.onStartSwipe();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Fades linearly with distance: a quarter of the row width gives alpha 0.75,
                    // and the full width or more gives 0.
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = mSwiping;
                if (mSwiping) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float dx = event.getRawX() - mDownX;
                    float velocityX = mVelocityTracker.getXVelocity();
                    // A 1000 px row is dismissed when dragged past 500 px, or when flung at the
                    // threshold speed in the same direction as the drag; a fast fling back toward
                    // the start keeps it.
                    boolean dismiss = Math.abs(dx) > mDownView.getWidth() / 2
                            || (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX > 0) == (dx > 0));
                    if (dismiss) {
                        animateOut(mDownView, mDownPosition, dx > 0);
                    } else {
                        mDownView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                        mCallbacks.onEndSwipe();
                    }
                }
                reset();
                // UP is consumed only after a swipe, so the list cannot read it as a click, while
                // plain taps still reach the list.
                return wasSwiping;

            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker == null) {
                    return false;
                }
                if (mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                    mCallbacks.onEndSwipe();
                }
                reset();
                return false;
        }
        return false;
    }

    private void animateOut(final View row, final int position, boolean toRight) {
        row.animate().translationX(toRight ? row.getWidth() : -row.getWidth()).alpha(0)
                .setDuration(ANIMATION_TIME).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The animator belongs to the row view, so its listener is cleared first;
                        // otherwise it would fire again on the row's next animation.
                        row.animate().setListener(null);
                        // The row view is reused by the list, so it is put back before the data
                        // changes.
                        row.setTranslationX(0);
                        row.setAlpha(1);
                        // position is the adapter position captured at ACTION_DOWN, and it is
                        // reported before onEndSwipe.
                        mCallbacks.onDelete(position);
                        mCallbacks.onEndSwipe();
                    }
                });
    }

    private void reset() {
        // Reached only past the tracker null checks; recycling returns the tracker to the platform
        // pool, and the null marks the listener idle for the next DOWN.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
