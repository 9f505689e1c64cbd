/*
 * Checks the weekly ranking screen for a signed-in user. One Week_myinfo reply fills the app grid,
 * the ranked member list, the user's own total and place, and the rules text. A reply that is not
 * JSON ends in a network toast and leaves the fields empty. The go_game_next button must scroll
 * the page back to the top.
 */
package com.ixvenor.wzb.home;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppWeekActivityTest extends AppTestBase {

    /**
     * Reads a TextView's text by id under any view, here either a list row or the window's decor
     * view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theWeeklyRankingFillsItsGridListAndTotals() throws Exception {
        signIn("K1", "U7");
        replies.put("Week_myinfo", "{\"list\":[{\"image\":\"a.png\",\"name\":\"消消乐\"}],"
                + "\"list_mem\":[{\"avator\":\"\",\"nickname\":\"小明\",\"money\":\"120\",\"prize\":\"50元\"},"
                + "{\"avator\":\"\",\"nickname\":\"小红\",\"money\":\"90\",\"prize\":\"20元\"}],"
                + "\"money_my\":\"8\",\"my_ph\":\"第3名\",\"rule\":\"每周一结算\"}");
        AppWeekActivity activity = Robolectric.buildActivity(AppWeekActivity.class).setup().get();
        assertEquals("周榜", text(activity.getWindow().getDecorView(), R.id.header_title));
        // The screen sends Week_myinfo by itself during setup; the test takes that request before
        // it waits on the rows.
        take("Week_myinfo");
        ListView ranks = activity.findViewById(R.id.listview);
        await(() -> ranks.getCount() == 2);
        // The rank number comes from the row position, not from the reply: position 1 shows 2,
        // since the members carry no rank field.
        View second = ranks.getAdapter().getView(1, null, ranks);
        assertEquals("2", text(second, R.id.sort));
        assertEquals("小红", text(second, R.id.nickname));
        assertEquals("90", text(second, R.id.moeny));
        assertEquals("20元", text(second, R.id.prize));
        GridView apps = activity.findViewById(R.id.app_list);
        assertEquals("消消乐", text(apps.getAdapter().getView(0, null, apps), R.id.app_name));
        // money_my gets 元 appended, so the reply's 8 shows as 8元; my_ph and rule are shown exactly
        // as sent.
        assertEquals("8元", text(activity.getWindow().getDecorView(), R.id.money_my));
        assertEquals("第3名", text(activity.getWindow().getDecorView(), R.id.my_ph));
        assertEquals("每周一结算", text(activity.getWindow().getDecorView(), R.id.rule));

        ScrollView scroll = activity.findViewById(R.id.main_scroll);
        // The page is scrolled down first so that the button's jump back to 0 can be seen.
        scroll.scrollTo(0, 300);
        activity.findViewById(R.id.go_game_next).performClick();
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void aFailedLoadIsToldAndFillsNothing() {
        signIn("K1", "U7");
        replies.put("Week_myinfo", "not json");
        AppWeekActivity activity = Robolectric.buildActivity(AppWeekActivity.class).setup().get();
        // A reply that cannot be parsed as JSON is reported with the 网络不可用 toast.
        await(() -> toast().equals("网络不可用"));
        // money_my stays empty, so no 元 is added when nothing was loaded.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.money_my));
    }
}
