// A small stand-in for the SwipeMenuListView library, written from this app's callers.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of each list row; called once per row view.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
