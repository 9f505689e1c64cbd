/*
 * Checks the third home tab. It shows num_gmd as the balance, and its lottery button opens a sheet
 * with a number picker. The sheet can be cancelled, or confirmed to post JJ/uplev and then reload
 * JJ/getlist.
 */
package com.ixvenor.wzb.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.HomeActivity;
import com.ixvenor.wzb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CenterFragmentTest extends AppTestBase {

    @Test
    public void itShowsTheBalanceAndTheThirdEntryPostsFiftyDrawsThenReloads() throws Exception {
        replies.put("JJ/uplev", "{\"success\":\"yes\",\"str\":\"开启成功\"}");
        replies.put("JJ/getlist", "{\"list\":[],\"num_gmd\":\"2000\",\"num_jj\":\"1\"}");
        HomeActivity home = startHome();
        tapTab(home, 2);
        TextView balance = tab(home, 2).getView().findViewById(R.id.num_gmd);
        await(() -> balance.getText().toString().equals("2000"));
        tab(home, 2).getView().findViewById(R.id.go_lottery).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Cancel closes the sheet without sending anything, as the later count of one uplev shows.
        sheet.findViewById(R.id.btn_cancel).performClick();
        assertFalse(sheet.isShowing());

        tab(home, 2).getView().findViewById(R.id.go_lottery).performClick();
        sheet = ShadowDialog.getLatestDialog();
        ((NumberPicker) sheet.findViewById(R.id.number_picker)).setValue(2);
        sheet.findViewById(R.id.btn_confirm).performClick();
        assertEquals("{\"id\":50}", take("JJ/uplev").getBody().readUtf8());
        await(() -> toast().equals("开启成功"));
        assertEquals(1, count("JJ/uplev"));
        // Two getlist requests: the tab's first load and the reload after the successful uplev.
        assertEquals(2, count("JJ/getlist"));
    }
}
