/*
 * Tests the invite screen for a signed-in user. It shows the user's code, copies the invite link
 * to the clipboard, saves an image into the media store, and sends the link to WeChat both as a
 * chat message and as a timeline post. An extra named type changes the mode: without it the code
 * is labelled 推广码 and the link ends in register?ycode=. With share2 the code is labelled 排线码 and
 * the link gains is_px=1.
 */
package com.ixvenor.wzb.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.ixvenor.wzb.AppTestBase;
import com.ixvenor.wzb.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class ShareGoTest extends AppTestBase {

    /**
     * Leaves out the type extra when type is null, which opens the default mode; setup takes the
     * activity far enough that its views exist.
     */
    private ShareGo open(String type) {
        signIn("K1", "U7");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareGo.class);
        if (type != null) {
            intent.putExtra("type", type);
        }
        return Robolectric.buildActivity(ShareGo.class, intent).setup().get();
    }

    /**
     * btn_share_11 copies the link, which is then read back as the first item of the primary clip.
     */
    private static String copied(ShareGo share) {
        share.findViewById(R.id.btn_share_11).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void theShareScreenCopiesSavesAndSendsTheInviteLink() throws Exception {
        ShareGo share = open(null);
        assertEquals("推广码:M1", ((TextView) share.findViewById(R.id.my_ycode)).getText().toString());
        assertEquals("https://www.portal.example/web/#/pages/web/register/register?ycode=M1", copied(share));

        // btn_share_12 saves an image. The test checks only that some insert went under the
        // external images uri and that the 已保存到相册 toast followed.
        share.findViewById(R.id.btn_share_12).performClick();
        assertTrue(shadowOf(share.getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())));
        assertEquals("已保存到相册", toast());

        // recordWeChat is called before the clicks, so requests land in sent in click order: index
        // 0 from btn_share_21, index 1 from btn_share_22.
        List<BaseReq> sent = recordWeChat();
        share.findViewById(R.id.btn_share_21).performClick();
        share.findViewById(R.id.btn_share_22).performClick();
        SendMessageToWX.Req session = (SendMessageToWX.Req) sent.get(0);
        // btn_share_21 targets a chat session and btn_share_22 the timeline; the chat request
        // carries a web page whose link ends in ycode=M1.
        assertEquals(SendMessageToWX.Req.WXSceneSession, session.scene);
        assertTrue(((WXWebpageObject) session.message.mediaObject).webpageUrl.endsWith("ycode=M1"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(1)).scene);
    }

    @Test
    public void theSecondShareTypeShowsThePairingCode() throws Exception {
        ShareGo share = open("share2");
        assertEquals("排线码:M1", ((TextView) share.findViewById(R.id.my_ycode)).getText().toString());
        // In this mode is_px=1 comes before ycode, and the test checks that exact order.
        assertTrue(copied(share).contains("register?is_px=1&ycode=M1"));
        List<BaseReq> sent = recordWeChat();
        share.findViewById(R.id.btn_share_21).performClick();
        assertTrue(((WXWebpageObject) ((SendMessageToWX.Req) sent.get(0)).message.mediaObject).webpageUrl.endsWith("register?is_px=1&ycode=M1"));
    }
}
