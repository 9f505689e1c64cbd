package com.ixvenor.wzb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Starts the app under Robolectric against a MockWebServer that answers each API path with the
 * JSON put in replies ("{}" for others). Static state (EventBus, the bridge, the user) is reset after
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath().replaceFirst("^/Gapi/", "");
                paths.add(path);
                return new MockResponse().setBody(replies.getOrDefault(path, "{}"));
            }
        });
        server.start();
        System.setProperty("api.url", server.url("/Gapi/").toString());
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void resetApp() throws Exception {
        server.shutdown();
        Glide.tearDown();
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(UniOneFactory.class, "sInst", null);
        UserBean.myInfoBean = null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Saves a signed-in user as Login does, and loads it. */
    protected void signIn(String skey, String uuid) {
        ACache.get(RuntimeEnvironment.getApplication()).put(UserBean.USER_KEY,
                "{\"skey\":\"" + skey + "\",\"uuid\":\"" + uuid + "\",\"mcode\":\"M1\",\"nickname\":\"Ann\"}");
        ACache.get(RuntimeEnvironment.getApplication()).put("wgt_name", "__UNI__1");
        MspApp.useSavedUser();
    }

    protected HomeActivity startHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get();
    }

    /** Replaces the app's WeChat API with one that records what is sent through it. */
    protected static List<BaseReq> recordWeChat() throws Exception {
        List<BaseReq> sent = new ArrayList<>();
        Field field = MspApp.class.getDeclaredField("wxApi");
        field.setAccessible(true);
        field.set(MspApp.getApplication(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        return sent;
    }

    /** Taps the bottom tab at position, as a user does. */
    protected static void tapTab(HomeActivity home, int position) {
        ((ViewGroup) home.getNavigationBar().getTabBar()).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of the tab at position. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tab(HomeActivity home, int position) {
        return (T) home.getSupportFragmentManager().getFragments().get(position);
    }

    /** The next activity of type that activity started, skipping others; null when none. */
    protected static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The body of the next request to path, as JSON. */
    protected JSONObject body(String path) throws Exception {
        return new JSONObject(take(path).getBody().readUtf8());
    }

    /** Runs the main looper until condition holds (replies arrive on other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next request to path (skipping others); the main looper runs while it waits. */
    protected RecordedRequest take(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = server.takeRequest(20, TimeUnit.MILLISECONDS);
            if (request != null && request.getRequestUrl().encodedPath().equals("/Gapi/" + path)) {
                return request;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** How many requests to path the server has had, after letting those in flight land. */
    protected int count(String path) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return (int) paths.stream().filter(path::equals).count();
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
