/*
 * Robolectric tests of how the app opens mini-programs and answers their events. They cover the
 * skey added to the path, ad pacing, pay and order polling, app events passed on, requests such as
 * dial or open url, and logout. start signs in and opens the home; open shows a mini-program and
 * returns it from the SDK; event sends one event in with a new callback.
 */
package com.ixvenor.wzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ixvenor.wzb.api.MessagePay;
import com.ixvenor.wzb.api.MessageToday;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.DCUniMPSDK.OpenedUniMP;
import io.dcloud.feature.unimp.DCUniMPJSCallback;

public class UniOneFactoryTest extends AppTestBase {
    private HomeActivity home;

    private OpenedUniMP open(String path) {
        UniOneFactory.getInstance().showUni(home, "__UNI__1", path);
        return DCUniMPSDK.getInstance().current();
    }

    private static void event(String event, Object data) {
        DCUniMPSDK.getInstance().receive(event, data, new DCUniMPJSCallback());
    }

    private void start() {
        signIn("K1", "U7");
        home = startHome();
    }

    @Test
    public void showUniAddsTheSkeyOnlyWhenThePathHasNone() throws Exception {
        start();
        // The skey is added after ? when the path has no query and after & when it has one. A path
        // that already has its own skey keeps it.
        assertEquals("pages/a?skey=K1", open("pages/a").configuration.path);
        assertEquals("pages/a?x=1&skey=K1", open("pages/a?x=1").configuration.path);
        assertEquals("pages/a?skey=S2", open("pages/a?skey=S2").configuration.path);
        OpenedUniMP uniMP = DCUniMPSDK.getInstance().current();
        assertEquals("__UNI__1", uniMP.appId);
        // The extra data of the last opened mini-program carries the signed-in skey and uuid.
        assertEquals("K1", uniMP.configuration.extraData.getString("skey"));
        assertEquals("U7", uniMP.configuration.extraData.getString("uuid"));
        assertEquals(MySplashView.class, uniMP.configuration.splashClass);
    }

    @Test
    public void anAdShowsOncePerFiveSecondsAndItsCloseReachesTheMiniProgram() {
        start();
        OpenedUniMP uniMP = open("pages/a");
        event("showAd", "{}");
        event("showAd", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // Two showAd events back to back give only one closeAd, so the second one is dropped.
        assertEquals(List.of("closeAd"), uniMP.events);
        event("showAd", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A third showAd gets its closeAd only once the looper has run five seconds further.
        assertEquals(List.of("closeAd", "closeAd"), uniMP.events);
    }

    @Test
    public void payPostsItsDataOnceAndAPaidOrderIsPolledUntilTheLimit() throws Exception {
        start();
        open("pages/pay");
        replies.put("Order/alipay", "{\"success\":\"yes\",\"need_pay\":\"yes\",\"orderid\":\"O1\",\"pay_type\":\"alipay\"}");
        replies.put("Order/getstatus", "{\"success\":\"no\"}");
        // Two pay events are sent. Only the first one's data string reaches Order/alipay, and the
        // final count shows one order request in all.
        event("pay", "{\"goods\":3}");
        event("pay", "{\"goods\":4}");
        assertEquals("{\"goods\":3}", body("Order/alipay").getString("pay_data"));
        // The test waits for the hud to close once the order reply has been handled.
        await(() -> !UniOneFactory.getInstance().hud.isShowing());

        MessagePay paid = new MessagePay();
        paid.type = "success";
        // A successful pay message starts polling Order/getstatus for order O1, and the reply
        // keeps answering no.
        EventBus.getDefault().post(paid);
        assertEquals("O1", body("Order/getstatus").getString("orderid"));
        await(() -> {
            // Each round moves the looper a second on, which releases polls scheduled by time,
            // until 51 status requests have been made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return count("Order/getstatus") == 51;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Ten more seconds of looper time, with a pause for requests in flight, add none, so
        // polling stops at 51.
        assertEquals(51, count("Order/getstatus"));
        assertEquals(1, count("Order/alipay"));
    }

    @Test
    public void appEventsReachTheOpenMiniProgramUnderTheirNames() {
        start();
        OpenedUniMP uniMP = open("pages/a");
        for (String type : new String[]{"finishPay", "bindwx", "success_captcha", "redpoint"}) {
            EventBus.getDefault().post(MessageToday.getInstance(type, 3));
        }
        EventBus.getDefault().post(MessageToday.getInstance("finishUpload", "http://x/1.png"));
        // redpoint is posted but not passed on, so the mini-program receives the other four events
        // in the order they were posted.
        assertEquals(Arrays.asList("finishPay", "bindwx", "success_captcha", "finishUpload"), uniMP.events);
        // The finishUpload url arrives under the data key of that event's JSON.
        assertEquals("http://x/1.png", ((JSONObject) uniMP.eventData.get(3)).optString("data"));
    }

    @Test
    public void miniProgramRequestsAreCarriedOut() throws Exception {
        start();
        List<BaseReq> weChat = recordWeChat();
        OpenedUniMP uniMP = open("pages/a");
        DCUniMPJSCallback answer = new DCUniMPJSCallback();
        DCUniMPSDK.getInstance().receive("uuid", "{}", answer);
        assertEquals("U7", answer.answer);
        DCUniMPSDK.getInstance().receive("skey", "{}", answer);
        // uuid and skey are answered through the callback with the signed-in values.
        assertEquals("K1", answer.answer);

        event("bindwx", "{}");
        // bindwx sends a WeChat auth request through the recorded API, asking for the
        // snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) weChat.get(0)).scope);

        event("tel", "10086");
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        Intent view = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setData(android.net.Uri.parse("https://pay.example/o/1"));
        // A browser is registered for this exact URL so that the view intent below can be
        // resolved.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(view, browser);
        event("openurl", "https://pay.example/o/1");
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://pay.example/o/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // openurl copies the URL to the clipboard and also starts an activity with the URL as its
        // data.
        assertEquals("https://pay.example/o/1", shadowOf(home).getNextStartedActivity().getDataString());

        event("qq", "12345");
        // With no QQ app present, qq only shows a toast.
        assertEquals("没有找到QQ应用程序", toast());

        event("uploadImg", "{}");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        assertFalse(uniMP.closed);
        event("unknown", "{}");
        // An event name the app does not know closes the mini-program.
        assertTrue(uniMP.closed);
    }

    @Test
    public void logoutClosesTheMiniProgramAndOpensLogin() throws Exception {
        start();
        open("pages/a");
        event("logout", "{}");
        await(() -> ShadowLog.getLogsForTag("----").stream().anyMatch(log -> log.msg.equals("error:null")));
        // With the default {} reply, logout logs error:null under the tag ---- and opens no Login.
        assertNull(started(home, Login.class));

        OpenedUniMP uniMP = open("pages/a");
        replies.put("Member/logout", "{\"success\":\"yes\"}");
        event("logout", "{}");
        // The mini-program is closed at once, before the logout request is even taken from the
        // server.
        assertTrue(uniMP.closed);
        take("Member/logout");
        // Login opens once the success reply has been handled.
        await(() -> started(home, Login.class) != null);
    }
}
