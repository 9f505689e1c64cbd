/*
 * Replacement for XRefreshView (not served by a registry): a pull layout. A pull down while its
 * child is at the top calls onRefresh(true); a pull up at the bottom, with pull-load enabled, calls
 * onLoadMore(false). stopRefresh / stopLoadMore end them. The other setters are kept.
 */
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class XRefreshView extends FrameLayout {

    public interface XRefreshViewListener {
        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);
    }

    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh(boolean isPullDown) {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }
    }

    private static final float MIN_PULL_DP = 48;
    private XRefreshViewListener listener;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    private float downY;

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setPinnedTime(int time) {
    }

    /**
     * Ignored here. In the XRefreshView library, auto load-more starts loading once the content
     * reaches the bottom, whereas this class loads only after an upward pull released past 48 dp.
     */
    public void setAutoLoadMore(boolean auto) {
    }

    public void setMoveForHorizontal(boolean move) {
    }

    public void setScrollBackDuration(int duration) {
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loading = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            float pulled = event.getY() - downY;
            float min = MIN_PULL_DP * getResources().getDisplayMetrics().density;
            View child = getChildCount() > 0 ? getChildAt(0) : null;
            if (pulled > min && !refreshing && !loading && (child == null || !child.canScrollVertically(-1))) {
                refreshing = true;
                listener.onRefresh(true);
            } else if (-pulled > min && pullLoadEnable && !refreshing && !loading
                    && (child == null || !child.canScrollVertically(1))) {
                loading = true;
                listener.onLoadMore(false);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
