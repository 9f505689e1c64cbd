/*
 * Tests the fourth home tab, the storehouse. Its JJ/getstore request carries the index of the
 * selected tab header, and each row shows a reply item under fixed labels. The redeem button asks
 * for confirmation before it posts JJ/redeem and reloads. TABS and LINES are parallel arrays, so
 * entry i of each belongs to the same header.
 */
package com.ixvenor.wzb.my;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.HomeActivity;
import com.ixvenor.wzb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StorehouseFragmentTest extends AppTestBase {
    /**
     * Header ids in the order of the tab index sent with JJ/getstore; index 0 is tab_all.
     */
    private static final int[] TABS = {R.id.tab_all, R.id.tab_08, R.id.tab_1, R.id.tab_15, R.id.tab_2, R.id.tab_3};
    /**
     * Indicator containers matching TABS by index; the first child of each is the bar shown under
     * the selected header.
     */
    private static final int[] LINES = {R.id.line_0, R.id.line_1, R.id.line_2, R.id.line_3, R.id.line_4, R.id.line_5};

    @Test
    public void eachTabHeaderLoadsItsIndexAndShowsOnlyItsIndicator() throws Exception {
        replies.put("JJ/getstore", "{\"list\":[{\"income\":\"1.5\",\"num_day\":30,\"num_gmd\":168,\"status_name\":\"释放中\"}]}");
        HomeActivity home = startHome();
        tapTab(home, 3);
        View view = tab(home, 3).getView();
        assertEquals(0, body("JJ/getstore").getInt("tab"));
        GridView grid = view.findViewById(R.id.listview);
        await(() -> grid.getCount() == 1);
        View row = grid.getAdapter().getView(0, null, grid);
        // Each value gets a fixed label: income 1.5 shows as 抽中：1.5 and num_day 30 shows as
        // 释放：30天.
        assertEquals("抽中：1.5", ((TextView) row.findViewById(R.id.tv_probability)).getText().toString());
        assertEquals("释放：30天", ((TextView) row.findViewById(R.id.tv_release_time)).getText().toString());
        assertEquals("收益：168", ((TextView) row.findViewById(R.id.tv_profit)).getText().toString());
        assertEquals("状态：释放中", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());

        int orange = home.getResources().getColor(R.color.orange);
        // Visits every other header and ends back on 0, checking after each click that only the
        // selected header is orange and only its indicator is visible.
        for (int selected : new int[]{1, 2, 3, 4, 5, 0}) {
            view.findViewById(TABS[selected]).performClick();
            assertEquals(selected, body("JJ/getstore").getInt("tab"));
            for (int i = 0; i < 6; i++) {
                assertEquals(i == selected, ((TextView) view.findViewById(TABS[i])).getCurrentTextColor() == orange);
                int indicator = ((ViewGroup) view.findViewById(LINES[i])).getChildAt(0).getVisibility();
                // Indicators that are not selected are INVISIBLE rather than GONE.
                assertEquals(i == selected ? View.VISIBLE : View.INVISIBLE, indicator);
            }
        }
        // tab_all is already selected after the loop, and the count stays at 7 (the first load
        // plus six clicks), so clicking the current header sends no new request.
        view.findViewById(R.id.tab_all).performClick();
        assertEquals(7, count("JJ/getstore"));
    }

    @Test
    public void redeemAsksFirstThenReloads() throws Exception {
        replies.put("JJ/redeem", "{\"success\":\"yes\",\"str\":\"赎回成功\"}");
        HomeActivity home = startHome();
        tapTab(home, 3);
        take("JJ/getstore");
        tab(home, 3).getView().findViewById(R.id.btn_redeem).performClick();
        // Nothing is posted until the dialog is confirmed.
        assertEquals(0, count("JJ/redeem"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        take("JJ/redeem");
        // Confirming posts JJ/redeem, and a fresh getstore follows before the toast.
        take("JJ/getstore");
        await(() -> toast().equals("赎回成功"));
    }
}
