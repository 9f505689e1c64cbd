/*
 * Starts the home screen under Robolectric and prints what it shows: the tab titles, whether each
 * tab fragment is showing or hidden, and the titles in the home grid. It asserts nothing, and
 * unlike the tests it sets up no mock server.
 */
package com.ixvenor.wzb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start (see README): launches HomeActivity under Robolectric, the host here, and prints what
 * the screen shows. Not a test: run it with -Dtest=StartApp. The only host setting is media info
 * for bg1.mp3, which Robolectric's MediaPlayer needs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Every data source reports a length of 5000 ms, so any sound the home loads can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup tabs = home.getNavigationBar().getTabBar();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.append('[').append(((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1)).getText()).append("] ");
        }
        System.out.println("tabs: " + titles);
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            System.out.println(fragment.getClass().getSimpleName() + (fragment.isHidden() ? ": hidden" : ": showing"));
        }
        GridView grid = home.findViewById(R.id.listview);
        long end = System.currentTimeMillis() + 5000;
        // The grid fills only after its data arrives, so the main looper runs in 20 ms steps for
        // up to five seconds. If the grid stays empty, nothing is printed for it.
        while (grid.getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < grid.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each item, and the row's
            // title view is then read.
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.title);
            System.out.println("home grid: " + title.getText());
        }
    }
}
