/*
 * Tests the web tab fragment inside the home screen. It loads the url it was created with, turns
 * JavaScript on and refuses mixed content. It hands a link to another site, and a weixin link, to
 * the system as ACTION_VIEW intents, while a link on its own site stays in the WebView. The tests
 * also cover a second instance keeping its own url, leaving the EventBus on removal, and answering
 * the page's file chooser with the image picked through the activity result. Each test starts
 * HomeActivity and adds the fragment over android.R.id.content.
 */
package com.ixvenor.wzb.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.HomeActivity;
import com.ixvenor.wzb.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BbsFragmentTest extends AppTestBase {

    /**
     * A minimal main-frame GET request with a gesture and no headers, enough for
     * shouldOverrideUrlLoading to read its url.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Shows the web tab on https://bbs.example/ in home; its WebView. */
    private static WebView showWebTab(HomeActivity home) {
        BbsFragment bbs = BbsFragment.newInstance(1, "https://bbs.example/");
        // commitNow runs the transaction at once, so getView is not null on the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bbs).commitNow();
        return bbs.getView().findViewById(R.id.user_webview);
    }

    @Test
    public void theWebTabLoadsItsUrlAndHandsOtherAppsLinksToTheSystem() {
        HomeActivity home = startHome();
        WebView web = showWebTab(home);
        assertEquals("https://bbs.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link to another site is overridden (true) and goes out as an ACTION_VIEW intent
        // carrying the same url, query string included.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.downloads.example/install?id=3")));
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("https://www.downloads.example/install?id=3", install.getDataString());

        // A non-http scheme is handed off the same way, with the whole url as the intent data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://dl/business")));
        assertEquals("weixin://dl/business", shadowOf(home).getNextStartedActivity().getDataString());

        // A link on the tab's own site returns false and ends up loaded in the same WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://bbs.example/topic/2")));
        assertEquals("https://bbs.example/topic/2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void eachWebTabKeepsItsOwnUrlBlocksMixedContentAndLeavesTheBusWhenRemoved() {
        HomeActivity home = startHome();
        // This fragment is created before the first tab is shown but added only afterwards, and it
        // must still load its own url rather than the first tab's.
        BbsFragment other = BbsFragment.newInstance(2, "https://other.example/");
        WebView web = showWebTab(home);
        // With MIXED_CONTENT_NEVER_ALLOW, http resources on an https page are not loaded.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, other).commitNow();
        assertEquals("https://other.example/", shadowOf((WebView) other.getView().findViewById(R.id.user_webview)).getLastLoadedUrl());
        home.getSupportFragmentManager().beginTransaction().remove(other).commitNow();
        // Removing the fragment must unregister it from the default EventBus; a subscriber left
        // registered keeps receiving posted events.
        assertFalse(EventBus.getDefault().isRegistered(other));
    }

    @Test
    public void aPickedImageReachesThePagesCallback() {
        HomeActivity home = startHome();
        WebView web = showWebTab(home);
        List<Uri[]> received = new ArrayList<>();
        // received::add serves as the ValueCallback. The params describe a single image pick, and
        // createIntent supplies the GET_CONTENT intent that the fragment should start for a
        // result.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, received::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Sending RESULT_OK with a content uri back through the activity must reach the callback
        // once, as a one-element array.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
        assertEquals(1, received.size());
        assertEquals(Uri.parse("content://media/images/7"), received.get(0)[0]);
    }
}
