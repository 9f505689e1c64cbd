/*
 * Tests the task tab, which is tab 1 of HomeActivity, against canned server replies. The tests
 * check that the grid and counters fill from JJ/getlist, that ad buttons reload the list or first
 * ask for a captcha, that the lottery exchange reloads the list, that the task walls get the
 * signed-in user, and that music follows the tab's visibility. openTaskTab gives the shared setup
 * that every test starts from. It signs in, stores the list reply, opens the tab and waits until
 * the grid holds its single row.
 */
package com.ixvenor.wzb.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.HomeActivity;
import com.ixvenor.wzb.R;

import org.junit.Test;

import java.lang.reflect.Field;

public class TaskFragmentTest extends AppTestBase {
    private HomeActivity home;
    private View view;

    private void openTaskTab(String needCapt) throws Exception {
        signIn("K1", "U7");
        // The reply is stored before the activity starts so the tab's first JJ/getlist request
        // already finds it. need_capt decides whether the ad buttons open the captcha dialog: the
        // tests pass "no" or "yes".
        replies.put("JJ/getlist", "{\"list\":[{\"num\":3,\"image\":\"i.png\"}],\"num_gmd\":\"120\",\"num_jj\":\"2\","
                + "\"num_ad\":\"10\",\"num_ad2\":\"3\",\"need_capt\":\"" + needCapt + "\"}");
        home = startHome();
        tapTab(home, 1);
        view = tab(home, 1).getView();
        // Taking the request alone is not enough, since the grid is filled after the reply
        // arrives; the await waits for the one row.
        take("JJ/getlist");
        await(() -> ((GridView) view.findViewById(R.id.listview)).getCount() == 1);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theListFillsTheCountersAndAShownAdReloadsIt() throws Exception {
        openTaskTab("no");
        GridView grid = view.findViewById(R.id.listview);
        // The item's "num":3 is shown with an "x" prefix.
        assertEquals("x3", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.num)).getText().toString());
        assertEquals("120", text(R.id.num_gmd));
        assertEquals("2", text(R.id.num_jj));
        // The reply gives only "10" and "3"; the denominators 10 and 6 come from the tab itself.
        assertEquals("10/10", text(R.id.tv_task_progress));
        assertEquals("3/6", text(R.id.tv_task_progress2));

        view.findViewById(R.id.go_task_1).performClick();
        view.findViewById(R.id.go_task_2).performClick();
        // The two taps together add one JJ/getlist request to the first load, which is why the
        // count is 2.
        take("JJ/getlist");
        assertEquals(2, count("JJ/getlist"));
    }

    @Test
    public void anAdButtonAsksForTheCaptchaFirst() throws Exception {
        openTaskTab("yes");
        View dialog = view.findViewById(R.id.captcha_dialog);
        EditText input = view.findViewById(R.id.captcha_input);
        // With need_capt "yes", the ad button shows the captcha dialog instead of the ad.
        view.findViewById(R.id.go_task_2).performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());

        // An empty input only toasts and is not sent.
        view.findViewById(R.id.captcha_confirm).performClick();
        assertEquals("请输入验证码", toast());

        replies.put("Xcode/verifyCaptcha2", "{\"success\":\"no\",\"str\":\"验证码错误\"}");
        input.setText("1234");
        view.findViewById(R.id.captcha_confirm).performClick();
        // The typed text goes out in the body's capt field. On a failed check the input is cleared
        // and the dialog stays open.
        assertEquals("1234", body("Xcode/verifyCaptcha2").getString("capt"));
        await(() -> input.getText().length() == 0);
        assertEquals(View.VISIBLE, dialog.getVisibility());

        replies.put("Xcode/verifyCaptcha2", "{\"success\":\"yes\",\"str\":\"验证成功\"}");
        input.setText("5678");
        view.findViewById(R.id.captcha_confirm).performClick();
        take("Xcode/verifyCaptcha2");
        // A passed check hides the dialog and reloads the list.
        await(() -> dialog.getVisibility() == View.GONE);
        take("JJ/getlist");
    }

    @Test
    public void theLotteryReloadsOnSuccessAndTheTaskWallsOpenForTheUser() throws Exception {
        openTaskTab("no");
        // A success reply both reloads the list and toasts the reply's str text.
        replies.put("JJ/duihuan", "{\"success\":\"yes\",\"str\":\"兑换成功\"}");
        view.findViewById(R.id.go_lottery).performClick();
        take("JJ/duihuan");
        take("JJ/getlist");
        await(() -> toast().equals("兑换成功"));

        // Each task-wall opener toasts a text holding the user id it was given, so the toast shows
        // that the signed-in id "U7" was passed on.
        view.findViewById(R.id.go_shiwan).performClick();
        assertTrue(toast().contains("U7"));
        view.findViewById(R.id.go_xuansang).performClick();
        assertTrue(toast().contains("U7"));
    }

    @Test
    public void theMusicPlaysOnlyWhileTheTabShows() throws Exception {
        openTaskTab("no");
        // mediaPlayer is private, so it is read by reflection from the fragment of tab 1.
        Field field = TaskFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(tab(home, 1));
        assertTrue(player.isPlaying());
        // Switching to tab 0 hides tab 1, which must pause its player.
        tapTab(home, 0);
        assertFalse(player.isPlaying());
    }
}
