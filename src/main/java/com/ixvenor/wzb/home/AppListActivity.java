/*
 * Shows a pull-to-refresh list of games, fetched page by page from the "Game/getlist" endpoint and
 * filtered by an stype taken from the launching intent (default "newer"). The first load and every
 * pull-down set offset to 0 and limit to 20, and each pull-up adds 20 to offset; all of them go
 * through initDatas, which posts a JSON body and parses the reply's "list" into dataListTmp. The
 * reply callback sends message 1 (offset 0) or message 2 to a main-thread Handler. The Handler
 * calls flushDataList, which merges dataListTmp into dataList, redraws the adapter and stops the
 * matching XRefreshView indicator. The static pendingReplies counter is raised before each message
 * and lowered after it is handled, and it decides whether flushDataList applies the message.
 */
package com.ixvenor.wzb.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XScrollView;
import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.GlideApp;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.home.widget.SwipeLayoutManagerSecond;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.widget.MyListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.namee.permissiongen.PermissionGen;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * ClientPostV2, jsonToArrayList and the hud progress dialog are not declared here and come from
 * ConnectionManager or its ancestors; the request code depends on all three.
 */
public class AppListActivity extends ConnectionManager {
    private Context ctx;
    private MyListView mListView;
    private MemItemAdapter mAdapter;
    private TextView menu1, menu2;
    private XScrollView xscrollview;
    private XRefreshView xRefreshView;
    public UserBean userBean;
    /**
     * The initial 10 is never sent, because initView and onRefresh both set limit to 20 before
     * they call initDatas.
     */
    public int limit = 10;
    public int offset = 0;
    protected ACache mcache;
    /**
     * Rows the list shows. After setData the adapter holds this same list object, so changes made
     * here appear once notifyDataSetChanged is called.
     */
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    /**
     * Holds the latest parsed page between the network callback and flushDataList. Each reply
     * replaces it with a new list, and it is cleared after being merged.
     */
    public ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList<HashMap<String, Object>>();
    private HashMap<String, Object> info = new HashMap<String, Object>();
    /**
     * Sent as the "stype" field of every request, and replaced by the intent extra of the same
     * name when one is present.
     */
    private String stype = "newer";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_list);
        ctx = this;
        if (getIntent().hasExtra("stype")) {
            stype = getIntent().getStringExtra("stype");
        }
        initView();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("游戏列表");
        Button left_btn = (Button) findViewById(R.id.header_left_btn);
        left_btn.setVisibility(View.VISIBLE);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Requests the two listed permissions with request code 100 every time the screen is
        // built.
        PermissionGen.needPermission(this, 100,
                new String[]{
                        "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.PACKAGE_USAGE_STATS",
                }
        );
        mListView = (MyListView) findViewById(R.id.listview);
        mAdapter = new MemItemAdapter(ctx);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {

            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    //当开始滑动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        Log.i("----", "----click1");
                        // When a touch-scroll starts, asks the shared SwipeLayoutManagerSecond
                        // instance to close whichever row it holds open.
                        SwipeLayoutManagerSecond.getInstance().closeCurrentLayout();
                        break;

                    // 滚动停止时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

                        break;

                    // 惯性滑动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        xRefreshView = (XRefreshView) findViewById(R.id.custom_view);
        // Pull-up loading is enabled, but auto load is turned off just below, so a new page is
        // requested only when the user actually pulls up at the end.
        xRefreshView.setPullLoadEnable(true);
        xRefreshView.setPinnedTime(500);

        xRefreshView.setAutoLoadMore(false);
        xRefreshView.setMoveForHorizontal(true);
        xRefreshView.setScrollBackDuration(300);
        xRefreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // A pull-down restarts from the first page. Offset 0 makes the reply send message
                // 1, so the shown list is replaced rather than extended.
                offset = 0;
                limit = 20;
                initDatas(stype);
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                // Moves on by one 20-row page. After a refresh, offset goes from 0 to 20 and asks
                // for rows 20 to 39; flushDataList subtracts the 20 again if that page comes back
                // empty.
                offset += 20;
                initDatas(stype);
            }
        });
        xRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("----", "----click222");
                SwipeLayoutManagerSecond.getInstance().closeCurrentLayout();
            }
        });
        // The first load uses the same page settings as a pull-down refresh.
        offset = 0;
        limit = 20;
        initDatas(stype);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("----", "----planlistfragment==");
    }

    /**
     * Builds a body such as {"stype":"newer","limit":20,"offset":0} from the current fields, so
     * offset and limit must be set before this is called.
     */
    private void initDatas(String stype) {
        try {
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("stype").value(stype);
            mJson2.key("limit").value(limit);
            mJson2.key("offset").value(offset);
            mJson2.endObject();
            Log.i("----mJson2.toString()", mJson2.toString());
            // The callback reads offset when the reply arrives, not when the request was sent. A
            // refresh started in between therefore changes which message this reply sends.
            ClientPostV2(mJson2.toString(), "Game/getlist", new JsonResponseListener() {
                @Override
                public void onResponse(final JsonMap reout, Exception error) {
                    Log.i("----reout.toString()", reout.toString());
                    if (hud != null && hud.isShowing()) hud.dismiss();
                    if (error != null && offset == 0) {
                        // A failed load or refresh keeps the shown list.
                        xRefreshView.stopRefresh();
                        return;
                    }
                    try {
                        // The clear empties the previous page object; the field is then pointed at
                        // a new list parsed from the reply's "list" array.
                        dataListTmp.clear();
                        dataListTmp = jsonToArrayList(reout.getList("list"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    } catch (Exception e) {
                        // If parsing throws, dataListTmp stays empty from the clear above. The
                        // code still falls through to send a message, so a load-more is then
                        // treated as an empty page and offset steps back.
                        e.printStackTrace();
                    }
                    // Raising the shared count lets the handler apply one more message. The handler
                    // lowers it again after each message.
                    pendingReplies++;
                    // A load-more message is sent even if it failed, so its indicator is still
                    // stopped.
                    if (offset == 0) {
                        mHandler.sendEmptyMessage(1);
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }

                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
        }
    }

    /**
     * The Handler is static and holds the activity through a weak reference, so a queued message
     * does not keep a finished activity alive. Messages that arrive after the activity is
     * collected are dropped.
     */
    private static class mainHandler extends Handler {
        private final WeakReference<AppListActivity> mActivity;

        public mainHandler(AppListActivity activity) {
            mActivity = new WeakReference<AppListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppListActivity theActivity = mActivity.get();
            if (theActivity != null) {
                // pendingReplies is static, so it is shared by every instance of this activity.
                theActivity.flushDataList(msg, pendingReplies > 0);
                pendingReplies--;
            }
        }

    }

    /**
     * Built during activity construction on the main thread, so the default Handler constructor
     * binds it to the main looper, and flushDataList runs there.
     */
    private final mainHandler mHandler = new mainHandler(this);
    private static int pendingReplies = 0;

    /**
     * Message 1 replaces the shown list with the latest page and stops the refresh. Message 2
     * appends the page and stops load-more; an empty page is asked for again on the next pull-up.
     * Neither runs unless b is true.
     */
    public void flushDataList(Message msg, boolean replyPending) {

        // The new page is copied into dataList rather than shared, because dataListTmp is cleared
        // right after the copy.
        if (msg.what == 1 && replyPending) {
            dataList.clear();
            dataList.addAll(dataListTmp);
            mAdapter.setData(dataList);
            mAdapter.notifyDataSetChanged();
            dataListTmp.clear();
            xRefreshView.stopRefresh();
        } else if (msg.what == 2 && replyPending) {
            if (dataListTmp.size() != 0) {
                dataList.addAll(dataListTmp);
                dataListTmp.clear();
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
            } else {
                // Example: a pull-up at offset 20 that returns no rows sets offset back to 0, so
                // the next pull-up adds 20 and requests offset 20 again.
                offset -= 20;
                mAdapter.setData(dataList);
                mAdapter.notifyDataSetChanged();
            }
            // The load-more indicator stops whether or not any rows were added.
            xRefreshView.stopLoadMore();
        }
        Log.i("----", "----dataList333==" + dataList.toString());
    }

    /**
     * Draws one row per map in the list shared through setData, using the "image", "name" and
     * "content" keys.
     */
    public class MemItemAdapter extends BaseAdapter {
        ArrayList<HashMap<String, Object>> list;

        private Context context;

        public MemItemAdapter(Context context) {
            this.context = context;
        }

        public void setData(ArrayList<HashMap<String, Object>> dataList) {
            this.list = dataList;
        }

        @Override
        public int getCount() {
            // Returns 0 until setData has been called.
            if (null == list) {
                return 0;
            }
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row layout only when there is no recycled view to reuse; the child views
            // are looked up again on every call.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.act_app_list_item,
                        null);
            }
            HashMap<String, Object> info = list.get(position);
            ViewHolder holder = new ViewHolder();
            ImageView avator = (ImageView) convertView.findViewById(R.id.avator);
            TextView app_name = (TextView) convertView.findViewById(R.id.app_name);
            TextView content = (TextView) convertView.findViewById(R.id.content);
            // Loads the row image at 180 by 180 pixels, center-cropped, with the launcher icon
            // shown until the image arrives. Each row map must hold non-null "image", "name" and
            // "content" values, or toString throws a NullPointerException.
            GlideApp.with(ctx).load(info.get("image").toString()).override(180, 180)
                    .centerCrop().placeholder(R.mipmap.ic_launcher).into(avator);
            app_name.setText(info.get("name").toString());
            content.setText(info.get("content").toString());
            return convertView;
        }

        private class ViewHolder {
            ImageView imageBg;
        }
    }
}
