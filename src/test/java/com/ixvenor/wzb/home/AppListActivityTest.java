/*
 * Drives the game list screen through stubbed Game/getlist replies. It checks the first load, then
 * a pull-up that pages from offset 20, then an empty page that adds nothing, then a non-empty page
 * that appends, and finally a pull-down that restarts at offset 0 and replaces the rows. The pull
 * helper fakes a drag by sending a down event at one height and an up event at another.
 */
package com.ixvenor.wzb.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppListActivityTest extends AppTestBase {

    /**
     * A drag from a larger y to a smaller one (500 to 100) is an upward pull and pages on; 100 to
     * 500 is a downward pull and reloads. Both events use x 10, and the up event is stamped 10 ms
     * after the down.
     */
    private static void pull(View view, float fromY, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    /**
     * Builds a fresh row for the position through the adapter instead of reading a laid-out child,
     * so it works before the list has drawn anything.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.app_name)).getText().toString();
    }

    @Test
    public void theGameListPagesOnPullUpAndReloadsOnPullDown() throws Exception {
        replies.put("Game/getlist", "{\"list\":[{\"image\":\"a.png\",\"name\":\"消消乐\",\"content\":\"三消\"},"
                + "{\"image\":\"b.png\",\"name\":\"跑酷\",\"content\":\"向前\"}]}");
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        assertEquals("游戏列表", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        JSONObject first = body("Game/getlist");
        assertEquals("newer", first.getString("stype"));
        assertEquals(20, first.getInt("limit"));
        assertEquals(0, first.getInt("offset"));
        ListView list = activity.findViewById(R.id.listview);
        await(() -> list.getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("三消", ((TextView) row.findViewById(R.id.content)).getText().toString());

        // The next page is an empty object: the activity's offset falls back to 0 and the two rows
        // already shown stay as they were.
        replies.put("Game/getlist", "{}");
        View pullLayout = activity.findViewById(R.id.custom_view);
        pull(pullLayout, 500, 100);
        assertEquals(20, body("Game/getlist").getInt("offset"));
        await(() -> activity.offset == 0);
        assertEquals(2, list.getCount());

        // A one-item page lands at position 2, after the first two rows. The request still carries
        // offset 20 because the empty page reset the offset to 0, and 0 + 20 = 20.
        replies.put("Game/getlist", "{\"list\":[{\"image\":\"c.png\",\"name\":\"赛车\",\"content\":\"飞驰\"}]}");
        pull(pullLayout, 500, 100);
        assertEquals(20, body("Game/getlist").getInt("offset"));
        await(() -> list.getCount() == 3);
        assertEquals("赛车", name(list, 2));

        // Pulling down asks again from offset 0, and the single returned row replaces all three.
        pull(pullLayout, 100, 500);
        assertEquals(0, body("Game/getlist").getInt("offset"));
        await(() -> list.getCount() == 1);
        assertEquals("赛车", name(list, 0));

        // The header's left button closes the screen.
        activity.findViewById(R.id.header_left_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
