/*
 * Shows the user's profile page: a status-bar spacer, avatar, nickname, user id and five grids of
 * entries, all filled from the User/getinfo endpoint. Each time the fragment resumes, getinfo
 * posts a request. On a non-empty reply it swaps in five new lists, updates the header text on the
 * UI thread and sends a message to WDHandler, which calls flushDataList to hand the lists to the
 * grid adapters. Taps on grid entries are routed by each entry's path and href: most open a page
 * in the uni mini-program runtime with the session skey appended, while some start ShareGo or a
 * browser.
 */
package com.ixvenor.wzb.my;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.Fragment.AbstractSimpleLazyLifeCycleFragment;
import com.ixvenor.wzb.GlideApp;
import com.ixvenor.wzb.ProgressHUD;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.UniOneFactory;
import com.ixvenor.wzb.api.MessageEvent;
import com.ixvenor.wzb.bean.ParseResultBean;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.home.ShareGo;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.tools.RoundedImageView;
import com.ixvenor.wzb.util.T;
import com.ixvenor.wzb.widget.MyGridView;

import io.dcloud.feature.sdk.Interface.IUniMP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Screen data lives in the public list fields, which getinfo replaces wholesale and flushDataList
 * passes to the adapters. The adapters keep the references they are given, so a replaced list only
 * shows after the next flush.
 */
public class MyInfoFragment extends AbstractSimpleLazyLifeCycleFragment {
    private Context ctx;
    /**
     * Static, so it is shared by every instance of this fragment. getinfo sets it before sending
     * the refresh message, and WDHandler clears it after passing it to flushDataList.
     */
    private static boolean replyArrived = true;
    protected ProgressHUD hud;
    private View mBaseView;
    private RoundedImageView avator;
    public UserBean userBean;
    public JsonMap my_info = new JsonMap();
    ParseResultBean resultBean;

    private MyGridView mGridView0;
    /**
     * Backs grid 0. Each map needs non-null "name", "num" and "path" values, because the adapter
     * and the click listener call toString on them.
     */
    public ArrayList<HashMap<String, Object>> num_list = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> data_list = new ArrayList<>();
    /**
     * data_list01 to data_list04 back the four menu grids tagged 11 to 14. Each map needs "name",
     * "icon", "path" and "href" values.
     */
    public ArrayList<HashMap<String, Object>> data_list01 = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> data_list02 = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> data_list03 = new ArrayList<>();
    public ArrayList<HashMap<String, Object>> data_list04 = new ArrayList<>();
    private TagGrideAdapterNum grideAdapter0;

    private MyGridView mGridView1;
    private TagGrideAdapterMenu grideAdapter1;

    private MyGridView mGridView2;
    private TagGrideAdapterMenu grideAdapter2;

    private MyGridView mGridView3;
    private TagGrideAdapterMenu grideAdapter3;

    private MyGridView mGridView4;
    private TagGrideAdapterMenu grideAdapter4;

    /**
     * One static manager is shared by all instances. It sends the request and also converts each
     * reply list into a list of maps.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();


    protected ACache mcache;
    private ScrollView myinfo_detail;
    private TextView item_username,item_mobile,item_userid;
    /**
     * Set to 1 while a getinfo request is outstanding. It returns to 0 when a non-empty reply
     * arrives or when building or sending the request throws. A failed or empty reply leaves it at
     * 1.
     */
    private int is_have_get_infoing = 0;
    private IUniMP uniMP;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        mcache = ACache.get(context);
        if (UserBean.myInfoBean == null) {
            userBean = new UserBean();
            userBean.myInfoBean();
        }
    }


    public static MyInfoFragment newInstance(int index) {
        // Stores the caller's index in the arguments bundle under the key "index".
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        MyInfoFragment fragment = new MyInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    //获取状态栏高度
    @Override
    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name. If the resource id is not
        // found it returns 0, so the spacer view gets zero height.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void initView(View mainView) {
        // initView sizes the spacer, wires the two header buttons, grid 0 and the four menu grids,
        // and gives every grid an empty adapter that flushDataList fills later.
        View statusBarView = mainView.findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = getStatusBarHeight();//动态获取状态栏高度
        mBaseView = mainView;
        fullScreen(getActivity());
        myinfo_detail = ((ScrollView) mainView.findViewById(R.id.myinfo_detail));
        myinfo_detail.setVisibility(View.VISIBLE);

        mainView.findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both header buttons open a fixed mini-program page and pass the session skey as
                // a query parameter.
                goUni("pages/Setting/Setting?skey=" + UserBean.myInfoBean.getSkey());
            }
        });

        mainView.findViewById(R.id.go_trade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUni("pages/trade/index?skey=" + UserBean.myInfoBean.getSkey());
            }
        });



        item_username = (TextView) mainView.findViewById(R.id.user_nickname);
        item_userid = (TextView) mainView.findViewById(R.id.user_id);

        avator = ((RoundedImageView)mainView.findViewById(R.id.avator));
        avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        mGridView0 = ((MyGridView) mBaseView.findViewById(R.id.list0));
        grideAdapter0 = new TagGrideAdapterNum(ctx);
        mGridView0.setAdapter(grideAdapter0);// 为GridView设置适配器
        mGridView0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Grid 0 entries open their path exactly as given, with no skey added. Paths of
                // five characters or fewer are ignored, so "" or "none" does nothing, while
                // "pages/a" (7 characters) opens.
                String path = num_list.get(position).get("path").toString();
                if(path.length() > 5){
                    goUni(path);
                }
            }
        });

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tags 11 to 14 are set below as Integer objects. toString and parseInt turn
                // the tag back into the number that picks a list. For example, tapping the third
                // cell of the grid tagged 12 gives tt = 12 and reads data_list02.get(2).
                String t = parent.getTag().toString();
                Log.e("====",t);
                int tt = Integer.parseInt(t);
                HashMap<String,Object> map = new HashMap<>();
                if(tt == 11){
                    map = data_list01.get(position);
                }else if(tt == 12){
                    map = data_list02.get(position);
                }else if(tt == 13){
                    map = data_list03.get(position);
                }else if(tt == 14){
                    map = data_list04.get(position);
                }
                String path = map.get("path").toString();
                String href = map.get("href").toString();
                // The order of the checks matters. Exact "share" and "share2" paths come first,
                // then an empty path falls back to href, and any other path is treated as a
                // mini-program page.
                if(path.equals("share")){
                    Intent intent = new Intent(ctx, ShareGo.class);
                    startActivity(intent);
                }else if(path.equals("share2")){
                    Intent intent = new Intent(ctx, ShareGo.class);
                    intent.putExtra("type","share2");
                    startActivity(intent);
                }else if(path.equals("")){
                    if(href.equals("")){
                        if (map.get("name").toString().equals("商家中心")
                                || map.get("name").toString().equals("结算中心")) {
                            T.showLong(ctx,"您还不是商家");
                        }else{
                            T.showLong(ctx,"暂未开放");
                        }
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(href));
                        startActivity(intent);
                    }
                }else if(path.contains("?")){
                    goUni(path + "&skey=" + UserBean.myInfoBean.getSkey());
                } else{
                    goUni(path + "?skey=" + UserBean.myInfoBean.getSkey());
                }
            }
        };



        mGridView1 = ((MyGridView) mBaseView.findViewById(R.id.list01));
        // This tag tells the shared listener which list to read, so it must match the 11 to 14
        // branches above. The same pattern applies to the three grids below.
        mGridView1.setTag(11);
        grideAdapter1 = new TagGrideAdapterMenu(ctx);
        mGridView1.setAdapter(grideAdapter1);
        mGridView1.setOnItemClickListener(onItemClickListener);

        mGridView2 = ((MyGridView) mBaseView.findViewById(R.id.list02));
        mGridView2.setTag(12);
        grideAdapter2 = new TagGrideAdapterMenu(ctx);
        mGridView2.setAdapter(grideAdapter2);
        mGridView2.setOnItemClickListener(onItemClickListener);

        mGridView3 = ((MyGridView) mBaseView.findViewById(R.id.list03));
        mGridView3.setTag(13);
        grideAdapter3 = new TagGrideAdapterMenu(ctx);
        mGridView3.setAdapter(grideAdapter3);
        mGridView3.setOnItemClickListener(onItemClickListener);

        mGridView4 = ((MyGridView) mBaseView.findViewById(R.id.list04));
        mGridView4.setTag(14);
        grideAdapter4 = new TagGrideAdapterMenu(ctx);
        mGridView4.setAdapter(grideAdapter4);
        mGridView4.setOnItemClickListener(onItemClickListener);

    }

    private void init() {
    }

    private void goUni(String aid){
        // Opens the mini-program whose name is cached under "wgt_name", at the page path in aid.
        // That path may carry a query string.
        String wgt_name = mcache.getAsString("wgt_name");
        Log.e("----goUni:",aid +"," + wgt_name);
        UniOneFactory.getInstance().showUni(ctx,wgt_name,aid);
    }

    @Override
    protected void onFragmentResume() {
        // Reloads the profile data each time the lazy lifecycle reports the fragment as resumed,
        // so the grids refresh on every visit.
        super.onFragmentResume();
        getinfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The avatar and nickname come from the cached UserBean.myInfoBean, not from the getinfo
        // reply. Glide scales the avatar to 180x180 with a centre crop and shows the launcher icon
        // while it loads.
        GlideApp.with(this)
                .load(UserBean.myInfoBean.getAvator())
                .override(180, 180)
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher)
                .into(avator);
        item_username.setText(" 昵称：" + UserBean.myInfoBean.getNickName());

    }


    private void getinfo() {
        is_have_get_infoing = 1;
        try {
            JSONStringer mJson = new JSONStringer();
            // The request body is {"chk":0}.
            mJson.object().key("chk").value(0L);
            mJson.endObject();
            Log.e("----mJson", mJson.toString());
            connectionManager.ClientPostV2(mJson.toString(), "User/getinfo", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap responseObj, Exception error) {
                    // Only a reply with no error and a non-empty body changes anything. Otherwise
                    // the lists, the header and the in-flight flag stay as they were.
                    if (error == null && !responseObj.isEmpty()) {
                        Log.e("----reout", responseObj.toString());
                        is_have_get_infoing = 0;

                        // Each field gets a new list object here, which is why flushDataList must
                        // run before the grids can show the new entries.
                        num_list = connectionManager.jsonToArrayList(responseObj.getList("list0"));
                        data_list01 = connectionManager.jsonToArrayList(responseObj.getList("list01"));
                        data_list02 = connectionManager.jsonToArrayList(responseObj.getList("list02"));
                        data_list03 = connectionManager.jsonToArrayList(responseObj.getList("list03"));
                        data_list04 = connectionManager.jsonToArrayList(responseObj.getList("list04"));
                        my_info = responseObj;

                        // A reply whose need_login is "yes" posts a logout MessageEvent on the
                        // default EventBus. The lists above are still stored, and the header is
                        // still updated.
                        if(responseObj.getString("need_login").equals("yes")){
                            EventBus.getDefault().post(MessageEvent.getInstance("logout", 0));
                        }

                        // View updates are posted to the UI thread; a fragment that has left its
                        // activity by now skips them.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                getResources();

                                ((TextView) mainView.findViewById(R.id.user_nickname)).setText(""+my_info.get("nickname").toString());
                                int mlen = my_info.get("mobile").toString().length();
                                ((TextView) mainView.findViewById(R.id.user_id)).setText("" + my_info.get("userid").toString());

                            }
                        });

                        // The flag marks that fresh lists arrived. Message 1 makes WDHandler pass
                        // them to the adapters on the handler's thread.
                        replyArrived = true;
                        mHandlerList.sendEmptyMessage(1);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("----", "rrr:77777");
            e.printStackTrace();
            is_have_get_infoing = 0;
        } catch (Exception e){
            Log.e("----", "rrr:88888");
            is_have_get_infoing = 0;
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.act_frag_myinfo;
    }



    /**
     * Created together with the fragment, and it refers back to the fragment only through a weak
     * reference.
     */
    private final WDHandler mHandlerList = new WDHandler(this);

    /**
     * Forwards each message to flushDataList while the fragment can still be reached. Because the
     * reference is weak, a queued message does not keep the fragment alive.
     */
    private static class WDHandler extends Handler {

        private final WeakReference<MyInfoFragment> mActivity;

        public WDHandler(MyInfoFragment activity) {
            mActivity = new WeakReference<MyInfoFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            MyInfoFragment fragment = mActivity.get();
            if (fragment != null) {
                fragment.flushDataList(msg, replyArrived);
                // Cleared after each delivery, so flushDataList receives true only on the first
                // flush after a reply.
                replyArrived = false;
            }
        }
    }

    public void flushDataList(Message msg, boolean replyPending) {
        // Points every adapter at the current list objects and tells each grid to redraw. This is
        // needed after getinfo, because the lists were replaced with new instances that the
        // adapters would not otherwise see.
        grideAdapter0.setData(num_list);
        grideAdapter0.notifyDataSetChanged();

        grideAdapter1.setData(data_list01);
        // Only the first menu adapter is given a tag value, here 1.
        grideAdapter1.setTag(1);
        grideAdapter1.notifyDataSetChanged();


        grideAdapter2.setData(data_list02);
        grideAdapter2.notifyDataSetChanged();

        grideAdapter3.setData(data_list03);
        grideAdapter3.notifyDataSetChanged();


        grideAdapter4.setData(data_list04);
        grideAdapter4.notifyDataSetChanged();


    }


    /**
     * Adapter for the counter grid. It shows one cell per map, with the entry's name and num text.
     */
    public class TagGrideAdapterNum extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        private Context mContext;
        private LayoutInflater mInflater;


        public TagGrideAdapterNum(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(ArrayList<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid shows no cells instead of failing on
            // size().
            if (list == null)
                return 0;
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Cell values are read with toString, so each map must hold non-null "name" and "num"
            // entries.
            final HashMap<String, Object> map = list.get(position);

            // Reuses the recycled cell when the grid passes one. A new ViewHolder looks up both
            // TextViews on every call.
            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.act_my_num_item, null);
            }
            //完成对全部控件的初始化工作
            ViewHolder holder = new ViewHolder(convertView);


            holder.name.setText("" + map.get("name").toString());
            holder.num.setText("" + map.get("num").toString());
            return convertView;
        }


        private class ViewHolder {
            private TextView name;
            private TextView num;
            public ViewHolder(View view){
                name = (TextView) view.findViewById(R.id.name);
                num = (TextView) view.findViewById(R.id.num);
            }
            public ViewHolder getHolder(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (null == holder) {
                    holder = new ViewHolder(view);
                    view.setTag(holder);
                }
                return holder;
            }
        }
    }

    /**
     * Adapter for the four menu grids. Each cell shows the entry's name and loads its "icon"
     * string with Glide.
     */
    public class TagGrideAdapterMenu extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        private Context mContext;
        private int tag = 0;
        private LayoutInflater mInflater;

        public TagGrideAdapterMenu(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Stores an int tag that flushDataList sets on the first menu adapter.
         */
        public void setTag(int tag){
            this.tag = tag;
        }

        public void setData(ArrayList<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, the same as in the counter adapter.
            if (list == null)
                return 0;
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return 10;

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each map must hold non-null "name" and "icon" entries, because both values are read
            // with toString.
            final HashMap<String, Object> map = list.get(position);

            // Reuses the recycled cell when the grid passes one, otherwise inflates
            // act_my_menu_item. Either way, the holder looks up the title and bgimg views again on
            // every call.
            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.act_my_menu_item, null);
            }
            //完成对全部控件的初始化工作
            ViewHolder holder = new ViewHolder(convertView);


            holder.title.setText("" + map.get("name").toString());

            // Glide starts a new load into the cell's bgimg view each time the cell is bound,
            // including when the cell is recycled for another position.
            GlideApp.with(ctx)
                    .load(map.get("icon").toString())
                    .into(holder.image);



            return convertView;
        }


        private class ViewHolder {
            private TextView title;
            private ImageView image;
            public ViewHolder(View view){
                title = (TextView) view.findViewById(R.id.title);
                image = (ImageView) view.findViewById(R.id.bgimg);
            }
            public ViewHolder getHolder(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (null == holder) {
                    holder = new ViewHolder(view);
                    view.setTag(holder);
                }
                return holder;
            }
        }
    }

}
