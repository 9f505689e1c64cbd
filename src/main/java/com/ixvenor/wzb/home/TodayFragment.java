/*
 * Loads a page of list items from the "Zibo/getlist" endpoint and shows them in a grid, lazily
 * through the parent fragment's life cycle. Each fragment resume resets paging to offset 0 and
 * limit 20 and posts the JSON request through the shared static ConnectionManager. The response
 * callback converts the "list" array into dataListTmp, raises pendingReplies and posts message 1
 * (replace) or 2 (append) to a static handler. The handler, holding the fragment weakly, calls
 * flushDataList, which moves dataListTmp into dataList and refreshes the adapter, which renders
 * each row's title and rounded image.
 */
package com.ixvenor.wzb.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;
import com.ixvenor.wzb.Fragment.AbstractSimpleLazyLifeCycleFragment;
import com.ixvenor.wzb.GlideApp;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.UniOneFactory;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.tools.GlideCornerTransform;
import com.ixvenor.wzb.widget.MyGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.namee.permissiongen.PermissionGen;

import org.json.JSONException;
import org.json.JSONStringer;

public class TodayFragment extends AbstractSimpleLazyLifeCycleFragment {

    private Context ctx;
    /**
     * Static, so every instance of the fragment shares one connection manager.
     */
    private static ConnectionManager connectionManager = new ConnectionManager();

    //粗状ListView数据
    private MyGridView mListView;
    private TagGrideAdapter mAdapter;
    /**
     * Static, so it is shared by every instance. Each response raises it and each handled message
     * lowers it, so a message is applied only while a response is waiting to be flushed.
     */
    private static int pendingReplies = 0;

    /**
     * Paging values sent with each request; an offset of 0 makes the reply replace the list
     * instead of appending to it.
     */
    public int limit = 20;
    public int offset = 0;

    public UserBean userBean;
    /**
     * dataList is the list the adapter renders, since setData hands it the same reference;
     * dataListTmp holds the latest page until the handler flushes it.
     */
    public ArrayList<HashMap<String, Object>> dataList = new ArrayList();
    public ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList();

    public String stype = "ya";
    private String my_city = "\u57ce\u5e02";

    //wgt
    protected ACache mcache;
    private MyGridView mGridView1;

    public static TodayFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);
        TodayFragment ui = new TodayFragment();
        ui.setArguments(args);
        return ui;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.act_frag_zibo;
    }

    /**
     * Stores the context and cache before initView runs, because the adapter and goUni use them. A
     * new UserBean is built only when the static myInfoBean is unset; otherwise userBean stays
     * null.
     */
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

    @Override
    public void onResume() {
        super.onResume();
    }

    private View mBaseView;
    @Override
    public void initView(View baseView) {
        mBaseView = baseView;

        // The status bar spacer is given the status bar height so the content starts below it.
        View statusBarView = mBaseView.findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        Log.e("----", "height:"+layoutParams.height);
        fullScreen(getActivity());

        mListView = baseView.findViewById(R.id.listview);
        mAdapter = new TagGrideAdapter(ctx);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> data = dataList.get(position);
            }
        });
    }

    /**
     * Every resume starts again from the first page, so the reply arrives as message 1 and
     * replaces what is shown.
     */
    @Override
    protected void onFragmentResume() {
        super.onFragmentResume();
        offset=0;limit=20;
        initDatas();
    }

    private JsonMap reout_index = null;
    /**
     * View changes are posted to the UI thread; if the fragment is detached and getActivity
     * returns null, nothing happens, and the text is set only when "notify_txt" is present.
     */
    private void initInfoAll(JsonMap reoutDesc){
        Activity activity = getActivity();
        if (activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(reoutDesc.containsKey("notify_txt")){((TextView)mainView.findViewById(R.id.notify_txt)).setText(""+reoutDesc.getString("notify_txt"));}
                }
            });
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * With the defaults the body is {"limit":20,"offset":0}; a JSON building failure is only
     * logged and no request is sent.
     */
    private void initDatas() {
        try {
            JSONStringer jsonStr = new JSONStringer();
            jsonStr.object();
            jsonStr.key("limit").value(limit);
            jsonStr.key("offset").value(offset);
            jsonStr.endObject();
            Log.i("----mJson2.toString()",jsonStr.toString());

            connectionManager.ClientPostV2(jsonStr.toString(), "Zibo/getlist", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap response, Exception error) {
                    // A failed load keeps the shown list.
                    if (error != null) return;
                    try {
                        Log.i("----list-info",response.getList("list").toString());
                        // Clearing empties the previous page's list object before the field is
                        // pointed at the newly converted list; if the conversion throws after the
                        // clear, the empty list is what gets flushed.
                        dataListTmp.clear();
                        dataListTmp = connectionManager.jsonToArrayList(response.getList("list"));
                    } catch (Exception e) {e.printStackTrace();}
                    // Raised before the message is posted, even when parsing failed, so the
                    // handler treats this reply as pending.
                    pendingReplies++;
                    // For example, offset 0 sends message 1 and replaces the list, while offset 20
                    // sends message 2 and appends.
                    if (offset == 0) {
                        mHandler.sendEmptyMessage(1);
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }
                }
            });
        } catch (JSONException e) {e.printStackTrace();} catch (Exception e) {}
    }

    /**
     * Changes are applied only when replyPending is true. Messages other than 1 or 2 do nothing.
     */
    public void flushDataList(Message msg, boolean replyPending) {
        // Replace case: with 20 rows shown and 15 received, 15 rows remain; dataListTmp is cleared
        // so the same page cannot be applied again.
        if ((msg.what == 1) && replyPending) {
            dataList.clear();
            dataList.addAll(dataListTmp);
            mAdapter.setData(dataList);
            mAdapter.notifyDataSetChanged();
            dataListTmp.clear();
        } else if (msg.what == 2 && replyPending) {
            // Append case: 20 shown plus 20 received gives 40; an empty page leaves the rows as
            // they are but still refreshes the adapter.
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
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment, which is where flushDataList then runs.
     */
    private final mainHandler mHandler = new mainHandler(this);
    private static class mainHandler extends Handler {
        /**
         * Weak, so a queued message cannot keep the fragment alive. If the fragment is gone, the
         * message is dropped and pendingReplies stays as it was.
         */
        private final WeakReference<TodayFragment> mActivity;
        public mainHandler(TodayFragment activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            TodayFragment theActivity = mActivity.get();
            if (theActivity != null) {
                // The counter is lowered after every delivered message, whether or not a change
                // was applied.
                theActivity.flushDataList(msg, pendingReplies > 0);
                pendingReplies--;
            }
        }

    }

    /**
     * Opens the widget whose name was cached under "wgt_name", passing the given name along.
     */
    private void goUni(String uniname) {
        String wgtname = mcache.getAsString("wgt_name");
        UniOneFactory.getInstance().showUni(ctx,wgtname, uniname);
    }

    /* 申请所需权限 */
    private void getPermission() {
        // Requests these three permissions with request code 100 through PermissionGen.
        String[] PERMISSIONS_LOCATION = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES
        };
        PermissionGen.needPermission(this, 100, PERMISSIONS_LOCATION);
    }


    /**
     * 列表适配器
     */
    public class TagGrideAdapter extends BaseAdapter {
        /**
         * Starts empty and is replaced by reference in setData, so the adapter shows whatever
         * dataList holds when notifyDataSetChanged is called.
         */
        private ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        private LayoutInflater mInflater;
        private Context mContext;

        public void setData(ArrayList<HashMap<String, Object>> list) {
            this.list = list;
        }

        public TagGrideAdapter(Context context) {
            this.mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map, so row data is read from dataList
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Each row must contain "title" and "image" keys; calling toString on a missing key
            // throws a NullPointerException.
            final HashMap<String, Object> data = list.get(position);
            if (view == null) {
                // A recycled view is reused as is; only a missing one is inflated.
                view = View.inflate(ctx, R.layout.act_frag_zibo_item, null);
            }
            // A new holder is built on every call, so the child views are looked up again for each
            // row.
            ViewHolder holder = new ViewHolder(view);
            holder.name.setText(""+data.get("title").toString());
            // Loads the image URL with Glide and rounds its corners with a radius of 30.
            GlideApp.with(ctx).load(data.get("image").toString()).transform(new GlideCornerTransform(ctx,30.0F)).into(holder.image);
            return view;
        }

        private class ViewHolder {
            private TextView name;
            private TextView price;
            private ImageView image;
            private ImageView bg_img;
            public ViewHolder(View view) {
                name = view.findViewById(R.id.title);
                price = view.findViewById(R.id.price);
                image = view.findViewById(R.id.image);
            }
            public ViewHolder getHolder(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder(view);
                    view.setTag(holder);
                }
                return holder;
            }
        }
    }//Adapter



    /**
     * The item view must itself be an ImageView, otherwise the cast throws a ClassCastException.
     */
    public class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }

    }


}
