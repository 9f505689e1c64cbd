/*
 * Robolectric tests of the home screen. They check the five tabs and their fragments on start,
 * that an ended home and its fragments leave the EventBus so a logout opens one Login, and that
 * the static finishMainActivity finishes the running home.
 */
package com.ixvenor.wzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvenor.wzb.api.MessageEvent;
import com.ixvenor.wzb.home.TodayFragment;
import com.ixvenor.wzb.my.CenterFragment;
import com.ixvenor.wzb.my.MyInfoFragment;
import com.ixvenor.wzb.my.StorehouseFragment;
import com.ixvenor.wzb.my.TaskFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void startsWithFiveTabsAndTheHomeTabShowing() {
        HomeActivity home = startHome();
        ViewGroup tabs = home.getNavigationBar().getTabBar();
        String[] titles = {"首页", "任务", "", "仓库", "我的"};
        assertEquals(5, tabs.getChildCount());
        for (int i = 0; i < 5; i++) {
            // Child 1 of each tab is its title view, and the centre tab has an empty title.
            assertEquals(titles[i], ((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        Class<?>[] types = {TodayFragment.class, TaskFragment.class, CenterFragment.class,
                StorehouseFragment.class, MyInfoFragment.class};
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], fragments.get(i).getClass());
            assertTrue(fragments.get(i).isAdded());
            // Only the first fragment, the home tab, may be visible; the other four are added but
            // hidden.
            assertEquals(i != 0, fragments.get(i).isHidden());
        }
    }

    @Test
    public void anEndedHomeAndItsTabsLeaveTheBusSoALogoutOpensOneLogin() {
        ActivityController<HomeActivity> ended = Robolectric.buildActivity(HomeActivity.class).setup();
        List<Fragment> tabs = ended.get().getSupportFragmentManager().getFragments();
        // Destroying the first home must unregister it and each of its fragments, which the loop
        // below checks one by one.
        ended.pause().stop().destroy();
        for (Fragment tab : tabs) {
            assertFalse(EventBus.getDefault().isRegistered(tab));
        }
        HomeActivity home = startHome();
        EventBus.getDefault().post(MessageEvent.getInstance("logout", 0));
        assertNotNull(started(home, Login.class));
        // started drains the shadow's queue of started activities, so null on the second call
        // shows that the logout started Login just once.
        assertNull(started(home, Login.class));
    }

    @Test
    public void finishMainActivityEndsTheHome() {
        HomeActivity home = startHome();
        HomeActivity.finishMainActivity();
        assertTrue(home.isFinishing());
    }
}
