/*
 * Shows a weekly ranking screen, with a grid of games and a ranked member list both filled from
 * one "Week_myinfo" POST that sends stype "now", limit 10 and offset 0. The reply's "list" feeds
 * the grid through dataListTmp and its "list_mem" feeds the ranking through dataListMemTmp. The
 * user's money, rank and rule text are written straight to their views on the UI thread. The
 * callback then sets the static replyArrived flag and sends message 1 (or 2 when offset is not 0)
 * to a main-thread Handler. The Handler calls flushDataList, which copies the pages into dataList
 * and dataListMem and notifies both adapters, and then clears the flag.
 */
package com.ixvenor.wzb.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.andview.refreshview.XScrollView;
import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.GlideApp;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.util.T;
import com.ixvenor.wzb.widget.MyGridView;
import com.ixvenor.wzb.widget.MyListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * ClientPostV2, jsonToArrayList, hud, getStatusBarHeight and fullScreen are not declared here and
 * come from ConnectionManager or its ancestors.
 */
public class AppWeekActivity extends ConnectionManager {
    private Context ctx;
    private MyListView mListView;
    private MemItemAdapter mAdapter;
    private TextView menu1, menu2;
    private MyGridView mGridView;
    private XScrollView xscrollview;
    private ScrollView mainScroll;
    public UserBean userBean;
    /**
     * Nothing in this class changes limit or offset, so each request it sends carries limit 10 and
     * offset 0.
     */
    public int limit = 10;
    public int offset = 0;
    protected ACache mcache;
    private int times_get = 0;
    /**
     * Games shown in the grid. After setData the grid adapter holds this same list object, so
     * changes made here appear once it is notified.
     */
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListRand = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList<HashMap<String, Object>>();
    /**
     * Ranking rows shown by the list adapter, filled from the reply's "list_mem" array.
     */
    public ArrayList<HashMap<String, Object>> dataListMem = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> dataListMemTmp = new ArrayList<HashMap<String, Object>>();
    public ArrayList<HashMap<String, Object>> next_list = new ArrayList<HashMap<String, Object>>();
    private HashMap<String, Object> info = new HashMap<String, Object>();
    /**
     * Sent as "stype" on the request. Unlike the game list screen, this screen does not read it
     * from the intent.
     */
    private String stype = "now";
    private TagGrideAdapter grideAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_week);
        ctx = this;
        Intent intent = getIntent();
        Bundle bundleInfo = null;
        if (intent != null) {
            // A serializable "info" extra replaces the empty default map. It must be a HashMap or
            // the cast throws, and its key and value types are not checked.
            bundleInfo = intent.getExtras();
            if (bundleInfo != null && bundleInfo.containsKey("info")) {
                info = (HashMap<String, Object>) bundleInfo.getSerializable("info");
            }
        }

        initView();
    }

    private void initView() {
        View topbar = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams params = topbar.getLayoutParams();
        params.height = getStatusBarHeight();
        fullScreen(this);
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("周榜");
        Button left_btn = (Button) findViewById(R.id.header_left_btn);
        left_btn.setVisibility(View.VISIBLE);
        left_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mainScroll = (ScrollView) findViewById(R.id.main_scroll);
        // Tapping go_game_next only scrolls the outer ScrollView back to its top.
        findViewById(R.id.go_game_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainScroll.scrollTo(0, 0);
            }
        });
        ImageView avator = (ImageView) findViewById(R.id.avator_my);
        // Loads the avatar held by the static UserBean.myInfoBean, which must be set before this
        // screen opens or the call to getAvator fails.
        GlideApp.with(this).load(UserBean.myInfoBean.getAvator()).override(180, 180)
                .centerCrop().placeholder(R.mipmap.ic_launcher).into(avator);
        mListView = (MyListView) findViewById(R.id.listview);
        mAdapter = new MemItemAdapter(ctx);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        // The grid must be set up first, because flushDataList calls grideAdapter on the first
        // message and would otherwise find it null.
        initPrizeGrid();
        initDatas(stype);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("----", "----planlistfragment==");
    }

    /**
     * With the default fields this builds {"stype":"now","limit":10,"offset":0}. The field values
     * are read at the moment this is called.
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
            ClientPostV2(mJson2.toString(), "Week_myinfo", new JsonResponseListener() {
                @Override
                public void onResponse(final JsonMap reout, Exception error) {
                    Log.i("----reout.toString()", reout.toString());
                    if (hud != null && hud.isShowing()) hud.dismiss();
                    if (error != null) {
                        // A failed load keeps what the screen shows and says so.
                        T.showShort(ctx, "网络不可用");
                        return;
                    }
                    try {
                        dataListTmp.clear();
                        // Each array is parsed into a new list that replaces the field; the clear
                        // only empties the previous list object.
                        dataListTmp = jsonToArrayList(reout.getList("list"));
                        dataListMemTmp.clear();
                        dataListMemTmp = jsonToArrayList(reout.getList("list_mem"));
                        // money_my gets the 元 suffix, and the other two values are joined to an
                        // empty string to turn them into text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.money_my)).setText(reout.getString("money_my") + "元");
                                ((TextView) findViewById(R.id.my_ph)).setText("" + reout.getString("my_ph"));
                                ((TextView) findViewById(R.id.rule)).setText("" + reout.getString("rule"));
                            }
                        });
                        // Reached only after both arrays have parsed. If parsing throws, no
                        // message is sent and the screen keeps its old rows.
                        replyArrived = true;
                        // Offset is still 0 here, since nothing in this class changes it, so this
                        // sends message 1.
                        if (offset == 0) {
                            mHandler.sendEmptyMessage(1);
                        } else {
                            mHandler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
        }
    }

    /**
     * The Handler is static and holds the activity through a weak reference, so queued messages do
     * not keep a finished activity alive; messages that arrive after it is collected are dropped.
     */
    private static class mainHandler extends Handler {
        private final WeakReference<AppWeekActivity> mActivity;

        public mainHandler(AppWeekActivity activity) {
            mActivity = new WeakReference<AppWeekActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppWeekActivity theActivity = mActivity.get();
            if (theActivity != null) {
                // The flag is static, so every instance of this screen shares it. It is cleared
                // after each message, and the next successful reply sets it again before sending.
                theActivity.flushDataList(msg, replyArrived);
                replyArrived = false;
            }
        }

    }

    private final mainHandler mHandler = new mainHandler(this);
    /**
     * Starts true, and each successful reply sets it to true again just before it sends its
     * message.
     */
    private static boolean replyArrived = true;

    public void flushDataList(Message msg, boolean replyPending) {

        // Message 1 replaces both lists: dataList gets the game page for the grid and dataListMem
        // gets the ranking page for the list. Each page is copied before its temporary list is
        // cleared.
        if (msg.what == 1 && replyPending) {
            dataList.clear();
            dataList.addAll(dataListTmp);
            grideAdapter.setData(dataList);
            grideAdapter.notifyDataSetChanged();
            dataListTmp.clear();

            //rank
            dataListMem.clear();
            dataListMem.addAll(dataListMemTmp);
            mAdapter.setData(dataListMem);
            mAdapter.notifyDataSetChanged();
            dataListMemTmp.clear();
        } else if (msg.what == 2 && replyPending) {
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
        Log.i("----", "----dataList333==" + dataList.toString());
    }

    /**
     * Draws one ranking row per map using the "avator", "nickname", "money" and "prize" keys. Each
     * value must be non-null, because toString is called on it.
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
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.act_app_week_ph_item,
                        null);
            }
            HashMap<String, Object> info = list.get(position);
            ViewHolder holder = new ViewHolder();
            ImageView avator = (ImageView) convertView.findViewById(R.id.avator);
            TextView sort = (TextView) convertView.findViewById(R.id.sort);
            TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
            TextView money = (TextView) convertView.findViewById(R.id.moeny);
            TextView prize = (TextView) convertView.findViewById(R.id.prize);
            GlideApp.with(ctx).load("" + info.get("avator").toString()).override(180, 180)
                    .centerCrop().placeholder(R.mipmap.ic_launcher).into(avator);
            // The rank shown is the row index plus one, so the first row shows 1; the order of the
            // list decides who is ranked where.
            sort.setText("" + (position + 1));
            nickname.setText("" + info.get("nickname").toString());
            money.setText("" + info.get("money").toString());
            prize.setText("" + info.get("prize").toString());
            return convertView;
        }

        private class ViewHolder {
            ImageView imageBg;
        }
    }

    /**
     * Fills the game grid from maps with "image" and "name" keys. Unlike the ranking adapter, it
     * starts with an empty list rather than null.
     */
    public class TagGrideAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        private LayoutInflater mInflater;
        private Context mContext;

        public TagGrideAdapter(Context c) {
            mContext = c;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(ArrayList<HashMap<String, Object>> dataList) {
            this.list = dataList;
        }

        public int getCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Returns the position itself, not the row map; the grid's click handler reads dataList
         * directly instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            ImageView imageBg;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> info = list.get(position);
            ViewHolder holder = new ViewHolder();
            // Reuses a recycled cell when one is passed in, but looks up its child views again on
            // every call.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.act_app_week_item, null);
            }
            ImageView imageBg2 = (ImageView) convertView.findViewById(R.id.avator);
            // Loads the game image at 180 by 180 pixels, center-cropped, with the launcher icon
            // shown until it arrives. The "image" and "name" values must be non-null.
            GlideApp.with(ctx).load(info.get("image").toString()).override(180, 180)
                    .centerCrop().placeholder(R.mipmap.ic_launcher).into(imageBg2);
            //设置应用名称 ----------
            TextView app_name = (TextView) convertView.findViewById(R.id.app_name);
            app_name.setText(info.get("name").toString());
            return convertView;
        }
    }

    private void initPrizeGrid() {
        mGridView = (MyGridView) findViewById(R.id.app_list);
        grideAdapter = new TagGrideAdapter(ctx);
        mGridView.setAdapter(grideAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes dataList, the list the grid was given, and the
                // matching game map is logged.
                Log.e("info.toString()", dataList.get(position).toString());

            }
        });
    }

    private void getWeekApp() {

    }
}
