// A small stand-in for the SwipeMenuListView library, written from this app's callers.
package com.baoyz.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The row of menu buttons behind a list row. Each button's id is its index in the menu.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    private final SwipeMenu menu;
    private final SwipeMenuListView listView;
    private SwipeMenuLayout layout;
    private int position;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(menu.getContext());
        this.menu = menu;
        this.listView = listView;
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            // Each button here is a single TextView that shows only the item's title, so an item's
            // icon is never drawn in this stub, unlike the library, which also adds an icon view
            // when one is set.
            TextView button = new TextView(getContext());
            button.setId(i);
            button.setBackground(item.getBackground());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextSize(item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setOnClickListener(this);
            addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Only a click on an open row counts; the row closes when the listener returns false.
     */
    @Override
    public void onClick(View v) {
        SwipeMenuListView.OnMenuItemClickListener listener = listView.onMenuItemClickListener;
        if (layout.isOpen() && listener != null
                && !listener.onMenuItemClick(position, menu, v.getId())) {
            layout.smoothCloseMenu();
        }
    }

    public void setLayout(SwipeMenuLayout layout) {
        this.layout = layout;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
