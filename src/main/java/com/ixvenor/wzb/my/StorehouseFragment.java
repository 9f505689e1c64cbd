/*
 * Shows a grid of stored items fetched from the server, filtered by one of six tabs, and lets the
 * user redeem through a confirmation dialog. Tab clicks and each resume post the selected tab
 * index to JJ/getstore. The response callback parses the list into dataListTmp, raises the static
 * pendingReplies count and sends message 1 or 2 to mHandler. The handler calls flushDataList,
 * which copies dataListTmp into dataList, replacing it for 1 and appending for 2, and has
 * TagGrideAdapter redraw from that same list. Redeeming posts an empty object to JJ/redeem and, on
 * success, reloads the current tab.
 */
package com.ixvenor.wzb.my;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;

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
import com.ixvenor.wzb.widget.MyGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONStringer;

public class StorehouseFragment extends AbstractSimpleLazyLifeCycleFragment {
    /**
     * Static, so shared by every instance. Each server response raises it and the handler lowers
     * it after each flush, so a repeated message with no new response changes nothing.
     */
    private static int pendingReplies = 0;
    public int limit = 10;
    public int offset = 0;
    public UserBean userBean;
    /**
     * Backing list handed to the adapter by reference; flushDataList fills it from dataListTmp,
     * and the adapter shows the change only after notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList();
    /**
     * Holds the last parsed response until the handler flushes it; it is replaced by the parser's
     * list rather than filled in place, and it is cleared after a flush.
     */
    public ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList();
    public HashMap<String, Object> data_time = new HashMap();
    public HashMap<String, Object> hour_list = new HashMap();
    public ArrayList<HashMap<String, Object>> dataListDay = new ArrayList();
    public ArrayList<HashMap<String, Object>> dataListTask = new ArrayList();
    private View mView;
    private Context ctx;
    private static long lastClickTime;
    private MyGridView mListView;
    private TagGrideAdapter mAdapter;
    protected ACache mcache;
    protected ProgressHUD hud;

    /**
     * Static, so every instance posts through one ConnectionManager.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();
    /**
     * fragment 的标识
     */
    private static final String FRAGMENT_INDEX = "index";
    private String use_ad = "csj";
    private String use_cp = "no";
    private String can_task = "yes";
    private String can_task_msg = "";
    private String is_ad_start = "no";

    /**
     * 创建fragment 实例
     */
    public static StorehouseFragment newInstance(int tab) {
        // The tab index goes in the arguments under FRAGMENT_INDEX, which the system keeps when it
        // recreates the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt(FRAGMENT_INDEX, tab);
        StorehouseFragment fragment = new StorehouseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        mcache = ACache.get(context);
        // Each attach resets paging: offset 0 makes the load callback send message 1, which
        // replaces the list rather than appending, and limit becomes 20 in place of the field's
        // 10.
        this.offset = 0;
        this.limit = 20;
    }
    //页面的显示
    @Override
    protected int getLayoutRes() {
        return R.layout.act_frag_storehouse;
    }

    /**
     * Runs on the main thread and only logs the event; the registration in initView is what makes
     * it receive MessageToday posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageToday message) {
        Log.e("====", "message.type:" + message.type + "," + message.data);
    }
    private View[] lineIndicators;
    private TextView[] tabViews;
    private int currentTab = 0;

    @Override
    public void initView(View view) {
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        mView = view;
        /* 带有透明状态栏 */
        fullScreen(getActivity());

        mListView = view.findViewById(R.id.listview);
        mAdapter = new TagGrideAdapter(ctx);
        mListView.setAdapter(mAdapter);

        // Each indicator is the first child of its line container, and index i must match
        // tabViews[i], since updateTabSelection walks both arrays with one index.
        lineIndicators = new View[6];
        lineIndicators[0] = ((ViewGroup) view.findViewById(R.id.line_0)).getChildAt(0);
        lineIndicators[1] = ((ViewGroup) view.findViewById(R.id.line_1)).getChildAt(0);
        lineIndicators[2] = ((ViewGroup) view.findViewById(R.id.line_2)).getChildAt(0);
        lineIndicators[3] = ((ViewGroup) view.findViewById(R.id.line_3)).getChildAt(0);
        lineIndicators[4] = ((ViewGroup) view.findViewById(R.id.line_4)).getChildAt(0);
        lineIndicators[5] = ((ViewGroup) view.findViewById(R.id.line_5)).getChildAt(0);

        tabViews = new TextView[6];
        tabViews[0] = view.findViewById(R.id.tab_all);
        tabViews[1] = view.findViewById(R.id.tab_08);
        tabViews[2] = view.findViewById(R.id.tab_1);
        tabViews[3] = view.findViewById(R.id.tab_15);
        tabViews[4] = view.findViewById(R.id.tab_2);
        tabViews[5] = view.findViewById(R.id.tab_3);

        for (int i = 0; i < tabViews.length; i++) {
            // The index is copied into a final local so each listener keeps its own value for
            // switchTab.
            final int tabIndex = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(tabIndex);
                }
            });
        }

        // 默认选中第一个
        updateTabSelection(0);

        // 设置赎回按钮点击事件
        view.findViewById(R.id.btn_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRedeemConfirmDialog();
            }
        });

    }
    /**
     * 切换 Tab
     */
    private void switchTab(int tabIndex) {
        // A click on the tab that is already selected does nothing, so it neither redraws nor
        // refetches.
        if (currentTab == tabIndex) {
            return;
        }
        currentTab = tabIndex;
        updateTabSelection(tabIndex);
        // 切换 Tab 后重新加载数据
        initShopData(tabIndex);
    }

    /**
     * 更新 Tab 选中状态
     */
    private void updateTabSelection(int selectedIndex) {
        // With selectedIndex 2, tab 2 turns orange and shows its indicator, while the other five
        // turn gray with indicators INVISIBLE, which keeps their space in the layout.
        for (int i = 0; i < tabViews.length; i++) {
            // 更新文字颜色
            tabViews[i].setTextColor(getResources().getColor(i == selectedIndex ? R.color.orange : R.color.text_gray));
            // 更新指示器显示
            lineIndicators[i].setVisibility(i == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onFragmentResume() {
        super.onFragmentResume();
        // Reloads the current tab each time the fragment becomes visible again.
        initShopData();
    }
    //用已获取的数据刷新列表
    public void flushDataList(Message data, boolean replyPending) {
        // replyPending comes from the handler and is false when no response is waiting, in which
        // case neither branch runs. Message 1 replaces the shown list: 3 old rows and a reply of 5
        // leave 5 rows.
        if (data.what == 1 && replyPending) {
            dataList.clear();
            // dataList is a separate list from dataListTmp, so clearing dataListTmp afterwards
            // does not empty what the adapter shows.
            dataList.addAll(dataListTmp);
            mAdapter.setData(dataList);
            mAdapter.notifyDataSetChanged();
            Log.i("----dataList:", dataList.toString());
            dataListTmp.clear();
        } else if (data.what == 2 && replyPending) {
            // Message 2 appends: 3 shown rows plus 5 new ones give 8, and an empty reply only
            // redraws the current rows.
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


    private void initShopData() {
        initShopData(currentTab);
    }

    private void initShopData(int tabType) {
        try {
            JSONStringer json = new JSONStringer();
            json.object();
            // The only field sent is the tab index, as {"tab": tabType}.
            json.key("tab").value(tabType);
            json.endObject();
            Log.e("----mJson2.toString()", json.toString());
            connectionManager.ClientPostV2(json.toString(), "JJ/getstore", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap response, Exception error) {
                    // A failed load keeps the list shown.
                    if (error != null) return;
                    try {

                        // The old list is cleared, then replaced by the list jsonToArrayList
                        // returns. If parsing throws, dataListTmp stays empty, yet the reply is
                        // still counted, so message 1 then empties the grid.
                        dataListTmp.clear();
                        dataListTmp = connectionManager.jsonToArrayList(response.getList("list"));

                        can_task = response.getString("can_task");
                        can_task_msg = response.getString("can_task_msg");

                    } catch (Exception e) {
                        Log.e("getAll", e.toString());
                    }
                    // Raised before sending, so the handler sees pendingReplies above zero when it
                    // handles this message.
                    pendingReplies++;
                    // offset chooses between replace (1) and append (2) in flushDataList.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 显示确认赎回对话框
     */
    private void showRedeemConfirmDialog() {
        // Cancel has no listener and only closes the dialog; OK calls redeemRequest.
        new AlertDialog.Builder(ctx)
                .setTitle("确认赎回")
                .setMessage("是否确定赎回？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 发起网络请求
                        redeemRequest();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 发起赎回请求
     */
    private void redeemRequest() {
        try {
            // An empty object is posted, so the request carries no fields of its own.
            JSONStringer json = new JSONStringer();
            json.object();
            json.endObject();
            // 显示请等待提示框
            hud = ProgressHUD.show(ctx, "请稍候...", true, true, null);
            connectionManager.ClientPostV2(json.toString(), "JJ/redeem", new JsonResponseListener() {
                @Override
                public void onResponse(final JsonMap reout, Exception error) {
                    // 隐藏等待提示框
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    // 检查 Activity 是否仍然存在
                    Activity activity = getActivity();
                    // A detached fragment has no Activity; the result is then dropped with no
                    // toast and no reload.
                    if (activity != null) {
                        // 在主线程更新 UI
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On "yes" the server's str text is shown and the current tab
                                // reloads. Otherwise a transport error shows the fixed network
                                // message, and a refusal from the server shows its str.
                                if (reout.getString("success").equals("yes")) {
                                    T.showShort(ctx, reout.getString("str"));
                                    initShopData();
                                } else {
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
            // 确保异常时也隐藏提示框
            if (hud != null && hud.isShowing()) {
                hud.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the fragment reachable; once
     * the fragment is collected, messages are dropped.
     */
    private static class mainHandler extends Handler {
        private final WeakReference<StorehouseFragment> mActivity;

        public mainHandler(StorehouseFragment activity) {
            mActivity = new WeakReference<StorehouseFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StorehouseFragment activity = mActivity.get();
            if (activity != null) {
                if (msg.what == 1) {
                    // Whether a response is still unflushed is passed before the static count is
                    // lowered, so each response flushes once.
                    activity.flushDataList(msg, pendingReplies > 0);
                    pendingReplies--;
                } else if (msg.what == 2) {
                    activity.flushDataList(msg, pendingReplies > 0);
                    pendingReplies--;
                }
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor while the fragment is created, so it uses
     * that thread's looper and the flushes run there.
     */
    private final mainHandler mHandler = new mainHandler(this);

    // 自定义适配器
    public class TagGrideAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        public TagGrideAdapter(Context mContext) {
            this.mContext = mContext;
            this.mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Keeps the caller's list itself, not a copy; flushDataList passes dataList, so later
         * changes to it show after notifyDataSetChanged.
         */
        public void setData(ArrayList<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an Integer, not the row's map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row map needs non-null income, num_day, num_gmd and status_name, since toString
            // is called on each value and a missing one throws NullPointerException.
            HashMap<String, Object> map = list.get(position);

            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.act_frag_storehouse_list_item, null);
            }

            // A new ViewHolder is built on every call, so the four findViewById lookups repeat
            // even for a recycled convertView.
            ViewHolder viewHolder = new ViewHolder(convertView);
            viewHolder.tv_probability.setText("抽中：" + map.get("income").toString());
            viewHolder.tv_release_time.setText("释放：" + map.get("num_day").toString() + "天");
            viewHolder.tv_profit.setText("收益：" + map.get("num_gmd").toString());
            viewHolder.tv_status.setText("状态：" + map.get("status_name").toString());

            return convertView;
        }

        private class ViewHolder {
            private TextView tv_probability;
            private TextView tv_release_time;
            private TextView tv_profit;
            private TextView tv_status;
            private ImageView image;

            public ViewHolder(View view) {
                tv_probability = view.findViewById(R.id.tv_probability);
                tv_release_time = view.findViewById(R.id.tv_release_time);
                tv_profit = view.findViewById(R.id.tv_profit);
                tv_status = view.findViewById(R.id.tv_status);
            }

            /**
             * Caches the holder in the view's tag so a recycled view can reuse its lookups; the
             * first call on a view creates and stores one.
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

}
