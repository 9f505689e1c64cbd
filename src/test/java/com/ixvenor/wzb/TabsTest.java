/*
 * Checks that both a tapped tab and a posted tab event show exactly one fragment and switch that
 * tab's icon to its selected drawable.
 */
package com.ixvenor.wzb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvenor.wzb.api.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class TabsTest extends AppTestBase {
    private static final int[] NORMAL = {R.drawable.tab_home, R.drawable.tab_task, R.drawable.tab_center,
            R.drawable.tab_storehouse, R.drawable.tab_my};
    /**
     * The centre tab uses tab_center in both arrays, so its icon looks the same whether or not it
     * is selected.
     */
    private static final int[] SELECTED = {R.drawable.tab_home_sel, R.drawable.tab_task_sel, R.drawable.tab_center,
            R.drawable.tab_storehouse_sel, R.drawable.tab_my_sel};

    private static void assertShowing(HomeActivity home, int position) {
        ViewGroup tabs = home.getNavigationBar().getTabBar();
        for (int i = 0; i < 5; i++) {
            // For position 3, only fragment 3 is not hidden and only icon 3 comes from SELECTED.
            // Child 0 of each tab is its icon.
            assertEquals(i != position, tab(home, i).isHidden());
            ImageView icon = (ImageView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(0);
            assertEquals((i == position ? SELECTED : NORMAL)[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aTappedTabShowsItsFragmentAndATabEventSelectsOne() {
        HomeActivity home = startHome();
        assertShowing(home, 0);
        tapTab(home, 3);
        assertShowing(home, 3);
        EventBus.getDefault().post(MessageEvent.getInstance("tab", 1));
        assertShowing(home, 1);
    }
}
