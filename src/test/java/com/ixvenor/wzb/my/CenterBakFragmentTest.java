/*
 * Adds CenterBakFragment over the home screen and checks three things. Showing it loads JJ/getlist
 * into its prize grid and counters. The lottery button posts JJ/duihuan and reloads the list only
 * when the reply says success yes. Removing the fragment unregisters it from the EventBus.
 */
package com.ixvenor.wzb.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.HomeActivity;
import com.ixvenor.wzb.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class CenterBakFragmentTest extends AppTestBase {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void itLoadsOnShowingAndTheLotteryReloadsOnlyOnSuccess() throws Exception {
        replies.put("JJ/getlist", "{\"list\":[{\"num\":4,\"image\":\"i.png\"},{\"num\":1,\"image\":\"j.png\"}],"
                + "\"num_gmd\":\"300\",\"num_jj\":\"1\",\"num_sx\":\"3\",\"num_ad\":\"2\"}");
        HomeActivity home = startHome();
        CenterBakFragment center = CenterBakFragment.newInstance(3);
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, center).commitNow();
        View view = center.getView();
        take("JJ/getlist");
        GridView grid = view.findViewById(R.id.listview);
        await(() -> grid.getCount() == 2);
        // Grid counts are shown with an x in front: num 4 becomes x4.
        assertEquals("x4", text(grid.getAdapter().getView(0, null, grid), R.id.num));
        assertEquals("300", text(view, R.id.num_gmd));
        assertEquals("1", text(view, R.id.num_jj));
        // num_sx and num_ad are shown over fixed totals: 3 becomes 3/12 and 2 becomes 2/6.
        assertEquals("3/12", text(view, R.id.tv_task_progress));
        assertEquals("2/6", text(view, R.id.tv_task_progress2));

        // A reply with success no only toasts its str; no JJ/getlist follows it, as the final
        // count of 2 confirms.
        replies.put("JJ/duihuan", "{\"success\":\"no\",\"str\":\"道具不足\"}");
        view.findViewById(R.id.go_lottery).performClick();
        take("JJ/duihuan");
        await(() -> toast().equals("道具不足"));
        replies.put("JJ/duihuan", "{\"success\":\"yes\",\"str\":\"兑换成功\"}");
        view.findViewById(R.id.go_lottery).performClick();
        take("JJ/duihuan");
        // On success the reload is the second getlist request, two in all counting the first load.
        take("JJ/getlist");
        assertEquals("兑换成功", toast());
        assertEquals(2, count("JJ/getlist"));

        home.getSupportFragmentManager().beginTransaction().remove(center).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(center));
    }
}
