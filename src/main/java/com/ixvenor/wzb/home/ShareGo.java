/*
 * Screen that shows the user's invite code and QR image and lets them copy the signup link, save
 * the image, or share the link to a WeChat chat or Moments. The optional "type" extra picks the
 * variant: "share2" uses the px_ image and adds is_px=1 to the link, and any other value uses the
 * default. All branches read the code from UserBean.myInfoBean, which must already be filled when
 * the screen opens. onCreate reads the extra before initView, because every listener set up there
 * checks type.
 */
package com.ixvenor.wzb.home;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixvenor.wzb.GlideApp;
import com.ixvenor.wzb.MspApp;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.tools.SavePhoto;
import com.ixvenor.wzb.tools.Tools;
import com.ixvenor.wzb.util.T;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ShareGo extends ConnectionManager {

    public ArrayList<HashMap<String, Object>> moneyList=new ArrayList<HashMap<String, Object>> ();
    public HashMap<String, Object> shareDic=new HashMap<String, Object> ();
    private LinearLayout xlist,line_money;
    private String from="index";
    /**
     * Only "share2" is compared anywhere, so any other extra value acts like this default.
     */
    private String type="share1";
    private int select_money=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().hasExtra("type")){
            type=getIntent().getStringExtra("type");
        }
        setContentView(R.layout.act_my_share);
        initView();
    }

    private void initView(){
        Button btn = (Button) this.findViewById(R.id.header_left_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 随机参数避免二维码图片被缓存
        Random random = new Random();
        // Gives 0 to 99; together with DiskCacheStrategy.NONE this makes Glide fetch a fresh
        // image, though the same number can come up again.
        int randomNumber = random.nextInt(100);

        if(type.equals("share2")){
            ((TextView)this.findViewById(R.id.my_ycode)).setText("排线码:"+UserBean.myInfoBean.getMcode());
            // The first two characters of Tools.md5 of the code choose the subfolder of the image
            // path.
            String mcode = Tools.md5(UserBean.myInfoBean.getMcode()).substring(0,2);
            ImageView imgEwm = (ImageView)ShareGo.this.findViewById(R.id.imageView1);
            GlideApp.with(this)
                    .load("https://www.portal.example/upload/qrcode/"+mcode+"/"+"px_"+UserBean.myInfoBean.getMcode()+".jpg?random="+randomNumber).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imgEwm);
        }else{
            ((TextView)this.findViewById(R.id.my_ycode)).setText("推广码:"+UserBean.myInfoBean.getMcode());
            String mcode = Tools.md5(UserBean.myInfoBean.getMcode()).substring(0,2);
            ImageView imgEwm = (ImageView)ShareGo.this.findViewById(R.id.imageView1);
            // The default variant's file name is the bare code, without the px_ prefix used above.
            GlideApp.with(this)
                        .load("http://qr.portal.example/upload/qrcode/"+mcode+"/"+UserBean.myInfoBean.getMcode()+".jpg?random="+randomNumber).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imgEwm);
        }



        findViewById(R.id.btn_share_11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the same signup link that shareWx sends; share2 adds is_px=1.
                if(type.equals("share2")){
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    String str = "https://www.portal.example/web/#/pages/web/register/register?is_px=1&ycode="+UserBean.myInfoBean.getMcode();
                    cmb.setPrimaryClip(ClipData.newPlainText("yd", str));
                }else{
                    ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    String str = "https://www.portal.example/web/#/pages/web/register/register?ycode="+UserBean.myInfoBean.getMcode();
                    cmb.setPrimaryClip(ClipData.newPlainText("yd", str));
                }
                T.show(ShareGo.this,"已复制到剪切板",Toast.LENGTH_LONG);
            }
        });

        findViewById(R.id.btn_share_12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgEwm = (ImageView)ShareGo.this.findViewById(R.id.imageView1);
                String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // requestPermissions returns at once, so the save below runs in the same click
                // whatever the user answers.
                int hasWriteStoragePermission = ContextCompat.checkSelfPermission(ShareGo.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    // 如果没有权限，请求权限
                    ActivityCompat.requestPermissions(ShareGo.this, permissions, 1);
                }
                try {
                    // Saves whatever the ImageView shows at that moment, so a QR image still
                    // loading may not be in it; a ParseException returns before the toast.
                    new SavePhoto(ShareGo.this).SaveBitmapFromView(imgEwm);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }
                T.show(ShareGo.this,"已保存到相册",Toast.LENGTH_LONG);
            }
        });


        findViewById(R.id.btn_share_21).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWx("wx");
            }
        });

        findViewById(R.id.btn_share_22).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWx("wx_pyq");
            }
        });
    }

    /**
     * Builds the message around the same signup link as the copy button, with the launcher icon as
     * thumbnail. Only "wx" picks the chat scene; any other value posts to Moments.
     */
    private void shareWx(String scene){
        IWXAPI api = MspApp.getApplication().getWxApi();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl="https://www.portal.example/web/#/pages/web/register/register?"+(type.equals("share2")?"is_px=1&":"")+"ycode="+UserBean.myInfoBean.getMcode();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "灵蛇掘金";
        msg.description = "等你一起，创造新未来";

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // Passing true recycles the icon bitmap after it is compressed, so it must not be used
        // again.
        msg.thumbData=bmpToByteArray(icon,true);
        SendMessageToWX.Req  req = new SendMessageToWX.Req();
        // Tags the request as webpage plus the current time in milliseconds, so the reply can be
        // matched to it.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        if (scene.equals("wx")) {
            //微信聊天
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            //微信朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        api.sendReq(req);

    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. When needRecycle is true, the
     * bitmap is recycled after compressing, and the caller must not use it again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the bytes are already copied out
            // above.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }



    public static String buildTransaction(final String type) {
        // For example, "webpage" at 1700000000000 ms gives "webpage1700000000000", and a null type
        // gives only the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
