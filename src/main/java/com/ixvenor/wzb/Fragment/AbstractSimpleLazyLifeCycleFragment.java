package com.ixvenor.wzb.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the tab fragments. The layout is inflated into mainView and initView runs once, even for
 * a hidden fragment. onFragmentResume runs when the fragment is resumed and showing (also when it
 * is shown again), onFragmentPause when it is hidden or paused.
 */
public abstract class AbstractSimpleLazyLifeCycleFragment extends Fragment {
    protected View mainView;

    protected abstract int getLayoutRes();

    protected abstract void initView(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mainView == null) {
            mainView = inflater.inflate(getLayoutRes(), container, false);
            initView(mainView);
        } else if (mainView.getParent() != null) {
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onFragmentResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            onFragmentPause();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onFragmentPause();
        } else if (isResumed()) {
            onFragmentResume();
        }
    }

    protected void onFragmentResume() {
    }

    protected void onFragmentPause() {
    }

    //获取状态栏高度
    public int getStatusBarHeight() {
        return BaseActivity.statusBarHeight(getResources());
    }

    protected void fullScreen(Activity activity) {
        BaseActivity.fullScreen(activity);
    }
}
