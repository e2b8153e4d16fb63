// A small stand-in for the SwipeMenuListView library, written from this app's callers.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide sideways to show a menu of buttons. A horizontal drag goes to the
 * touched row; everything else is the list's own scrolling and item clicks.
 */
public class SwipeMenuListView extends ListView {

    /** The finger moves left and the menu shows on the right. */
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        /** index is the button's place in the menu; return false to close the row. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    OnMenuItemClickListener onMenuItemClickListener;
    private SwipeMenuCreator menuCreator;
    private int swipeDirection = DIRECTION_LEFT;
    private final int touchSlop;
    private SwipeMenuLayout touchedLayout;
    private float downX;
    private float downY;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    /**
     * Applies to rows made after the call, so it may come after setAdapter.
     */
    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    /**
     * Each row the adapter makes is wrapped in a new SwipeMenuLayout with a menu from the creator.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(new ListAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every call builds a new menu and row and gives the inner adapter a null
                // convertView, so this stub recycles no rows. The library's adapter reuses a
                // passed SwipeMenuLayout, closing its menu and handing the inner adapter the old
                // content view.
                SwipeMenu menu = new SwipeMenu(getContext());
                // This stub calls the creator without a null check, so a list with no creator set
                // throws here; the library skips the call when no creator is set.
                menuCreator.create(menu);
                SwipeMenuLayout layout = new SwipeMenuLayout(adapter.getView(position, null, parent),
                        new SwipeMenuView(menu, SwipeMenuListView.this), null, null);
                layout.setPosition(position);
                layout.setSwipeDirection(swipeDirection);
                return layout;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return adapter.areAllItemsEnabled();
            }

            @Override
            public boolean isEnabled(int position) {
                return adapter.isEnabled(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public boolean hasStableIds() {
                return adapter.hasStableIds();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public boolean isEmpty() {
                return adapter.isEmpty();
            }
        });
    }

    /**
     * Touching a row closes the row opened before. Once the finger has moved more than the touch
     * slop, and more sideways than up or down, the gesture belongs to the touched row: the list
     * gets a cancel, so it neither clicks, long-presses nor scrolls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                View row = getChildAt(pointToPosition((int) ev.getX(), (int) ev.getY())
                        - getFirstVisiblePosition());
                if (touchedLayout != null && touchedLayout != row && touchedLayout.isOpen()) {
                    touchedLayout.smoothCloseMenu();
                }
                touchedLayout = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                if (touchedLayout != null) {
                    touchedLayout.onSwipe(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (!swiping && touchedLayout != null && dx > touchSlop
                        && dx > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    touchedLayout.onSwipe(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping) {
                    swiping = false;
                    touchedLayout.onSwipe(ev);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
