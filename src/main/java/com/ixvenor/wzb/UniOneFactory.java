/*
 * Connects a hosted uni mini-program to native Android features. showUni opens the mini-program
 * with skey and uuid attached and installs one event callback that maps each incoming message name
 * to a native action: reward ads, order submission, clipboard-plus-browser, dialer, logout, an
 * auth request or a deep link. In the other direction, MessageToday events from EventBus are
 * forwarded into the open mini-program through the stored uniMP handle. Payment runs as orderPay
 * storing the order id, then paySuccess polling the server until it reports success, then a
 * finishPay event travelling back to the mini-program. Most actions use the static mContext, so
 * init, showUni or setContext must run first.
 */
package com.ixvenor.wzb;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.api.MessageEvent;
import com.ixvenor.wzb.api.MessagePay;
import com.ixvenor.wzb.api.MessageToday;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.listener.IRewardVideoAdListener;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.AuthResult;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.tools.PayResult;
import com.ixvenor.wzb.util.T;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UniOneFactory {
    private final String url = "https://cloudauth.aliyuncs.com";
    private static UniOneFactory instance;
    public boolean is_need_close_banner = false;
    public boolean is_big_hb_now = false;
    public String uuid = "";
    public String skey = "";
    protected ProgressHUD hud;
    private static boolean sInit;
    /**
     * volatile so that a thread reading sInst outside the lock in getInstance never sees a partly
     * constructed object.
     */
    private static volatile UniOneFactory sInst;
    /**
     * Static and overwritten by init, showUni and setContext, so the last caller's context is the
     * one used for every toast, dialog and intent.
     */
    private static Context mContext;
    protected ACache mcache;
    /**
     * Handle of the most recently opened mini-program; onGetMessage relays native results through
     * it and the event callback closes it.
     */
    private IUniMP uniMP;
    private static ConnectionManager connectionManager = new ConnectionManager();
    public String CSJ_ID="946833432";
    public String GDT_ID="8013823224865555";
    /**
     * 0 means a reward ad may be requested; 1 means one was requested within the last 5 s or no
     * closeAd has arrived yet.
     */
    private int is_click_ad = 0;
    /**
     * Time in milliseconds of the last reward callback accepted by listenAd; it starts at 0, so
     * the first reward always passes the 10 s window.
     */
    private long lastFinishTime;
    /**
     * Bound to the main looper, so the status-poll retries in paySuccess run on the UI thread
     * whichever thread scheduled them.
     */
    private Handler mHandler;
    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static UniOneFactory getInstance() {
        if (sInst == null) {
            synchronized (UniOneFactory.class) {
                if (sInst == null) {
                    sInst = new UniOneFactory();
                }
            }
        }
        return sInst;
    }
    public UniOneFactory() {
        // Every constructed instance becomes an EventBus subscriber and receives MessageToday and
        // MessagePay events on the main thread.
        EventBus.getDefault().register(this);
        mHandler = new Handler(Looper.getMainLooper());//回调都返回此线程
    }
    public void setUuid(String uuid){
        this.uuid = uuid;
        Log.e("----", "----:setUUID:"+this.uuid);
    }
    public void setSkey(String skey){
        this.skey = skey;
    }
    /**
     * Forwards native results to the mini-program under the same event name as message.type.
     * finishPay and bindwx send message.position as data, while finishUpload and success_captcha
     * send message.data. redpoint and any unknown type send nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageToday message) {
        Log.e("====","message.type:"+message.type+","+message.data);
        // Clears the ad guard as well, so a new showAd can be accepted before the 5 s reset timer
        // fires.
        if(message.type.equals("closeAd")){
            is_click_ad = 0;
            JSONObject callback = null;
            try {
                callback = new JSONObject();
                callback.put("sj","点击了关于");
                uniMP.sendUniMPEvent("closeAd", callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(message.type.equals("finishPay")){
            JSONObject callback = null;
            try {
                callback = new JSONObject();
                callback.put("name","支付完成");
                callback.put("data",message.position);
                //给h5发送数据
                uniMP.sendUniMPEvent("finishPay", callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(message.type.equals("bindwx")){
            JSONObject callback = null;
            try {
                callback = new JSONObject();
                callback.put("name","支付完成");
                callback.put("data",message.position);
                uniMP.sendUniMPEvent("bindwx", callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(message.type.equals("redpoint")){
            // 红点消息在此不做处理
        }else if(message.type.equals("finishUpload")){
            JSONObject callback = null;
            try {
                callback = new JSONObject();
                callback.put("name","支付完成");
                callback.put("data",message.data);
                uniMP.sendUniMPEvent("finishUpload", callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(message.type.equals("success_captcha")){
            JSONObject callback = null;
            try {
                callback = new JSONObject();
                callback.put("name","验证完成");
                callback.put("data",message.data);
                uniMP.sendUniMPEvent("success_captcha", callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void init(Context mContext) {
        UniOneFactory.mContext = mContext;
        mcache = ACache.get(mContext);
    }

    /**
     * For skey "abc", the path "pages/index" becomes "pages/index?skey=abc" and "pages/a?x=1"
     * becomes "pages/a?x=1&skey=abc". A path containing "skey" anywhere is left as it is. skey and
     * uuid are also passed in extraData.
     */
    public void showUni(Context context,String appId,String path) {
        UniOneFactory.mContext = context;
        if(mcache==null){
            mcache = ACache.get(context);
        }
        try {
                if(!path.contains("skey")){
                    if(!path.contains("?")){
                        path += "?skey="+skey;
                    }else{
                        path += "&skey="+skey;
                    }
                }
                UniMPOpenConfiguration configuration = new UniMPOpenConfiguration();
                configuration.path = path;
                configuration.splashClass = MySplashView.class;
                configuration.extraData.put("skey", skey);
                configuration.extraData.put("uuid", uuid);
                uniMP = DCUniMPSDK.getInstance().openUniMP(context, appId, configuration);

                // Dispatches on msg, not on event. Text payloads are read with
                // jsonObject.toString(), and only the uuid and skey branches answer through
                // jsCallBack.
                IOnUniMPEventCallBack mUniMPEventCallBack = new IOnUniMPEventCallBack() {
                    @Override
                    public void onUniMPEventReceive(String event, String msg, Object jsonObject, DCUniMPJSCallback jsCallBack) {
                            Log.e("----goUni:", "测试数据:" + event+","+msg+","+jsonObject.toString());
                        if (msg.equals("showAd")) {
                            // Drops repeated showAd requests while the guard is set. For example,
                            // a request at 0 s is accepted, one at 2 s is ignored, and one after
                            // the 5 s reset or a closeAd is accepted.
                            if(is_click_ad>0){
                                return;
                            }
                            is_click_ad = 1;
                            resetClickAd();
                            RewardVideoAd.getInstance().uuid = uuid;
                            RewardVideoAd.getInstance().showAd(context,uuid,1);
                        }else if(msg.equals("pay")){
                            String pay_data = jsonObject.toString();
                            // The raw payload string is sent unchanged as pay_data; orderPay's own
                            // is_submit guard drops taps that arrive while a submission is in
                            // flight.
                            orderPay(pay_data);
                        }else if(msg.equals("shiwan")){
                            goGame();
                        }else if(msg.equals("logout")){
                            // The mini-program is closed before the server logout, so it is gone
                            // even if the logout request fails and the Login screen never opens.
                            uniMP.closeUniMP();
                            logout();
                        }else if(msg.equals("uploadImg")){
                            EventBus.getDefault().post(MessageEvent.getInstance("upload",0));
                        }else if(msg.equals("bindwx")){
                            // Requests user-info authorisation through the app's WX API using
                            // SendAuth with scope snsapi_userinfo and a fixed state.
                            SendAuth.Req req1 = new SendAuth.Req();
                            req1.scope = "snsapi_userinfo";
                            req1.state = "none";
                            MspApp.getApplication().getWxApi().sendReq(req1);
                        }else if(msg.equals("openurl")){
                            String jumpurl = jsonObject.toString();
                            payThis(jumpurl);
                        }else if(msg.equals("tel")){
                            String telNum = jsonObject.toString();
                            telThis(telNum);
                        }else if(msg.equals("uuid")){
                            jsCallBack.invoke(uuid);
                        }else if(msg.equals("skey")){
                            Log.e("====event:",msg);
                            jsCallBack.invoke(UserBean.myInfoBean.getSkey());
                        }else if(msg.equals("qq")){
                            String qqnum = jsonObject.toString();
                            // The payload is appended after an already URL-encoded query, and the
                            // intent is restricted to one package; if nothing resolves, a toast is
                            // shown instead of starting it.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqnum));
                            intent.setPackage("com.tencent.mobileqq");

                            // 检查是否安装了 QQ 应用程序
                            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                                // QQ 应用程序可用，启动 QQ
                                mContext.startActivity(intent);
                            } else {
                                // QQ 应用程序不可用，提示用户
                                Toast.makeText(mContext, "没有找到QQ应用程序", Toast.LENGTH_SHORT).show();
                            }
                        }else if(msg.equals("showMidd")){
                            showMidd();
                        }else{
                            // Any message name not matched above closes the mini-program, so a new
                            // message name needs its own branch here.
                            uniMP.closeUniMP();
                        }
                    }
                };

                // The SDK holds a single callback, so each showUni call replaces the previous one,
                // and the callback captures that call's context for showAd.
                DCUniMPSDK.getInstance().setOnUniMPEventCallBack(mUniMPEventCallBack);
        } catch (Exception e) {
            // Any exception while opening is reported to the user only as a long toast of its
            // message.
            T.show(mContext, e.getMessage(), Toast.LENGTH_LONG);
        }
    }
    public void resetClickAd(){
        // Uses the looper of the thread calling resetClickAd; after 5000 ms it clears is_click_ad
        // whether or not the ad has closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                is_click_ad = 0;
            }
        },5000);
    }
    public void showMidd(){

    }
    public void goGame(){
        mcache.getAsString("oaid");
    }

    /**
     * The URL is copied to the clipboard and the toast shown before any launch attempt, so if the
     * launch below throws and is swallowed, the copied URL is the user's fallback.
     */
    public void payThis(String jumpurl){
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData clip = ClipData.newPlainText("label", jumpurl);
            cm.setPrimaryClip(clip);
        }
        Toast.makeText(mContext, "支付网址已复制到剪切板，请前往浏览器打开", Toast.LENGTH_SHORT).show();
        // 使用Log类记录信息
        Log.e("jumpUrl", jumpurl);

        // 创建一个Action为ACTION_VIEW、data为jumpurl解析所得Uri的Intent
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Uri uri = Uri.parse(jumpurl);
            intent.setData(uri);

            // 如果没有指定应用程序去执行该Intent，则改用内置浏览器执行该Intent。
            if (!hasPreferredApplication(mContext, intent)) {
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            }

            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void telThis(String tel){
        // ACTION_DIAL only opens the dialer with the number filled in; nothing is called until the
        // user confirms.
        Intent intent = new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel", tel, null));
        mContext.startActivity(intent);
    }
    public boolean hasPreferredApplication(Context context ,Intent intent) {
        // MATCH_DEFAULT_ONLY means only a handler the user has set as default, or a single
        // candidate, comes back as a non-"android" package.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ("android".equals(info.activityInfo.packageName)) {
            // 没有明确指定执行该Intent的Activity
            return false;
        }
        // 有明确指定执行该Intent的Activity
        return true;
    }
    /**
     * Posts an empty JSON object "{}" to Member/logout. On a non-empty response it opens Login on
     * the UI thread, which needs mContext to be an Activity because of the cast. Errors are only
     * logged.
     */
    public void logout(){
        JSONStringer json = null;
        try {
            json = new JSONStringer();
            json.object();
            json.endObject();
            connectionManager.ClientPostV2(json.toString(), "Member/logout", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap response, Exception error) {
                    if (error == null && !response.isEmpty()) {
                        // 成功
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mContext, Login.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        });
                    } else {
                        Log.e("----","error:"+error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            is_submit = 0;
        } catch (Exception e) {
            is_submit = 0;
        }
    }
    public void setContext(Context context){
        UniOneFactory.mContext = context;
    }
    /**
     * Guards against submitting twice; it is cleared by the orderPay and paySuccess responses and
     * by exceptions thrown while the request is being built.
     */
    private int is_submit = 0;
    /**
     * Sends {"pay_data": data} to Order/alipay while a progress HUD is shown. When the response
     * has success "yes", orderid is saved even if need_pay is not "yes", and that saved id is what
     * paySuccess polls.
     */
    public void orderPay(String data){
        if(is_submit>0)return;
        is_submit = 1;
        if(mContext!=null){
            hud = ProgressHUD.show(mContext, "正在提交，请稍后……", true, true, null);
        }
        JSONStringer json = null;
        try {
            json = new JSONStringer();
            json.object();
            json.key("pay_data").value(data);
            json.endObject();
            connectionManager.ClientPostV2(json.toString(), "Order/alipay", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap response, Exception error) {
                    Log.e("----","reout:"+response);
                    is_submit = 0;
                    if(hud!= null && hud.isShowing()){
                        hud.dismiss();
                    }
                    if (error == null && !response.isEmpty()) {
                        // 成功
                        if (response.getString("success").equals("yes")) {
                            String needpay = response.getString("need_pay");
                            orderid = response.getString("orderid");
                            if (needpay.equals("yes")) {
                                if(!response.getString("pay_type").equals("wechat")){
                                    if (response.getString("pay_type").equals("alipay")) {
                                        Log.e("----","orderInfo:"+response.getString("sign_info"));
                                        // Only the "alipay" pay type resets the poll counter, so
                                        // the upcoming status polling gets its full budget of
                                        // attempts.
                                        get_order_num = 0;
                                    }
                                }
                            }

                        }
                    } else {
                        Log.e("----","error:"+error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            is_submit = 0;
        } catch (Exception e) {
            is_submit = 0;
        }
    }
    /**
     * Values of Message.what that mHandlerAlipay distinguishes.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessagePay message) {
        // A "success" MessagePay does not finish the order by itself; it starts a server status
        // poll through paySuccess.
        if(message.type.equals("success")){
            paySuccess();
        }
    }
    //支付宝异步返回
    private Handler mHandlerAlipay = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    paySuccess();
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        TextUtils.equals(authResult.getResultCode(), "200");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Empty until an orderPay response stores it; while it is empty, paySuccess reschedules itself
     * every 3 s instead of querying.
     */
    private String orderid = "";
    private int reply_num = 0;
    /**
     * Shared by every retry path, so each postDelayed re-enters paySuccess and is counted against
     * get_order_num.
     */
    Runnable myTask = new Runnable() {
        @Override
        public void run() {
            // 重新查询订单支付状态
            paySuccess();
        }
    };
    /**
     * Poll attempts made so far. It is never reset on success, so later orders share the remaining
     * budget unless orderPay resets it.
     */
    private int get_order_num = 0;
    private void paySuccess() {
        // Calls proceed while the counter is 0 through 50, giving at most 51 attempts; the 52nd
        // returns without scheduling anything, which ends the retry chain.
        if(get_order_num>50)return;
        get_order_num++;
        if(orderid.equals("")){
            if(mHandler!=null){
                mHandler.postDelayed(myTask, 3000);
            }
            return;
        }
        JSONStringer json = null;
        try {
            json = new JSONStringer();
            json.object();
            json.key("orderid").value(orderid);
            json.endObject();
            Log.e("----pay.toStri",json.toString());
            // Posts {"orderid": orderid}. On success "yes" it shows a toast and posts MessageToday
            // finishPay with position 3, which onGetMessage forwards to the mini-program as data
            // 3.
            connectionManager.ClientPostV2(json.toString(), "Order/getstatus", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap response, Exception error) {
                    Log.e("----","pay2:"+response);
                    is_submit = 0;
                    if(hud!= null && hud.isShowing()){
                        hud.dismiss();
                    }
                    if (error == null && !response.isEmpty()) {
                        // 成功
                        if (response.getString("success").equals("yes")) {
                            T.show(mContext,"支付成功",Toast.LENGTH_LONG);
                            EventBus.getDefault().post(MessageToday.getInstance("finishPay",3));
                        }else{
                            // A response that is not a success retries after 1 s, so with a steady
                            // reply the polling ends after about 51 s plus network time. A
                            // transport error is only logged and stops the chain.
                            mHandler.postDelayed(myTask, 1000);
                        }
                    } else {
                        Log.e("----","error:"+error.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("----","rrr:77777");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("----","rrr:88888");
        }
    }
    public void startFace(){
    }

    private void showReward() {
    }
    private String certifyId = "";
    private String metaInfo = "";

    public void getCertifyId(){
    }

    /**
     * 0 means no ad load is in flight; listenAd clears it on load success, load failure, show
     * failure and landing-page open.
     */
    private int is_load_now = 0;
    public void loadAd(){
        // A second loadAd while one is pending returns at once, and stays blocked until one of
        // those listener callbacks clears the flag.
        if(is_load_now!=0)return;
        is_load_now = 1;
        Log.e("----","loadAd");
        RewardVideoAd.getInstance().loadAd(mContext);
    }

    /**
     * Listener for reward-video events. It clears the load guard and dismisses any progress HUD;
     * most other callbacks only log.
     */
    IRewardVideoAdListener listenAd = new IRewardVideoAdListener() {

        @Override
            public void onAdSuccess() {
            is_load_now = 0;
            Log.e("----", "loadAd-onAdSuccess:");

        }

        @Override
        public void onAdFailed(String errorMsg) {
            is_load_now = 0;
            Log.e("----", "视频onAdFailed:"+errorMsg);
        }

        @Override
        public void onAdShowFailed() {
            is_load_now = 0;
        }

        @Override
        public void onAdClick(long time) {
            Log.e("----", "视频onAdClick.");
        }

        @Override
        public void onVideoPlayStart() {
            Log.e("----", "视频onVideoPlayStart.");
        }

        @Override
        public void onVideoPlayComplete() {
            Log.e("----", "视频onVideoPlayComplete.");
        }

        @Override
        public void onVideoPlayError(String errorMsg) {
            Log.e("----", "视频onVideoPlayError.");
        }

        @Override
        public void onVideoPlayClose(long time) {
            Log.e("----", "视频onVideoPlayClose.");
        }

        @Override
        public void onAdPreSuccess() {
            Log.e("----", "视频onAdPreSuccess.");
        }

        @Override
        public void onLandingPageOpen() {
            is_load_now = 0;
            if(hud!= null && hud.isShowing()){
                hud.dismiss();
            }
            Log.e("----", "视频onLandingPageOpen.");
        }

        @Override
        public void onLandingPageClose() {
            if(hud!= null && hud.isShowing()){
                hud.dismiss();
            }
            Log.e("----", "视频onLandingPageClose.");
        }

        @Override
        public void onReward(HashMap rewardInfo) {
            Log.e("----", "onReward.");
            if(hud!= null && hud.isShowing()){
                hud.dismiss();
            }
            long currentTime = System.currentTimeMillis();
            // 10秒内重复的奖励回调忽略
            if(currentTime - lastFinishTime > 10000){
                Log.e("----", "onReward2.");
                lastFinishTime = currentTime;
            }

        }

        @Override
        public void DownloadStart(String info) {
            Log.e("----", "----DownloadStart:"+info);
        }

        @Override
        public void DownloadFinished(String info) {
            Log.e("----", "----DownloadFinished:"+info);
        }

        @Override   // 应用下载失败
        public void DownloadFaild(String info) {
            Log.e("----", "----DownloadFaild:"+info);
        }
    };

}
