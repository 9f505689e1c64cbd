/*
 * Robolectric tests of the sign-in screen against the mock server. An empty field stops the
 * request, a good reply saves the user and opens the home, whose requests then carry the new skey,
 * and a refusal shows the server's text. open fills both fields on a fresh Login and taps the
 * button.
 */
package com.ixvenor.wzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import okhttp3.mockwebserver.RecordedRequest;

public class LoginTest extends AppTestBase {

    private Login open(String mobile, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void anEmptyFieldShowsAToastAndSendsNothing() {
        open("13800000000", "");
        open("", "secret");
        // Each attempt leaves one field empty. The latest toast shows the prompt, and the server
        // has had no request at all.
        assertEquals("请输入手机号和密码", toast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aSignInSavesTheUserAndReturnsHomeWhereRequestsCarryTheNewSkey() throws Exception {
        replies.put("Member/login", "{\"success\":\"yes\",\"skey\":\"S9\",\"uuid\":\"U9\",\"mcode\":\"M9\","
                + "\"nickname\":\"Bo\",\"wgt_name\":\"__UNI__9\"}");
        Login login = open("13800000000", "secret");
        JSONObject body = new JSONObject(take("Member/login").getBody().readUtf8());
        assertEquals("13800000000", body.getString("mobile"));
        assertEquals("secret", body.getString("password"));
        // The reply is handled off the main thread, so the test waits for the screen to finish.
        await(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("__UNI__9", ACache.get(login).getAsString("wgt_name"));
        UserBean.myInfoBean = null;
        // Clearing the held user and loading it again reads it from the cache, so U9 shows that
        // the login saved the user and did not just keep it in memory.
        new UserBean().myInfoBean();
        assertEquals("U9", UserBean.myInfoBean.getUuId());
        assertEquals("S9", UniOneFactory.getInstance().skey);

        startHome();
        RecordedRequest request = take("Zibo/getlist");
        // The first list request of the new home already uses the skey from the login reply.
        assertEquals("S9", request.getRequestUrl().queryParameter("skey"));
    }

    @Test
    public void aRefusedSignInToastsTheServersText() throws Exception {
        replies.put("Member/login", "{\"success\":\"no\",\"str\":\"密码错误\"}");
        Login login = open("13800000000", "bad");
        take("Member/login");
        await(() -> toast().equals("密码错误"));
        assertTrue(!login.isFinishing());
    }
}
