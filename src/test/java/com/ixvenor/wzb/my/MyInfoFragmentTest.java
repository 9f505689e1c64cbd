/*
 * Tests the fifth home tab, the user page. A User/getinfo reply fills the nickname, the id, a
 * count grid and four menu grids. Taps on grid items open a mini program page, the share screen,
 * the browser or a toast, depending on the item's path and href. A need_login of yes sends the
 * user to Login. The shared fields home and view are set by openMyTab, which must run before tap.
 */
package com.ixvenor.wzb.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.HomeActivity;
import com.ixvenor.wzb.Login;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.home.ShareGo;

import org.junit.Test;

import io.dcloud.feature.sdk.DCUniMPSDK;

public class MyInfoFragmentTest extends AppTestBase {
    /**
     * Set by openMyTab and read by tap and the assertions that follow.
     */
    private HomeActivity home;
    private View view;

    /**
     * Signs in and queues a reply in which list0 to list04 each hold two items. It then opens tab
     * 4 and waits until list04 shows both, which also means the reply has been applied.
     */
    private void openMyTab(String needLogin) throws Exception {
        signIn("K1", "U7");
        replies.put("User/getinfo", "{\"need_login\":\"" + needLogin + "\",\"nickname\":\"Ann\",\"mobile\":\"138\",\"userid\":\"U7\","
                + "\"list0\":[{\"name\":\"金币\",\"num\":\"5\",\"path\":\"pages/my/coin\"},{\"name\":\"收益\",\"num\":\"1\",\"path\":\"\"}],"
                + "\"list01\":[{\"name\":\"分享\",\"icon\":\"\",\"path\":\"share\",\"href\":\"\"},{\"name\":\"排线\",\"icon\":\"\",\"path\":\"share2\",\"href\":\"\"}],"
                + "\"list02\":[{\"name\":\"帮助\",\"icon\":\"\",\"path\":\"\",\"href\":\"https://help.example/\"},"
                + "{\"name\":\"订单\",\"icon\":\"\",\"path\":\"pages/order?t=1\",\"href\":\"\"}],"
                + "\"list03\":[{\"name\":\"商家中心\",\"icon\":\"\",\"path\":\"\",\"href\":\"\"},{\"name\":\"结算中心\",\"icon\":\"\",\"path\":\"\",\"href\":\"\"}],"
                + "\"list04\":[{\"name\":\"客服\",\"icon\":\"\",\"path\":\"\",\"href\":\"\"},{\"name\":\"地址\",\"icon\":\"\",\"path\":\"pages/addr\",\"href\":\"\"}]}");
        home = startHome();
        tapTab(home, 4);
        view = tab(home, 4).getView();
        // The tab's request must carry chk 0.
        assertEquals(0, body("User/getinfo").getInt("chk"));
        await(() -> ((GridView) view.findViewById(R.id.list04)).getCount() == 2);
    }

    @Test
    public void aReplyAfterTheTabIsGoneIsDropped() throws Exception {
        signIn("K1", "U7");
        replies.put("User/getinfo", "{\"need_login\":\"no\",\"nickname\":\"Ann\",\"mobile\":\"138\",\"userid\":\"U7\"}");
        home = startHome();
        ((ViewGroup) home.getNavigationBar().getTabBar()).getChildAt(4).performClick();
        // The fragment is removed while its getinfo request is still unanswered.
        home.getSupportFragmentManager().beginTransaction().remove(tab(home, 4)).commitNow();
        take("User/getinfo");
        // Gives the reply time to arrive, then runs whatever it posted to the main thread; the
        // test passes if that throws nothing with the tab gone.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fakes an item click by position with a null view, so the handlers have to go by position
     * alone.
     */
    private void tap(int grid, int position) {
        ((GridView) view.findViewById(grid)).performItemClick(null, position, position);
    }

    /**
     * Path of the mini program that DCUniMPSDK currently has open, used to see which page a tap
     * launched.
     */
    private static String opened() {
        return DCUniMPSDK.getInstance().current().configuration.path;
    }

    @Test
    public void theReplyFillsTheUserAndTheFiveGrids() throws Exception {
        openMyTab("no");
        assertEquals("Ann", ((TextView) view.findViewById(R.id.user_nickname)).getText().toString());
        assertEquals("U7", ((TextView) view.findViewById(R.id.user_id)).getText().toString());
        GridView counts = view.findViewById(R.id.list0);
        assertEquals("5", ((TextView) counts.getAdapter().getView(0, null, counts).findViewById(R.id.num)).getText().toString());
        for (int grid : new int[]{R.id.list01, R.id.list02, R.id.list03, R.id.list04}) {
            assertEquals(2, ((GridView) view.findViewById(grid)).getCount());
        }
        GridView menu = view.findViewById(R.id.list01);
        assertEquals("排线", ((TextView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappedItemsOpenTheirPages() throws Exception {
        openMyTab("no");
        tap(R.id.list0, 0);
        // The signed-in key is appended as ?skey=K1 when the path has no query.
        assertEquals("pages/my/coin?skey=K1", opened());
        tap(R.id.list0, 1);
        // 收益 has an empty path and the open page stays the same, so that tap opens nothing new.
        assertEquals("pages/my/coin?skey=K1", opened());
        tap(R.id.list01, 0);
        // Path share opens ShareGo with no type extra, while path share2 is passed on as the type
        // extra.
        assertEquals(null, started(home, ShareGo.class).getStringExtra("type"));
        tap(R.id.list01, 1);
        assertEquals("share2", started(home, ShareGo.class).getStringExtra("type"));
        // An item with an empty path but an href goes to the system browser as ACTION_VIEW.
        tap(R.id.list02, 0);
        Intent browse = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://help.example/", browse.getDataString());
        tap(R.id.list02, 1);
        // A path that already has a query gets &skey=K1 instead of ?skey=K1.
        assertEquals("pages/order?t=1&skey=K1", opened());
        tap(R.id.list04, 1);
        assertEquals("pages/addr?skey=K1", opened());
        // The settings and trade buttons open fixed paths with the same skey suffix.
        view.findViewById(R.id.app_setting).performClick();
        assertEquals("pages/Setting/Setting?skey=K1", opened());
        view.findViewById(R.id.go_trade).performClick();
        assertEquals("pages/trade/index?skey=K1", opened());
    }

    @Test
    public void itemsWithNoPageToastWhyAndAnExpiredSessionOpensLogin() throws Exception {
        openMyTab("yes");
        // need_login yes starts Login as soon as the reply is applied.
        assertNotNull(started(home, Login.class));
        // list03 item 1 and list04 item 0 both have an empty path and href, yet they give
        // different toasts, so the message depends on which grid and item was tapped.
        tap(R.id.list03, 1);
        assertEquals("您还不是商家", toast());
        tap(R.id.list04, 0);
        assertEquals("暂未开放", toast());
    }
}
