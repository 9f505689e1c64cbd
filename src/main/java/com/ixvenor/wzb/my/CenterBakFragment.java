/*
 * Shows a grid of entries loaded from "JJ/getlist" together with four counter labels, plus a
 * button that posts to "JJ/duihuan" and reloads the page when the server answers "yes". Every
 * resume and every successful exchange calls initDatas. Its network callback fills dataListTmp,
 * writes the counters into views found on mainView, raises the static pendingReplies and posts
 * message 1 or 2 to mHandler. The handler then calls flushDataList on its own looper thread, which
 * copies dataListTmp into dataList and refreshes TagGrideAdapter. flushDataList uses mAdapter,
 * which only initView creates. EventBus registration in initView is undone in onDestroy.
 */
package com.ixvenor.wzb.my;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.Fragment.AbstractSimpleLazyLifeCycleFragment;
import com.ixvenor.wzb.GlideApp;
import com.ixvenor.wzb.ProgressHUD;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.api.MessageToday;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.util.T;
import com.ixvenor.wzb.widget.MyGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Lazy-lifecycle fragment whose layout comes from getLayoutRes and whose views are wired in
 * initView.
 */
public class CenterBakFragment extends AbstractSimpleLazyLifeCycleFragment {
    protected ACache mcache;
    public UserBean userBean;
    private View mView;
    private Context ctx;
    public int limit = 10;
    public int offset = 0;
    private static long lastClickTime;

    /**
     * Stores the given index in the argument bundle under "index" before returning the new
     * fragment.
     */
    public static CenterBakFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        CenterBakFragment fragment = new CenterBakFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // ACache needs the attached context, so it is fetched here rather than at construction.
        mcache = ACache.get(context);
        // Nothing in this class changes offset after this reset, so each list reply takes the
        // offset == 0 branch and posts message 1, which replaces the grid contents.
        offset = 0;
        limit = 20;
    }

    /**
     * Only logs the event's type and data; it is delivered on the main thread and only while the
     * registration made in initView is in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageToday message) {
        Log.e("====", "message.type:" + message.type + "," + message.data);
    }

    @Override
    public void initView(View view) {
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        mView = view;
        fullScreen(getActivity());

        view.findViewById(R.id.go_lottery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lotterySX();
            }
        });

        // The adapter starts with an empty list, so the grid shows no cells until the first reply
        // is flushed.
        mListView = view.findViewById(R.id.listview);
        mAdapter = new TagGrideAdapter(ctx);
        mListView.setAdapter(mAdapter);

    }

    private void lotterySX() {
        // The progress dialog is shown before the request and is dismissed either in the response
        // callback or in one of the catch blocks below.
        hud = ProgressHUD.show(ctx, "正在抽奖，请稍后……", true, true, null);
        try {
            // The body is an empty JSON object, "{}".
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.endObject();
            connectionManager.ClientPostV2(mJson2.toString(), "JJ/duihuan", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap reout, Exception error) {
                    // The dialog is dismissed first, before the activity check, so it closes even
                    // when the result is dropped.
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    Log.e("====reout:", reout.toString());
                    // If the fragment is no longer attached, getActivity returns null and the
                    // result is dropped without a toast.
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On "yes" the server's "str" is shown and initDatas reloads the
                                // grid and counters; otherwise a fixed network message is shown
                                // when error is set, else the server's "str".
                                if (reout.getString("success").equals("yes")) {
                                    T.showShort(ctx, reout.getString("str"));
                                    initDatas();
                                } else {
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

        // Reloads the grid and counters each time the fragment becomes visible again.
        initDatas();

    }

    //ListView相关xxxxxxxx
    private MyGridView mListView;

    /**
     * Static, so this count is shared by every instance of this fragment. It is raised when a
     * list response arrives and lowered once the handler has flushed it.
     */
    private static int pendingReplies = 0;
    /**
     * Static, so one ConnectionManager serves every instance of this fragment.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();
    /**
     * dataList is the list the adapter displays, and it changes only inside flushDataList.
     * dataListTmp holds the latest parsed reply until it is flushed.
     */
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList<HashMap<String, Object>>();
    public HashMap<String, Object> data_time = new HashMap<String, Object>();
    public HashMap<String, Object> hour_list = new HashMap<String, Object>();
    public ArrayList<HashMap<String, Object>> dataListDay = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListTask = new ArrayList<HashMap<String, Object>>();
    private TagGrideAdapter mAdapter;
    protected ProgressHUD hud;
    private String use_ad = "csj";
    private String use_cp = "no";
    private String can_task = "yes";
    private String can_task_msg = "";
    private String is_ad_start = "no";
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so flushDataList
     * runs there and not on the network callback thread.
     */
    private final mainHandler mHandler = new mainHandler(this);

    /**
     * Message 1 replaces dataList with dataListTmp and message 2 appends it; both are ignored
     * unless replyPending is true. The adapter holds dataList by reference, so any change to it has
     * to be followed by notifyDataSetChanged.
     */
    public void flushDataList(Message msg, boolean replyPending) {
        // Worked example: with 5 entries shown and 3 in dataListTmp, message 1 leaves 3 entries,
        // while message 2 leaves 8.
        if (msg.what == 1 && replyPending) {
            dataList.clear();
            dataList.addAll(dataListTmp);
            mAdapter.setData(dataList);
            mAdapter.notifyDataSetChanged();
            Log.i("----dataList:", dataList.toString());
            // Clearing after the copy means a later message 2 without a fresh reply appends
            // nothing.
            dataListTmp.clear();
        } else if (msg.what == 2 && replyPending) {
            // With nothing new to append, the adapter is still re-set and notified, so the grid
            // redraws with its current contents.
            if (dataListTmp.size() != 0) {
                dataList.addAll(dataListTmp);
                dataListTmp.clear();
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Static, and holding the fragment only weakly, so queued messages do not keep a destroyed
     * fragment alive. If the fragment has been collected, the message is dropped and the counter
     * is left unchanged.
     */
    private static class mainHandler extends Handler {
        private final WeakReference<CenterBakFragment> mActivity;

        public mainHandler(CenterBakFragment activity) {
            mActivity = new WeakReference<CenterBakFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CenterBakFragment activity = mActivity.get();
            if (activity != null) {
                // Both branches make the same calls; replace versus append is decided inside
                // flushDataList from msg.what.
                if (msg.what == 1) {
                    //初始化
                    activity.flushDataList(msg, pendingReplies > 0);
                    // Lowers the count so a repeated message without a new response does nothing.
                    pendingReplies--;
                } else if (msg.what == 2) {
                    //分页
                    activity.flushDataList(msg, pendingReplies > 0);
                    pendingReplies--;
                }
            }
        }
    }

    /**
     * Posts "{}" to "JJ/getlist". The reply supplies both the grid entries and the counter values.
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
                    // A failed load keeps the grid and counters shown.
                    if (error != null) return;
                    try {
                        Log.i("----list-info", reout.toString());
                        // The clear acts on the old list object, and the next line swaps in a new
                        // list. If parsing throws, dataListTmp stays empty, yet the reply is still
                        // counted and message 1 is still posted, so the grid is emptied.
                        dataListTmp.clear();
                        dataListTmp = connectionManager.jsonToArrayList(reout.getList("list"));

                        // Each label is written only when its key is present, so absent keys leave
                        // the previous text. For example, num_sx "5" shows "5/12", and num_ad "2"
                        // shows "2/6".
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

                    // The counter is raised on the callback's thread before the message is posted,
                    // so the handler sees it as greater than zero when the message arrives.
                    pendingReplies++;
                    //0、初始化分页，其他分页
                    if (offset == 0) {
                        //0、初始化
                        mHandler.sendEmptyMessage(1);
                    } else {
                        //0、分页
                        mHandler.sendEmptyMessage(2);
                    }

                }
            });
        } catch (JSONException e1) {
            // When the body cannot be built, nothing is sent and the screen keeps its current
            // data.
            e1.printStackTrace();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getLayoutRes() {
        // The same layout is used by CenterFragment.
        return R.layout.act_frag_center;
    }

    /**
     * Inner (non-static) class, so getView can use the fragment's ctx to inflate rows and drive
     * Glide.
     */
    public class TagGrideAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); // 存数据
        //创建构造函数，传入上下文

        public TagGrideAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps the caller's list by reference, not a copy, so later changes to that list show
         * only after notifyDataSetChanged.
         */
        public void setData(ArrayList<HashMap<String, Object>> list) {
            this.list = list;
        }

        /* 得到图片的数量 */
        @Override
        public int getCount() {
            // A null list counts as zero cells.
            return list == null ? 0 : list.size();

        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the entry's map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //获取view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each entry must contain "num" and "image"; a missing key makes toString throw.
            HashMap<String, Object> map = list.get(position);
            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.act_frag_center_item, null);
            }
            // The two views are looked up again on every call, whether convertView is recycled or
            // newly inflated.
            ViewHolder holder = new ViewHolder(convertView);
            // For example, num 3 is shown as "x3".
            holder.num.setText("x" + map.get("num").toString()); //设置值
            String str = map.get("image").toString();
            Log.d("ImageLoading", "Loading image from URL: " + str);
            // Loads the "image" value into the cell's ImageView. Glide replaces any earlier
            // request on a recycled ImageView, so a reused cell does not keep showing a stale
            // image.
            GlideApp.with(ctx).load(str)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("ImageLoading", "Failed to load image: " + e.getMessage());
                            return false; // 返回false表示Glide继续处理错误图像
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d("ImageLoading", "Image loaded successfully");
                            return false; // 返回false表示Glide继续加载图像
                        }
                    }).into(holder.image);
            return convertView;
        }

        /**
         * Holds the count label and the image view of one grid cell.
         */
        private class ViewHolder {
            private TextView num;
            private ImageView image;

            public ViewHolder(View view) {
                num = (TextView) view.findViewById(R.id.num);
                image = (ImageView) view.findViewById(R.id.image);
            }

            /**
             * Caches the holder in the view's tag, so later calls for the same view return the
             * same holder.
             */
            public ViewHolder getHolder(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder(view);
                    view.setTag(holder);
                }
                return holder;
            }
        }
    }
    //ListView相关xxxxxxxx
}
