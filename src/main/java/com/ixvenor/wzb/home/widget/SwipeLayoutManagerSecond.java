package com.ixvenor.wzb.home.widget;

import android.view.View;

/**
 * Keeps the one swiped-open list row, so that scrolling can close it.
 */
public class SwipeLayoutManagerSecond {
    private static final SwipeLayoutManagerSecond INSTANCE = new SwipeLayoutManagerSecond();
    private View currentLayout;

    public static SwipeLayoutManagerSecond getInstance() {
        return INSTANCE;
    }

    public void closeCurrentLayout() {
        if (currentLayout != null) {
            currentLayout.scrollTo(0, 0);
            currentLayout = null;
        }
    }
}
