/*
 * Checks that the first home tab loads page one of Zibo/getlist (limit 20, offset 0) into its
 * grid. Leaving the tab and coming back asks again from offset 0, so returning restarts at the
 * first page instead of going on to the next.
 */
package com.ixvenor.wzb.home;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.HomeActivity;
import com.ixvenor.wzb.R;

import org.json.JSONObject;
import org.junit.Test;

public class TodayFragmentTest extends AppTestBase {

    @Test
    public void eachResumeLoadsTheFirstPageIntoTheGrid() throws Exception {
        replies.put("Zibo/getlist", "{\"list\":[{\"title\":\"新手任务\",\"image\":\"a.png\"},{\"title\":\"签到\",\"image\":\"b.png\"}]}");
        HomeActivity home = startHome();
        JSONObject body = body("Zibo/getlist");
        assertEquals(20, body.getInt("limit"));
        assertEquals(0, body.getInt("offset"));
        GridView grid = tab(home, 0).getView().findViewById(R.id.listview);
        await(() -> grid.getCount() == 2);
        // Row 1 shows the second item's title, so rows keep the reply's order.
        TextView title = grid.getAdapter().getView(1, null, grid).findViewById(R.id.title);
        assertEquals("签到", title.getText().toString());

        // Switching to tab 1 and back resumes tab 0, which sends a new request.
        tapTab(home, 1);
        tapTab(home, 0);
        assertEquals(0, body("Zibo/getlist").getInt("offset"));
    }
}
