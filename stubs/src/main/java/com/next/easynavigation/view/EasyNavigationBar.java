/*
 * Replacement for EasyNavigationBar (not served by a registry): a bottom tab bar that holds the
 * fragments in a container of its own. Only the builder calls that the app makes.
 */
package com.next.easynavigation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.next.easynavigation.constant.Anim;

import java.util.ArrayList;
import java.util.List;

public class EasyNavigationBar extends LinearLayout {

    public interface OnTabClickListener {
        /** Returns true when the tap is handled and the tab must not switch. */
        boolean onTabClickEvent(View view, int position);
    }

    private String[] titles = new String[0];
    private int[] normalIcons = new int[0];
    private int[] selectIcons = new int[0];
    private List<Fragment> fragments = new ArrayList<>();
    private FragmentManager fragmentManager;
    private int iconSize = 50;
    private OnTabClickListener onTabClickListener;
    private final FrameLayout container;
    private final LinearLayout tabBar;
    private final List<ImageView> icons = new ArrayList<>();

    public EasyNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = new LinearLayout(context);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EasyNavigationBar titleItems(String[] titles) {
        this.titles = titles;
        return this;
    }

    public EasyNavigationBar normalIconItems(int[] icons) {
        this.normalIcons = icons;
        return this;
    }

    public EasyNavigationBar selectIconItems(int[] icons) {
        this.selectIcons = icons;
        return this;
    }

    public EasyNavigationBar fragmentList(List<Fragment> fragments) {
        this.fragments = fragments;
        return this;
    }

    public EasyNavigationBar fragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public EasyNavigationBar addLayoutRule(int rule) {
        return this;
    }

    public EasyNavigationBar addLayoutBottom(int bottom) {
        return this;
    }

    public EasyNavigationBar addAsFragment(boolean asFragment) {
        return this;
    }

    public EasyNavigationBar addIconSize(int size) {
        this.iconSize = size;
        return this;
    }

    public EasyNavigationBar onTabClickListener(OnTabClickListener listener) {
        this.onTabClickListener = listener;
        return this;
    }

    /**
     * Ignored here. In the EasyNavigationBar library, the mode can pick a layout with a raised
     * middle add button, while this class always lays out plain tabs of equal width.
     */
    public EasyNavigationBar mode(int mode) {
        return this;
    }

    /**
     * Ignored here. The EasyNavigationBar library plays this animation on a tab's icon when the
     * tab is selected, while this class only swaps the icon images.
     */
    public EasyNavigationBar anim(Anim anim) {
        return this;
    }

    /** Adds the tabs and every fragment to the bar's container, showing the first and hiding the rest. */
    public EasyNavigationBar build() {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSize / 2f,
                getResources().getDisplayMetrics());
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(normalIcons[i]);
            tab.addView(icon, new LayoutParams(size, size));
            TextView text = new TextView(getContext());
            text.setText(titles[i]);
            tab.addView(text);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTabClickListener == null || !onTabClickListener.onTabClickEvent(v, position)) {
                        selectTab(position);
                    }
                }
            });
            tabBar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            icons.add(icon);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            transaction.add(container.getId(), fragments.get(i));
            if (i > 0) {
                transaction.hide(fragments.get(i));
            }
        }
        transaction.commitNow();
        setIcons(0);
        return this;
    }

    /** Shows the fragment at position, hides the others and swaps the normal and selected icons. */
    public void selectTab(int position) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                transaction.show(fragments.get(i));
            } else {
                transaction.hide(fragments.get(i));
            }
        }
        transaction.commitNow();
        setIcons(position);
    }

    private void setIcons(int position) {
        for (int i = 0; i < icons.size(); i++) {
            icons.get(i).setImageResource(i == position ? selectIcons[i] : normalIcons[i]);
        }
    }

    /** The tab views, in order, each an icon above its title. */
    public LinearLayout getTabBar() {
        return tabBar;
    }
}
