/*
 * Plays a looping asset track while the fragment is visible, and lets the user pick a draw count
 * from a bottom sheet that is posted to "JJ/uplev". onAttach prepares the MediaPlayer,
 * onFragmentResume starts it and reloads the counters, onFragmentPause pauses it, and onDestroy
 * stops and releases it and unregisters from EventBus. Tapping go_lottery opens the picker;
 * confirming maps the picked index to a count and calls startLottery, and a "yes" from the server
 * reloads the counters through initDatas. initDatas here updates only the four counter labels, and
 * nothing in this class displays the list it parses.
 */
package com.ixvenor.wzb.my;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.Fragment.AbstractSimpleLazyLifeCycleFragment;
import com.ixvenor.wzb.ProgressHUD;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.api.MessageToday;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.util.T;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Lazy-lifecycle fragment that pairs the draw picker with background music tied to visibility.
 */
public class CenterFragment extends AbstractSimpleLazyLifeCycleFragment {
    protected ACache mcache;
    public UserBean userBean;
    private View mView;
    private Context ctx;
    public int limit = 10;
    public int offset = 0;

    /**
     * 播放背景音乐
     */
    private MediaPlayer mediaPlayer;

    /**
     * Stores the given index in the argument bundle under "index" before returning the new
     * fragment.
     */
    public static CenterFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        CenterFragment fragment = new CenterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        mcache = ACache.get(context);
        offset = 0;
        limit = 20;
        // Has to follow the ctx assignment above, because initBackgroundMusic opens the asset
        // through ctx.
        initBackgroundMusic();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageToday message) {
        Log.e("====", "message.type:" + message.type + "," + message.data);
    }

    @Override
    public void initView(View view) {
        // Paired with the unregister call in onDestroy, so onGetMessage receives events only
        // between the two calls.
        EventBus.getDefault().register(this);
        mView = view;
        fullScreen(getActivity());

        view.findViewById(R.id.go_lottery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lotterySX();
            }
        });

    }

    private void lotterySX() {
        // 创建BottomSheetDialog并显示数字选择器
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(ctx);
        // The sheet's layout supplies the picker and the cancel and confirm buttons looked up
        // below.
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_number_picker, null);
        bottomSheetDialog.setContentView(view);

        // 获取数字选择器、取消和确定按钮的引用
        NumberPicker numberPicker = view.findViewById(R.id.number_picker);
        // The labels, the picker range 0..3 and the drawCounts array below are matched by index, so
        // all three must change together. The costs scale at 168 per draw: 10 × 168 = 1680,
        // 100 × 168 = 16800.
        String[] displayedValues = {"单抽:168/次", "十连:1680/次", "五十连:8400/次", "百连:16800/次 "};
        // Values 0..3 index both displayedValues and drawCounts, and the default of 0 selects a
        // single draw.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(3);
        numberPicker.setDisplayedValues(displayedValues); // 设置显示的值
        numberPicker.setValue(0); // 设置默认值
        numberPicker.setWrapSelectorWheel(false); // 禁用循环滚动
        // 设置取消和确定按钮的点击事件
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss(); // 点击取消按钮时关闭弹窗
            }
        });
        View confirm = view.findViewById(R.id.btn_confirm);
        // Indexed by the picker value, so picking 2 ("五十连") gives 50 draws.
        final int[] drawCounts = {1, 10, 50, 100};
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取选择的数字
                int selectedIndex = numberPicker.getValue();
                int num = drawCounts[selectedIndex];
                // The sheet is closed before the request starts, so the progress dialog appears
                // over the page.
                bottomSheetDialog.dismiss();
                startLottery(num);
            }
        });

        // 显示BottomSheetDialog
        bottomSheetDialog.show();
    }

    /**
     * Sends the count under key "id", e.g. {"id":10} for ten draws. The server's "str" is shown
     * whether or not "success" is "yes"; a success reloads the counters.
     */
    private void startLottery(int num) {
        // Dismissed in the response callback or in one of the catch blocks below.
        hud = ProgressHUD.show(ctx, "正在开启，请稍后……", true, true, null);
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            // For example, picker index 3 sends {"id":100}.
            mJson2.key("id").value(num);
            mJson2.endObject();
            connectionManager.ClientPostV2(mJson2.toString(), "JJ/uplev", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap reout, Exception error) {
                    // Dismissed before the activity check, so the dialog closes even when the
                    // result is dropped.
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    Log.e("====reout:", reout.toString());
                    // A null activity means the fragment is detached, and the result is dropped
                    // without a toast.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (reout.getString("success").equals("yes")) {
                                    T.showShort(ctx, reout.getString("str"));
                                    initDatas();
                                } else {
                                    // When error is set, a fixed network message replaces the
                                    // server's text.
                                    T.showShort(ctx, error != null ? "网络不可用" : reout.getString("str"));
                                }
                            }
                        });
                    }
                }
            });
        } catch (JSONException e1) {
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
            e1.printStackTrace();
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
        // Resumes the prepared track only when it is not already playing, so repeated resumes do
        // not restart it.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // 开始播放背景音乐
            mediaPlayer.start();
        }
        initDatas();
    }

    @Override
    protected void onFragmentPause() {
        super.onFragmentPause();
        // Pausing keeps the playback position, so the next resume continues from there.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // 暂停播放背景音乐
            mediaPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // After stop and release, the field is set to null so that later resume or pause calls
        // skip the player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private static boolean replyArrived = true;
    /**
     * Static, so one ConnectionManager serves every instance of this fragment.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListDay = new ArrayList<HashMap<String, Object>>();
    protected ProgressHUD hud;

    /**
     * Posts "{}" to "JJ/getlist" and uses the reply only to refresh the counter labels.
     */
    private void initDatas() {
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            //2、mJson处理完成
            mJson2.endObject();
            Log.i("----mJson2.toString()", mJson2.toString());
            connectionManager.ClientPostV2(mJson2.toString(), "JJ/getlist", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap reout, Exception error) {
                    try {
                        Log.i("----list-info", reout.toString());
                        // Parsing throws are caught below, so the counters are skipped on a
                        // malformed reply.
                        dataListTmp.clear();
                        dataListTmp = connectionManager.jsonToArrayList(reout.getList("list"));

                        // Each label is written only when its key is present. For example, num_sx
                        // "5" shows "5/12", and num_ad "2" shows "2/6".
                        if (reout.containsKey("num_gmd")) {
                            ((TextView) mainView.findViewById(R.id.num_gmd)).setText("" + reout.getString("num_gmd"));
                        }
                        if (reout.containsKey("num_jj")) {
                            ((TextView) mainView.findViewById(R.id.num_jj)).setText("" + reout.getString("num_jj"));
                        }
                        if (reout.containsKey("num_sx")) {
                            ((TextView) mainView.findViewById(R.id.tv_task_progress)).setText(reout.getString("num_sx") + "/12");
                        }
                        if (reout.containsKey("num_ad")) {
                            ((TextView) mainView.findViewById(R.id.tv_task_progress2)).setText(reout.getString("num_ad") + "/6");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e1) {
            // When the body cannot be built, nothing is sent and the counters keep their text.
            e1.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the player once per attach; the player only starts in onFragmentResume.
     */
    private void initBackgroundMusic() {
        try {
            // 创建MediaPlayer对象
            mediaPlayer = new MediaPlayer();
            // 获取assets文件夹中的音频文件
            AssetFileDescriptor afd = ctx.getAssets().openFd("bg1.mp3");
            // 设置音频文件路径
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource returns; the offset and length
            // passed above select the track's bytes within the asset.
            afd.close();
            // 循环播放背景音乐
            mediaPlayer.setLooping(true);
            // 准备播放
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutRes() {
        // The same layout is used by CenterBakFragment.
        return R.layout.act_frag_center;
    }


}
