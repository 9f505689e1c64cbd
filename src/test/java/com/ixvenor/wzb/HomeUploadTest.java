/*
 * Robolectric tests of the home screen's image upload and its delayed ad load. A fake gallery
 * provider serves picked images from files the test makes. An upload event starts a picker, the
 * picked images go out in one multipart request, and the server's reply either reaches the open
 * mini-program or shows as a toast.
 */
package com.ixvenor.wzb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.ixvenor.wzb.api.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.DCUniMPSDK.OpenedUniMP;
import okhttp3.mockwebserver.RecordedRequest;

public class HomeUploadTest extends AppTestBase {

    /** The gallery: content://media/images/N is the file named N in the app's files folder. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Makes a file of the given length without writing its bytes, then returns a Uri that the
     * Gallery resolves back to that file.
     */
    private static Uri image(Activity activity, String name, int bytes) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(new File(activity.getFilesDir(), name), "rw")) {
            file.setLength(bytes);
        }
        return Uri.parse("content://media/images/" + name);
    }

    @Test
    public void pickedImagesAreScaledUploadedAndTheirUrlReachesTheMiniProgram() throws Exception {
        signIn("K1", "U7");
        Robolectric.setupContentProvider(Gallery.class, "media");
        HomeActivity home = startHome();
        UniOneFactory.getInstance().showUni(home, "__UNI__1", "pages/article");
        OpenedUniMP uniMP = DCUniMPSDK.getInstance().current();

        EventBus.getDefault().post(MessageEvent.getInstance("upload", 0));
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Intent chosen = new Intent();
        // Two images in one pick: big is 921,600 bytes and small is 1,000 bytes.
        ClipData clip = ClipData.newRawUri("", image(home, "big", 900 * 1024));
        clip.addItem(new ClipData.Item(image(home, "small", 1000)));
        chosen.setClipData(clip);
        replies.put("Article/upload_img", "{\"success\":\"yes\",\"url\":\"http://x/u.png\"}");
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, chosen);

        RecordedRequest upload = take("Article/upload_img");
        String body = upload.getBody().readUtf8();
        // The whole request stays under 819,200 bytes even though big alone is larger, so the
        // image was shrunk before sending. Both files go in the same request.
        assertTrue(upload.getBodySize() < 800 * 1024);
        assertTrue(body.contains("filename=\"big\"") && body.contains("filename=\"small\""));
        // The picked file on disk keeps its first length, so scaling leaves it unchanged.
        assertEquals(900 * 1024, new File(home.getFilesDir(), "big").length());
        await(() -> uniMP.events.contains("finishUpload"));
        // The url from the server's reply is passed on as the data field of the finishUpload
        // event.
        assertEquals("http://x/u.png", ((JSONObject) uniMP.eventData.get(uniMP.events.indexOf("finishUpload"))).getString("data"));

        replies.put("Article/upload_img", "{\"success\":\"no\",\"str\":\"图片太大\"}");
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image(home, "third", 1000)));
        body = take("Article/upload_img").getBody().readUtf8();
        // A single pick through setData uploads only that image, so images from the earlier pick
        // are not sent again.
        assertTrue(body.contains("filename=\"third\"") && !body.contains("filename=\"small\""));
        await(() -> toast().equals("图片太大"));

        // No provider answers the authority nowhere, so reading the image fails. The toast is
        // checked without waiting, and the hud must already be dismissed.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        assertEquals("上传失败", toast());
        assertFalse(home.hud.isShowing());
    }

    @Test
    public void theDelayedAdLoadInitialisesTheAdOnce() {
        RewardVideoAd ad = RewardVideoAd.getInstance();
        // The ad is reached through getInstance and AppTestBase does not reset it, so its flag is
        // cleared here.
        ad.loaded = false;
        signIn("K1", "U7");
        HomeActivity home = startHome();
        assertFalse(ad.loaded);
        // Nothing loads at start. After 800 ms of main-looper time the ad is loaded with the
        // signed-in uuid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(ad.loaded);
        assertEquals("U7", ad.uuid);
        ad.uuid = "other";
        // A later loadAd must not set the ad up again, so the changed uuid stays.
        home.loadAd();
        assertEquals("other", ad.uuid);
    }
}
