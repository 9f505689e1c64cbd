/*
 * Main tabbed screen of the app. It builds a five-tab bottom bar whose tabs show fragments, and it
 * listens for EventBus messages that switch the tab, open an image picker or start the login
 * screen. About 800 ms after creation it loads a reward video ad once. Picked images are scaled
 * down when large, uploaded to "Article/upload_img", and the returned url is posted back as a
 * "finishUpload" event. A static weak reference to the live instance lets finishMainActivity close
 * it from elsewhere.
 */
package com.ixvenor.wzb;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.next.easynavigation.constant.Anim;
import com.next.easynavigation.view.EasyNavigationBar;
import com.ixvenor.wzb.Fragment.BaseActivity;
import com.ixvenor.wzb.api.MessageEvent;
import com.ixvenor.wzb.api.MessageToday;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.home.TodayFragment;
import com.ixvenor.wzb.my.CenterFragment;
import com.ixvenor.wzb.my.MyInfoFragment;
import com.ixvenor.wzb.my.StorehouseFragment;
import com.ixvenor.wzb.my.TaskFragment;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.util.T;
import com.smarx.notchlib.NotchScreenManager;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HomeActivity extends BaseActivity {

    private static final String TAG = "HomeActivity";
    public static TabHost m_tabHost; // 主页窗口
    /**
     * This is one shared static instance, used by submitThisNow for the multipart upload. The
     * network check in onCreate calls the static isConn instead.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();
    private EasyNavigationBar navigationBar;
    public HomeActivity mContext;
    protected int i = 0;
    private FrameLayout mSplashContainer;
    private UpdateManager mUpdateManager;
    protected ACache mcache;
    private TextView hint;
    private RelativeLayout title_bar_index;
    private int j;
    /**
     * Guard for loadAd. It is 0 until the first call and set to 1 there, so any later call returns
     * early. Nothing in this class resets it.
     */
    private int is_load_now = 0;
    UserBean userBean;
    /**
     * The three arrays and the fragments list are matched by index. The third tab has an empty
     * title and uses the same icon whether or not it is selected.
     */
    private String[] tabText = {"首页", "任务", "", "仓库", "我的"};
    private int[] normalIcon = {R.drawable.tab_home, R.drawable.tab_task, R.drawable.tab_center, R.drawable.tab_storehouse, R.drawable.tab_my};
    private int[] selectIcon = {R.drawable.tab_home_sel, R.drawable.tab_task_sel, R.drawable.tab_center, R.drawable.tab_storehouse_sel, R.drawable.tab_my_sel};
    private List<Fragment> fragments = new ArrayList<>();
    private HashMap<String, Object> myallnum = new HashMap<>();
    /**
     * Set in onCreate and read by finishMainActivity. Because the reference is weak, this static
     * field does not keep a destroyed activity alive.
     */
    private static WeakReference<HomeActivity> instance;

    /**
     * onDestroy unregisters this receiver from LocalBroadcastManager when it is non-null, then
     * clears it.
     */
    private BroadcastReceiver unreadCountReceiver;//未读消息广播接收器
    private LayoutInflater mLayoutInflater;

    protected ProgressHUD hud;
    /**
     * Links the picker launched in onGetMessage to the branch in onActivityResult that handles its
     * result.
     */
    private int REQUEST_CODE_CHOOSE = 107;

    /**
     * Holds the picked image URIs as strings. onActivityResult rebuilds it before each upload and
     * submitThisNow reads it.
     */
    public ArrayList<String> img_list = new ArrayList<>();
    private String image_sel = null;


    /**
     * The layout must be set before init, because init looks up the navigation bar in it. EventBus
     * registration comes after init, so a "tab" message always finds navigationBar built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.home);
        mContext = this;
        instance = new WeakReference<>(this);

        mcache = ACache.get(this);

        // loadAd and the tab click handler read UserBean.myInfoBean. When it is still null,
        // myInfoBean is called on a new UserBean before those readers run.
        if (UserBean.myInfoBean == null) {
            userBean = new UserBean();
            userBean.myInfoBean();
        }

        init();
        // A missing network only shows a toast. Startup carries on regardless.
        if (!ConnectionManager.isConn(getApplicationContext())) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
        }
        EventBus.getDefault().register(this);

        getPermission();

        // The Handler is created on the main thread, so loadAd runs there after the 800 ms delay.
        Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        };

        handler.postDelayed(runnable, 800);
    }


    /**
     * Requests seven permissions under request code 100. PermissionGen routes a grant to
     * havePermission, which carries the same code.
     */
    private void getPermission() {
        /**
         * 第一个参数是Activity，第二个参数为请求码，第三个参数是一个字符串数组，即要申请的权限
         */
        PermissionGen.needPermission(HomeActivity.this, 100,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,

                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.REQUEST_INSTALL_PACKAGES,

                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
    }

    /**
     * Runs at most once per activity because of is_load_now. It sets up the ad singleton with this
     * activity and the user's uuid from UserBean.myInfoBean, then asks it to load.
     */
    public void loadAd() {
        if (is_load_now != 0) {
            return;
        }
        is_load_now = 1;
        // 创建激励广告实例

        RewardVideoAd.getInstance().init(this, UserBean.myInfoBean.getUuId());

        RewardVideoAd.getInstance().loadAd(mContext);

        Log.e("----", "loadAd");
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN. It dispatches on msg.type: "tab" selects
     * msg.position, "upload" opens the picker, and "logout" starts Login while leaving this
     * activity in place. Any other type is ignored. msg.type must not be null, since equals is
     * called on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageEvent msg) {
        Log.e("====", "need_login - 01x" + msg.toString());
        if (msg.type.equals("tab")) {
            navigationBar.selectTab(msg.position);
        } else if (msg.type.equals("upload")) {
            HomeActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Allows at most three images. Picking them ends in onActivityResult with
                    // REQUEST_CODE_CHOOSE.
                    Matisse.from(HomeActivity.this)
                            .choose(MimeType.ofImage())//图片类型
                            .countable(true)//true:选中后显示数字;false:选中后显示对号
                            .maxSelectable(3)//可选的最大数
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                            .thumbnailScale(0.85f)//缩放比例
                            .imageEngine(new GlideEngine())//图片加载引擎
                            .showPreview(true)
                            .forResult(REQUEST_CODE_CHOOSE);
                }

            });

        } else if (msg.type.equals("logout")) {
            Log.e("====", "need_login - 02");
            Intent t = new Intent();
            t.setClass(HomeActivity.this, Login.class);
            startActivity(t);
        }
    }


    private void gotoGame(String code) {

        String oaid = mcache.getAsString("oaid");

        Log.e("----oaid:", oaid);
    }

    /**
     * PermissionGen calls this when request 100 is granted. It only writes a log line.
     */
    @PermissionSuccess(requestCode = 100)
    public void havePermission() {
        Log.e("----","test:PermissionSuccess");
    }

    /**
     * When no "oaid" is cached, it stores the device's unique ID under "imei" if that ID is
     * non-empty. If the device supports OAID, it then fetches the OAID asynchronously. Success
     * caches the result under "oaid", so later calls only log the cached value. Failure caches
     * nothing, so the next call tries again.
     */
    private void getAppOaid() {
        String oaid = mcache.getAsString("oaid");
        if (oaid == null) {

            StringBuilder builder = new StringBuilder().append("UniqueID: ");
            String uniqueID = DeviceID.getUniqueID(this);
            if (!TextUtils.isEmpty(uniqueID)) {
                mcache.put("imei", uniqueID);
            }

            if (DeviceID.supportedOAID(this)) {

                DeviceID.getOAID(this, new IGetter() {
                    @Override
                    public void onOAIDGetComplete(String result) {
                        // 获取成功
                        mcache.put("oaid", result);
                        HashMap<String, Object> mArgs = new HashMap<String, Object>();
                        mArgs.put("oaid", result);
                        Log.e("----", "OAID = " + result);
                    }

                    @Override
                    public void onOAIDGetError(Exception error) {
                        // 获取失败
                        builder.append("OAID/AAID: 失败，").append(error);
                        Log.e("----2", "OAID 失败= " + error);
                    }
                });
            }
        } else {
            Log.e("----2", "OAID = " + oaid);
        }

    }


    /**
     * 初始化
     */
    private void init() {
        navigationBar = findViewById(R.id.navigitionBar);

        // The order here must match tabText and both icon arrays. The arguments 1 to 5 go to each
        // fragment's newInstance.
        fragments.add(TodayFragment.newInstance(1));
        fragments.add(TaskFragment.newInstance(2));
        fragments.add(CenterFragment.newInstance(3));
        fragments.add(StorehouseFragment.newInstance(4));
        fragments.add(MyInfoFragment.newInstance(5));

        navigationBar.titleItems(tabText).normalIconItems(normalIcon).selectIconItems(selectIcon).
                fragmentList(fragments).fragmentManager(getSupportFragmentManager()).
                addLayoutRule(1).
                addLayoutBottom(100).
                addAsFragment(true).
                addIconSize(50).
                onTabClickListener(new EasyNavigationBar.OnTabClickListener() {
                    // Returning true consumes the click, so the bar does not switch tabs.
                    // Positions 10 and 21 instead open a uni page of the cached "wgt_name",
                    // passing the user's skey in the query. Every other position returns false and
                    // switches normally.
                    @Override
                    public boolean onTabClickEvent(View view, int position) {
                        if (position == 10) {
                            String wgt_name_tmp = mcache.getAsString("wgt_name");

                            UniOneFactory.getInstance().showUni(HomeActivity.this, wgt_name_tmp, "pages/my/congMob?skey=" + UserBean.myInfoBean.getSkey());
                            return true;
                        } else if (position == 21) {
                            String wgt_name_tmp = mcache.getAsString("wgt_name");

                            UniOneFactory.getInstance().showUni(HomeActivity.this, wgt_name_tmp, "pages/Article/ArticleAll?skey=" + UserBean.myInfoBean.getSkey());
                            return true;
                        }
                        return false;
                    }
                }).
                mode(1).
                anim(Anim.ZoomIn).
                build();
    }

    /**
     * Opens the given start path inside the widget named by the cached "wgt_name".
     */
    private void goUni(String start) {
        String wgt_name_tmp = mcache.getAsString("wgt_name");

        UniOneFactory.getInstance().showUni(HomeActivity.this, wgt_name_tmp, start);

    }

    private View createWeiboView() {
        return View.inflate(this, R.layout.act_info_list, null);
    }

    /**
     * Returns the bar built in init. It is null until onCreate has run init.
     */
    public EasyNavigationBar getNavigationBar() {
        return navigationBar;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();

    }


    @Override
    protected void onDestroy() {
        // Unregistering from EventBus here pairs with the registration in onCreate. Without it the
        // bus would keep delivering to this destroyed activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (unreadCountReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadCountReceiver);
            unreadCountReceiver = null;
        }
    }

    /**
     * Opens the system screen where the user can allow this app to install unknown apps.
     */
    private void startInstallPermissionSettingActivity() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /***
     * 设置状态栏颜色
     * @param statusColor
     * @param activity
     */
    public static void setStatusBarColor(int statusColor, Activity activity) {
        // On API 21 and above, the translucent flag is cleared and system bar backgrounds are
        // enabled so that setStatusBarColor takes effect. On older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
    }

    /**
     * finish main activity
     */
    public static void finishMainActivity() {
        // Does nothing if no instance was created or it has already been collected.
        if (instance != null && instance.get() != null) {
            instance.get().finish();
        }
    }


    /**
     * Only the picker request (REQUEST_CODE_CHOOSE) with RESULT_OK is handled. img_list is
     * emptied, each selected URI is appended to it as a string, then the list is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("------onActivityResult:", resultCode + "");
        // Results with any other request code, and cancelled picks, are ignored. A null URI list
        // leaves img_list unchanged and starts no upload.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            List<Uri> uris = Matisse.obtainResult(data);
            if (uris != null) {
                img_list.clear();
                for (int i = 0; i < uris.size(); i++) {
                    img_list.add(uris.get(i).toString());

                    Log.e("------", uris.get(i).toString());
                }

                submitThisNow();

            }

        }


    }

    /**
     * Shows a progress HUD, builds the empty JSON object "{}" as the form part and scales at most
     * the first ten picked images. It then hands the files to ClientFile. Images whose resolved
     * file does not exist are dropped without notice.
     */
    private void submitThisNow() {
        hud = ProgressHUD.show(HomeActivity.this, "", true, true, null);


        try {
            JSONStringer mJson = new JSONStringer();
            mJson.object();

            // 其他参数
            mJson.endObject();


            ArrayList<File> file = new ArrayList<File>();
            if (img_list != null) {
                for (int i = 0; i < img_list.size(); i++) {
                    if (i < 10) {
                        File outputfile = scal(img_list.get(i));
                        if (outputfile != null && outputfile.exists()) {
                            file.add(outputfile);
                        }
                    }

                }
            }

            Log.e("----mJson21.toString()", mJson.toString());

            String new_url = "Article/upload_img";
            // The HUD is dismissed before the reply is parsed, so it closes whatever the server
            // sends. A reply with "success" equal to "yes" posts its "url". Any other reply shows
            // its "str" text. A reply that is not valid JSON is only printed.
            connectionManager.ClientFile(mJson.toString(), new_url, file, new StringCallback() {
                @Override
                public void onResponse(final String fabu) {
                    Log.e("----fabu.toString()", fabu + "");
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }

                    try {
                        JSONObject res = new JSONObject(fabu);

                        if (res.getString("success").equals("yes")) {
                            final String url = res.getString("url");


                            HomeActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Subscribers receive the uploaded image url under the
                                    // "finishUpload" type.
                                    EventBus.getDefault().post(MessageToday.getInstance("finishUpload", url));
                                }
                            });
                        } else {
                            T.showLong(HomeActivity.this, res.getString("str"));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // A pick that cannot be resolved or scaled ends the upload with a message.
            hud.dismiss();
            T.showLong(HomeActivity.this, "上传失败");
        }
    }


    /**
     * Resolves the content URI to a file path and returns either that file or a smaller JPEG copy
     * of it. For example, with a 3,276,800-byte image: fz is 4.0, scale is 2.0 and inSampleSize is
     * (int)(2.5) = 2. A 4000x3000 photo is therefore decoded at 2000x1500 and saved at quality 70.
     */
    public File scal(String imgpath) {

        File outputFile;
        imgpath = getRealPathFromUri(Uri.parse(imgpath));
        outputFile = new File(imgpath);
        long fileSize = outputFile.length();

        Log.e("----outputfilelen1:", imgpath + ",,," + String.valueOf(outputFile.length()));

        // Files under 800 KB (819,200 bytes) are returned unchanged. Larger ones are decoded at
        // reduced size and written as JPEG at quality 70 to a file of the same name in the cache
        // folder; the picked image stays as it is.
        final long fileMaxSize = 800 * 1024;//800k
        if (fileSize >= fileMaxSize) {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight. No pixels
            // are loaded.
            BitmapFactory.decodeFile(imgpath, newOpts);

            int imgHeight = newOpts.outHeight;
            int imgWidth = newOpts.outWidth;
            double fz = fileSize / (float) fileMaxSize;
            // Taking the square root spreads the size ratio over both dimensions. Shrinking each
            // side by the square root of the ratio shrinks the pixel count by the whole ratio.
            double scale = Math.sqrt(fz);

            newOpts.outHeight = (int) (imgHeight / scale);
            newOpts.outWidth = (int) (imgWidth / scale);
            // Adding 0.5 before the int cast rounds to the nearest whole sample size. For example,
            // a scale of 1.2 gives 1, so no subsampling happens, while a scale of 1.6 gives 2.
            newOpts.inSampleSize = (int) (scale + 0.5);
            newOpts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(imgpath, newOpts);
            // The copy keeps the source file's name. A later pick with the same name overwrites
            // the earlier cached copy.
            outputFile = new File(getCacheDir(), outputFile.getName());
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);    //保存修改后的图片到缓存目录，原图不变
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e("----outputfilelen2:", String.valueOf(outputFile.length()));

            // Recycling frees the bitmap's pixel memory once it has been written out.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            } else {
                outputFile = new File(imgpath);
                copyFileUsingFileChannels(outputFile, outputFile);

            }
        } else {
            outputFile = new File(imgpath);
        }
        return outputFile;
    }


    /**
     * Looks up the MediaStore DATA column for the URI and returns the value in the first row. A
     * failed lookup throws, which ends submitThisNow in its general catch. The cursor is closed in
     * finally even when an exception propagates.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Copies the whole source into dest, from position 0 for the source's full size. I/O errors
     * are only printed.
     */
    public static void copyFileUsingFileChannels(File source, File dest) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputChannel.close();
                outputChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadInteraction() {
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void getNumNew() {
    }

}
