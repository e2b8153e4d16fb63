/*
 * Places a list row's content view and its menu view side by side and slides them horizontally to
 * reveal the menu on the side set by setSwipeDirection. onSwipe feeds each touch to a gesture
 * detector that flags flings, drags the row on move, and animates it open or closed on release.
 * Two scrollers drive the animations, and computeScroll polls them every frame. It passes each
 * value to layoutByOffset, the only place that clamps the offset and positions both children.
 * setSwipeDirection must be called before swiping.
 */
package com.baoyz.swipemenulistview;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * A list row holding a content view and a SwipeMenuView; shifting the content sideways reveals the
 * menu. Touch input comes through onSwipe(MotionEvent).
 */
public class SwipeMenuLayout extends FrameLayout {

    private static final int STATE_CLOSE = 0;
    private static final int STATE_OPEN = 1;

    /**
     * Compared against Math.signum of an offset, so it must be 1 or -1 for the row to move. It
     * stays 0, which pins every offset to zero, until setSwipeDirection runs.
     */
    private int swipeDirection;

    private View contentView;
    private SwipeMenuView menuView;
    private int downX;
    /**
     * The state is set when an animation starts, not when it ends, and it selects which scroller
     * computeScroll reads.
     */
    private int state = STATE_CLOSE;
    private GestureDetectorCompat gestureDetector;
    private GestureDetector.OnGestureListener gestureListener;
    private boolean isFling;
    /**
     * These initializers run after the super constructor, so getContext() is available for the dp
     * conversion. The fling threshold is negative, so only flings faster than 500dp per second
     * toward the left count.
     */
    private int minSwipeDistance = dp2px( 15);
    private int minFlingVelocity = -dp2px( 500);
    private Interpolator openInterpolator;
    private ScrollerCompat openScroller;
    private Interpolator closeInterpolator;
    private ScrollerCompat closeScroller;
    private int closeStartOffset;
    private int position;

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView,
            Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        this.closeInterpolator = closeInterpolator;
        this.openInterpolator = openInterpolator;
        this.contentView = contentView;
        this.menuView = menuView;
        this.menuView.setLayout(this);
        init();

    }

    private void layoutByOffset(int offset) {

        // Clamps the offset to the range from 0 to the menu width on the swipe side: with a 200 px
        // menu and direction 1, 250 becomes 200 and -30 becomes 0.
        if (Math.signum(offset) != swipeDirection) {
            offset = 0;
        } else if (Math.abs(offset) > menuView.getWidth()) {
            offset = menuView.getWidth() * swipeDirection;
        }

        contentView
               .layout(-offset, contentView.getTop(), contentView.getWidth() - offset,
                       getMeasuredHeight());

        // The menu sits flush against the content's right edge for DIRECTION_LEFT and against its
        // left edge otherwise, so both views move together.
        if (swipeDirection == SwipeMenuListView.DIRECTION_LEFT) {
            menuView.layout(contentView.getWidth() - offset, menuView.getTop(),
                       contentView.getWidth() + menuView.getWidth() - offset,
                       menuView.getBottom());
        } else {
            menuView.layout(-menuView.getWidth() - offset, menuView.getTop(),
                       -offset,
                       menuView.getBottom());
        }
    }

    private int dp2px(int dp) {
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                        getContext().getResources().getDisplayMetrics());
    }

    private void init() {
        setLayoutParams(
                new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                isFling = false;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                // Both the 15dp distance and the velocity threshold must be met. velocityX is in
                // pixels per second and is compared against the converted 500dp.
                if (Math.abs(e1.getX() - e2.getX()) > minSwipeDistance &&
                        velocityX < minFlingVelocity) {
                    isFling = true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
        if (closeInterpolator != null) {
            this.closeScroller = ScrollerCompat.create(getContext(), closeInterpolator);
        } else {
            this.closeScroller = ScrollerCompat.create(getContext());
        }
        if (openInterpolator != null) {
            this.openScroller = ScrollerCompat.create(getContext(), openInterpolator);
        } else {
            this.openScroller = ScrollerCompat.create(getContext());
        }
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(contentParams);
        // The content keeps an existing positive id and otherwise gets id 1, while the menu always
        // gets id 2.
        if (contentView.getId() < 1) {
            contentView.setId(1);
        }

        menuView.setId(2);
        menuView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(contentView);
        addView(menuView);
    }

    public boolean isOpen() {
        return state == STATE_OPEN;
    }

    public boolean onSwipe(MotionEvent ev) {
        // The detector sees the event first, so a fling recognised on ACTION_UP has already set
        // isFling by the time the switch below reads it.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                isFling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left of where it went down. While the menu is
                // open, the menu width is added in the swipe direction so the drag continues from
                // the open position: a 200 px menu, direction 1 and a 50 px drag to the right give
                // -50 + 200 = 150.
                int offset = (int) (downX - ev.getX());
                if (state == STATE_OPEN) {
                    offset += menuView.getWidth() * swipeDirection;
                }
                layoutByOffset(offset);
                break;
            case MotionEvent.ACTION_UP:
                // open only after a fling or a drag past half the menu width in the swipe direction
                if (isFling || Math.abs(downX - ev.getX()) > (menuView.getWidth() / 2)) {
                        // The sign of the whole drag decides between opening and closing, so a
                        // fling or long drag against the swipe direction closes the row.
                        if (Math.signum(downX - ev.getX()) == swipeDirection) {
                            smoothOpenMenu();
                        } else {
                            smoothCloseMenu();
                            return false;
                        }

                } else {
                    smoothCloseMenu();
                    return false;
                }
                break;
        }
        return true;
    }

    public void smoothCloseMenu() {
        state = STATE_CLOSE;
        // Captures how far the row is currently shifted. The scroller then counts from 0 up to the
        // menu width over 350 ms, and computeScroll subtracts that count, so the offset shrinks to
        // zero and anything past zero is clamped: starting at 120 with currX 150 gives -30, which
        // becomes 0.
        closeStartOffset = swipeDirection == SwipeMenuListView.DIRECTION_LEFT ? -contentView.getLeft() : menuView.getRight();
        closeScroller.startScroll(0, 0, menuView.getWidth(), 0, 350);
        postInvalidate();
    }

    public void smoothOpenMenu() {
        state = STATE_OPEN;
        if (swipeDirection == SwipeMenuListView.DIRECTION_LEFT) {
            // Starts from the current shift and scrolls one full menu width further.
            // layoutByOffset clamps the overshoot, so the menu stops fully shown.
            openScroller.startScroll(-contentView.getLeft(), 0, menuView.getWidth(), 0, 350);
        } else {
            openScroller.startScroll(contentView.getLeft(), 0, menuView.getWidth(), 0, 350);
        }
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (state == STATE_OPEN) {
            // computeScrollOffset advances the animation and returns false once it has finished.
            // Each postInvalidate schedules another draw, and with it another computeScroll, while
            // the animation runs.
            if (openScroller.computeScrollOffset()) {
                layoutByOffset(openScroller.getCurrX() * swipeDirection);
                postInvalidate();
            }
        } else {
            if (closeScroller.computeScrollOffset()) {
                layoutByOffset((closeStartOffset - closeScroller.getCurrX()) * swipeDirection);
                postInvalidate();
            }
        }
    }

    public void closeMenu() {
        // Snaps the row shut without animation, cancelling any running close animation first; a
        // row that is already closed is left as it is.
        if (closeScroller.computeScrollOffset()) {
            closeScroller.abortAnimation();
        }
        if (state == STATE_OPEN) {
            state = STATE_CLOSE;
            layoutByOffset(0);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenuView getMenuView() {
        return menuView;
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every layout pass restores the closed arrangement, whatever the state: the content at x
        // 0 and the menu just off-screen on the swipe side.
        contentView.layout(0,
                0,
                getMeasuredWidth(),
                contentView.getMeasuredHeight());
        if (swipeDirection == SwipeMenuListView.DIRECTION_LEFT) {
            menuView.layout(getMeasuredWidth(),
                    0,
                    getMeasuredWidth() + menuView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        } else {
            menuView.layout(-menuView.getMeasuredWidth(),
                    0,
                    0,
                    contentView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The menu is measured with an unspecified width so it takes its natural width, and with
        // exactly this row's measured height.
        menuView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void setMenuHeight(int menuHeight) {
        Log.i("SwipeMenuLayout", "pos = "+position + ", height = " + menuHeight);
        LayoutParams params = (LayoutParams) menuView.getLayoutParams();
        // The params are reassigned only when the height changes, which triggers a new layout of
        // the menu.
        if (params.height != menuHeight) {
            params.height = menuHeight;
            menuView.setLayoutParams(menuView.getLayoutParams());
        }
    }

    public void setPosition(int position) {
        this.position = position;
        menuView.setPosition(position);
    }

    public void setSwipeDirection( int swipeDirection ) {
        this.swipeDirection  = swipeDirection;
    }
}
