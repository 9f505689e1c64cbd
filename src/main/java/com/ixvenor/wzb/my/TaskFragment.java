/*
 * Task page fragment: a list load posts an empty JSON object to the list endpoint, takes the
 * reward entries into a staging list and the counters into the header views, then sends a message
 * to a static handler that copies the staging list into the grid adapter. The two reward-ad
 * buttons are gated by completion flags and by a captcha dialog whose image and check both go to
 * the server. A lottery call and an EventBus "closeAd" event each trigger a reload. A looping
 * background track is prepared in onAttach, started on each resume, paused on pause and released
 * in onDestroy, so onAttach must run before initView because every click handler relies on ctx.
 */
package com.ixvenor.wzb.my;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.duoyou.task.openapi.DyAdApi;
import com.duoyou.task.openapi.IDyAdApi;
import com.flashgame.xswsdk.XSWManager;
import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.Fragment.AbstractSimpleLazyLifeCycleFragment;
import com.ixvenor.wzb.GlideApp;
import com.ixvenor.wzb.ProgressHUD;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.RewardVideoAd;
import com.ixvenor.wzb.api.MessageToday;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.util.T;
import com.ixvenor.wzb.widget.MyGridView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * @description: 任务页
 */
public class TaskFragment extends AbstractSimpleLazyLifeCycleFragment {

    private MyGridView mListView;
    /**
     * Holds the fragment's own dataList by reference after the first flush, so changes to dataList
     * show on the next notifyDataSetChanged.
     */
    private TagGrideAdapter mAdapter;
    /**
     * Static, so the count is shared by every TaskFragment instance and read by the static handler
     * below.
     */
    private static int pendingReplies = 0;    // Responses not yet flushed; raised when fresh data arrives, lowered once a message is flushed
    private Context ctx;
    /**
     * Static, so every instance and every request shares one connection manager.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();
    protected ACache mcache;
    public UserBean userBean;
    public int limit = 10;
    public int offset = 0;
    /**
     * The list the grid shows; flushDataList only mutates it in place and never replaces it.
     */
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    /**
     * Staging list filled from each reply and emptied after a flush; it is swapped for a new list
     * object on every reply.
     */
    public ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList<HashMap<String, Object>>();
    public HashMap<String, Object> data_time = new HashMap<String, Object>();
    public HashMap<String, Object> hour_list = new HashMap<String, Object>();
    public ArrayList<HashMap<String, Object>> dataListDay = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListTask = new ArrayList<HashMap<String, Object>>();
    private RelativeLayout captchaDialog;
    private ImageView captchaImage;
    private EditText captchaInput;
    private View mView;
    private MediaPlayer mediaPlayer;
    /**
     * Shared by the captcha check and the lottery call; the closeAd handler also dismisses
     * whichever one is still showing.
     */
    protected ProgressHUD hud;
    /**
     * Only packs the index into the arguments bundle; nothing shown here reads it back.
     */
    public static TaskFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        TaskFragment fragment = new TaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        mcache = ACache.get(ctx);
        offset = 0;
        // Overrides the field default of 10, so an attached fragment uses 20.
        limit = 20;
        // Needs ctx, so it has to follow the assignment above.
        initBackgroundMusic(); // 初始化背景音乐
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageToday message) {
        Log.e("====", "message.type:" + message.type + "," + message.data);
        // An ad closing restarts from offset 0, so the reply replaces the grid and refreshes the
        // ad counters that decide finishAd1 and finishAd2.
        if (message.type.equals("closeAd")) {
            offset = 0;
            initDatas();
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
        }
    }


    /**
     * Set once the list reply reports the ad count at its cap, after which the matching button
     * does nothing.
     */
    private boolean finishAd1 = false;
    private boolean finishAd2 = false;
    /**
     * Starts as "yes", so an ad tap made before the first list reply arrives opens the captcha
     * instead of an ad; later replies may overwrite it.
     */
    private String need_capt = "yes";

    @Override
    protected int getLayoutRes() {
        return R.layout.act_frag_task;    // set the layout file
    }

    @Override
    public void initView(View view) {
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        mView = view;
        fullScreen(getActivity());
        view.findViewById(R.id.go_shiwan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DyAdApi.getDyAdApi().jumpAdList(ctx, UserBean.myInfoBean.getUuId(), 0);
            }
        });
        view.findViewById(R.id.go_xuansang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XSWManager.open(ctx, UserBean.myInfoBean.getUuId());
            }
        });
        view.findViewById(R.id.go_task_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!finishAd1){
                    // A required captcha blocks the ad entirely; the user must pass checkCapt,
                    // whose success reloads the list and with it need_capt, before the ad can be
                    // shown.
                    if(need_capt.equals("yes")){
                        // 显示验证码弹窗
                        showCaptchaDialog();
                        return;
                    }
                    // The final argument picks the ad slot: 1 here, 2 for the second task button.
                    RewardVideoAd.getInstance().showAd(ctx, UserBean.myInfoBean.getUuId(), 1);
                }
            }
        });
        view.findViewById(R.id.go_task_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!finishAd2){
                    if(need_capt.equals("yes")){
                        // 显示验证码弹窗
                        showCaptchaDialog();
                        return;
                    }
                    RewardVideoAd.getInstance().showAd(ctx, UserBean.myInfoBean.getUuId(), 2);
                }
            }
        });
        view.findViewById(R.id.go_lottery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lotterySX();
            }
        });
        mListView = view.findViewById(R.id.listview);
        mAdapter = new TagGrideAdapter(ctx);
        mListView.setAdapter(mAdapter);
        // 初始化验证码弹窗
        captchaDialog = view.findViewById(R.id.captcha_dialog);
        captchaImage = view.findViewById(R.id.captcha_image);
        captchaInput = view.findViewById(R.id.captcha_input);
        // Empty input is stopped locally with a toast, so no request is sent for it.
        view.findViewById(R.id.captcha_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String capt = captchaInput.getText().toString();
                if (capt.isEmpty()) {
                    T.showShort(ctx, "请输入验证码");
                } else {
                    // 提交服务器校验验证码
                    checkCapt(capt);
                }
            }
        });
        // Tapping the dialog's backdrop hides it without checking anything.
        captchaDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaDialog.setVisibility(View.GONE);
            }
        });
        // Tapping the image requests a new captcha.
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCaptchaImage();
            }
        });
    }
    /**
     * Posts {"capt": input} to the verify endpoint, closes the progress dialog in the callback,
     * and switches to the UI thread only while the fragment still has an activity.
     */
    private void checkCapt(String capt) {
        hud = ProgressHUD.show(ctx, "正在比对，请稍后……", true, true, null);
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("capt").value(capt);
            mJson2.endObject();
            connectionManager.ClientPostV2(mJson2.toString(), "Xcode/verifyCaptcha2", new JsonResponseListener() {
                @Override
                public void onResponse(final JsonMap reout, Exception error) {
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    Log.e("====reout:", reout.toString());
                    Activity activity = getActivity();
                    if(activity!=null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                T.showShort(ctx, error != null ? "网络不可用" : reout.getString("str"));
                                // On "yes" the dialog closes and the list reloads to pick up the
                                // new need_capt; any other value loads a fresh image and clears
                                // the input, so every retry is made against a new captcha.
                                if(reout.getString("success").equals("yes")){
                                    captchaDialog.setVisibility(View.GONE);
                                    initDatas();
                                } else {
                                    refreshCaptchaImage();
                                    captchaInput.setText("");
                                }
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
            e.printStackTrace();
        }
    }
    /**
     * Sends an empty JSON object to the draw endpoint; on success it shows the server's message
     * and reloads the list and counters.
     */
    private void lotterySX() {
        hud = ProgressHUD.show(ctx, "正在抽奖，请稍后……", true, true, null);
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.endObject();
            connectionManager.ClientPostV2(mJson2.toString(), "JJ/duihuan", new JsonResponseListener() {
                @Override
                public void onResponse(final JsonMap reout, Exception error) {
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    Log.e("====reout:", reout.toString());
                    Activity activity = getActivity();
                    if(activity!=null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(reout.getString("success").equals("yes")){
                                    T.showShort(ctx, reout.getString("str"));
                                    initDatas();
                                } else {
                                    // When the request failed, error is non-null and the network
                                    // message is shown; otherwise the server's own message
                                    // explains the refusal.
                                    T.showShort(ctx, error != null ? "网络不可用" : reout.getString("str"));
                                }
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
            e.printStackTrace();
        }
    }

    @Override
    protected void onFragmentResume() {
        super.onFragmentResume();
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start(); // 开始播放背景音乐
        }
        initDatas();
    }



    /**
     * Grid adapter over maps; each map must carry non-null "num" and "image" entries, because
     * getView calls toString on both.
     */
    public class TagGrideAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        public TagGrideAdapter(Context ctx) {
            mContext = ctx;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE); // Return  LayoutInflater  Instance to load layout
        }

        /**
         * Stores the reference as given, not a copy.
         */
        public void setData(ArrayList<HashMap<String, Object>> dataList) {
            list = dataList;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid shows nothing instead of failing.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap<String, Object> map = list.get(position);
            // A new row layout is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.act_frag_center_item, null);
            }
            // A new holder is built on every call, which repeats the lookup of both child views.
            ViewHolder holder = new ViewHolder(convertView);
            // For example, num 3 shows as "x3".
            holder.num.setText("x"+map.get("num").toString());
            String imgUrl = map.get("image").toString();
            Log.d("ImageLoading", "Loading image from URL: " + imgUrl);
            // Each bind starts a Glide load into the row's image; the listener only logs.
            GlideApp.with(ctx)
                    .load(imgUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("ImageLoading", "Failed to load image: " + e.getMessage());
                            // Returning false in either callback lets Glide go on with its normal
                            // handling of the result.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d("ImageLoading", "Image loaded successfully");
                            return false;
                        }
                    })
                    .into(holder.image);
            return convertView;
        }

        private class ViewHolder {
            private TextView num;
            private ImageView image;

            public ViewHolder(View convertView) {
                num = (TextView) convertView.findViewById(R.id.num);
                image = (ImageView) convertView.findViewById(R.id.image);
            }

            public ViewHolder getHolder(View convertView) {
                // Reuses a holder kept in the view's tag, or builds one and stores it on first
                // use.
                ViewHolder holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                }
                return holder;
            }
        }

    }


    /**
     * replyPending tells whether a reply was still waiting to be flushed when the handler took the
     * message.
     */
    public void flushDataList(Message msg, boolean replyPending) {
        // Message 1 replaces the grid: dataList is emptied, refilled from the staging list, the
        // adapter is notified, and the staging list is cleared.
        if (msg.what == 1 && replyPending) {
            dataList.clear();
            dataList.addAll(dataListTmp);
            mAdapter.setData(dataList);
            mAdapter.notifyDataSetChanged();
            Log.i("----dataList:", dataList.toString());
            dataListTmp.clear();
        } else if (msg.what == 2 && replyPending) {
            if (dataListTmp.size() == 0) {
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
            } else {
                dataList.addAll(dataListTmp);
                dataListTmp.clear();
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Posts an empty JSON object to the list endpoint; the reply sets the staging list, the
     * counters, the ad flags and need_capt, then queues a flush.
     */
    private void initDatas() {
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.endObject();
            Log.i("----mJson2.toString()", mJson2.toString());
            connectionManager.ClientPostV2(mJson2.toString(), "JJ/getlist", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap reout, Exception error) {
                    // A failed load keeps the list and counters shown.
                    if (error != null) return;
                    try {
                        Log.i("----list-info", reout.toString());
                        // Empties the previous staging list before the reference is swapped for
                        // the one parsed from the reply's "list" array.
                        dataListTmp.clear();
                        dataListTmp = connectionManager.jsonToArrayList(reout.getList("list"));
                        // Each counter is updated only when its key is present, so a missing key
                        // leaves the previous text.
                        if(reout.containsKey("num_gmd")){
                            ((TextView) mainView.findViewById(R.id.num_gmd)).setText(""+reout.getString("num_gmd"));
                        }
                        if(reout.containsKey("num_jj")){
                            ((TextView) mainView.findViewById(R.id.num_jj)).setText(""+reout.getString("num_jj"));
                        }
                        if(reout.containsKey("num_ad")){
                            ((TextView) mainView.findViewById(R.id.tv_task_progress)).setText(reout.getString("num_ad")+"/10");
                            // For example, num_ad 7 shows "7/10" and keeps ad 1 open; 10 or more
                            // sets finishAd1.
                            if(reout.getInt("num_ad")>=10){
                                finishAd1 = true;
                            }
                        }
                        // The second ad is capped at 6: num_ad2 6 shows "6/6" and sets finishAd2.
                        if(reout.containsKey("num_ad2")){
                            ((TextView) mainView.findViewById(R.id.tv_task_progress2)).setText(reout.getString("num_ad2")+"/6");
                            if(reout.getInt("num_ad2")>=6){
                                finishAd2 = true;
                            }
                        }
                        // Overwritten only when present, so a reply without the key keeps the
                        // previous captcha requirement.
                        if(reout.containsKey("need_capt")){
                            need_capt = reout.getString("need_capt");
                        }
                    } catch (Exception e) {
                        // Any parse failure is only logged, and the flush below still runs, so
                        // whatever was staged before the failure is shown.
                        e.printStackTrace();
                    }
                    pendingReplies++; // Allow the next flush
                    // Offset 0 selects the replacing flush (message 1); any other offset selects
                    // the appending flush (message 2).
                    if (offset == 0) {
                        mHandler.sendEmptyMessage(1);
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }
    // 定义 WeakReference 的静态 Handler 类
    private static class mainHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a discarded fragment reachable; once it is
         * gone the message is dropped.
         */
        private final WeakReference<TaskFragment> mActivity;

        public mainHandler(TaskFragment activity) {
            mActivity = new WeakReference<TaskFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskFragment activity = mActivity.get();
            if (activity != null) {
                if (msg.what == 1) {
                    // For example, one reply raises the count from 0 to 1, this flush receives
                    // true, and the decrement brings the count back to 0.
                    activity.flushDataList(msg, pendingReplies > 0);
                    pendingReplies--; // Flush only once per response
                } else if (msg.what == 2) {
                    activity.flushDataList(msg, pendingReplies > 0);
                    pendingReplies--; // Flush only once per response
                }
            }
        }
    }

    /**
     * Built during field initialisation; the no-argument Handler constructor binds to the looper
     * of the constructing thread, and that is where flushDataList runs.
     */
    private final mainHandler mHandler = new mainHandler(this);

    // ---------------------------------------------------------- Background Music -------------------------------------------------

    private void initBackgroundMusic() {
        try {
            mediaPlayer = new MediaPlayer();
            // Reads the track straight from the APK assets; an IOException is only logged and
            // leaves the player unprepared.
            AssetFileDescriptor afd = ctx.getAssets().openFd("bg1.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor may be closed once setDataSource has returned, since the player has
            // taken what it needs from it.
            afd.close();
            mediaPlayer.setLooping(true); // 循环播放
            // Prepared synchronously, so the start call on resume can play at once.
            mediaPlayer.prepare(); // 准备播放
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFragmentPause() {
        super.onFragmentPause();
        // Pausing keeps the position, so the next resume continues the track rather than
        // restarting it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause(); // 页面不可见时暂停音乐
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // Setting the field to null after release makes the null checks in resume and pause
            // skip the player from then on.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Clears any earlier input before the dialog opens, then loads a new image.
     */
    private void showCaptchaDialog() {
        captchaInput.setText("");
        captchaDialog.setVisibility(View.VISIBLE);
        refreshCaptchaImage();
    }

    private void refreshCaptchaImage() {
        // The current millisecond time in t gives each request its own URL, so no image cached
        // under an earlier URL is reused; the uuid parameter identifies the user to the server.
        String captchaUrl = ConnectionManager.apiUrl() + "Xcode/getCaptcha?t=" + System.currentTimeMillis() + "&uuid=" + UserBean.myInfoBean.getUuId();
        // The memory cache is skipped as well, so every refresh fetches a new image.
        GlideApp.with(ctx)
                .load(captchaUrl)
                .skipMemoryCache(true) // 禁用内存缓存
                .into(captchaImage);

    }
}
