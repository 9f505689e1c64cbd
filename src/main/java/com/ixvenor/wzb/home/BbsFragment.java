/*
 * Shows one web page inside a lazily created fragment and routes its navigation and file uploads
 * through Android. The page address comes from newInstance, and initView builds the WebView and
 * loads it. The WebViewClient sends install links and non-web schemes to the system as VIEW
 * intents and keeps web links inside the view. File inputs on the page open a system picker with
 * startActivityForResult. The pending upload callback is kept in a field until onActivityResult
 * answers it by request code. EventBus registration in onAttach is paired with unregistering in
 * onDestroy.
 */
package com.ixvenor.wzb.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.ixvenor.wzb.Fragment.AbstractSimpleLazyLifeCycleFragment;
import com.ixvenor.wzb.ProgressHUD;
import com.ixvenor.wzb.R;
import com.ixvenor.wzb.api.MessageEvent;
import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BbsFragment extends AbstractSimpleLazyLifeCycleFragment {

    /**
     * Keeps the context for the intents fired from the WebViewClient and opens the ACache store;
     * registering here relies on onDestroy to unregister.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx=context;
        mcache=ACache.get(context);

        EventBus.getDefault().register(this);
    }
    /**
     * Callback for the older openFileChooser path; it holds at most one pending pick and is nulled
     * once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback for onShowFileChooser, which gets an array of Uris; like the older one, it is
     * cleared after use.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    /**
     * Request codes that tell onActivityResult which of the two callbacks to complete.
     */
    public final static int FILECHOOSER_RESULTCODE=5173;
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;

    public int limit=10;
    public int offset=0;

    /**
     * Only index goes into the arguments Bundle; url is written straight to the field, which
     * initWebView reads when the view is built.
     */
    public static BbsFragment newInstance(int index, String url) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        BbsFragment tabFragment = new BbsFragment();
        tabFragment.url = url;
        tabFragment.setArguments(bundle);
        return tabFragment;
    }

    private String url = "";
    public ArrayList<HashMap<String, Object>> moneyList=new ArrayList<HashMap<String, Object>> ();
    public HashMap<String, Object> shareDic=new HashMap<String, Object> ();
    private LinearLayout xlist,line_money;
    private  Context ctx;
    private View mBaseView;
    private  WebView webView;
    private String type="share1";
    private int select_money=-1;
    @Override
    protected void initView(View view) {
        View statusBarView = view.findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();  // 获取控件的布局对象
        // Sizes the placeholder to the status bar height so the page starts below it; the layout
        // must contain statusBarView and user_webview.
        layoutParams.height = getStatusBarHeight();
        mBaseView=view;
        webView=(WebView)view.findViewById(R.id.user_webview);
        initWebView();
    }

    private void initWebView(){
        //设置webview的属性
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Hands off to the String overload, which returns null, so WebView fetches every
                // resource itself.
                return  shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){

                Uri url = request.getUrl(); // 获取重定向后的 URL
                Log.d("重定向", "URL: " +url.toString());
                // A contains check, so the install address still matches with a query string or
                // extra path; the system VIEW intent opens it and returning true keeps the WebView
                // from loading it.
                if (url.toString().contains("https://www.downloads.example/install")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(url);
                    startActivity(intent);
                    return true;
                } else if(!url.toString().startsWith("http://")&&!url.toString().startsWith("https://")&&!url.toString().startsWith("/")&&!url.toString().startsWith("javascript")){
                    // 非网页链接交给系统处理
                    try {
                        Intent intent =new Intent(Intent.ACTION_VIEW,Uri.parse(url.toString()));
                        ctx.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else{
                    // Web links are loaded into the same view by hand, and then the base class
                    // result is returned.
                    view.loadUrl(url.toString());
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return  null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
//        Android低版本兼容代码
        webView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // The legacy overloads carry no @Override and chain down to the three-argument
                // form; acceptType and capture are not used, so the picker always asks for any
                // type.
                openFileChooser(uploadMsg, "*/*");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                mUploadMessage = uploadFile;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A callback still waiting is answered with null first, because WebView expects
                // each callback to be completed, and a newer one replaces it.
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
                mUploadMessage5 = filePathCallback;
                // createIntent builds the picker intent from the accept attributes of the page's
                // file input.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                } catch (ActivityNotFoundException e) {
                    // No activity can pick, so the callback is dropped and false tells WebView no
                    // chooser was shown.
                    mUploadMessage5 = null;
                    return false;
                }
                return true;
            }
        });

        WebSettings s = webView.getSettings();
        //设置此方法，可在webView中调用js代码
        s.setJavaScriptEnabled(true);

        // Drops the JavaScript bridge object that older WebView builds add under this name, so
        // pages cannot reach it.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        s.setAllowContentAccess(true); // 默认可以
        s.setDatabaseEnabled(true);
        s.setDomStorageEnabled(true);

        // 其他操作
        s.setAppCacheEnabled(false); //设置应用缓存功能,默认为false
        // With the app cache off and LOAD_NO_CACHE set, each load comes from the network.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSavePassword(false); //不保存密码
        s.setSaveFormData(false); //不保存表单数据
        s.setUseWideViewPort(true); //将图片调整到适合webView的大小
        s.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        // https 页面不加载 http 混合内容
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Loads the address set by newInstance, or an empty string when none was given.
        webView.loadUrl(this.url);
    }


    /** Hands the picked file to the page's waiting callback, null when the chooser was cancelled. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or missing data yields null; for example, RESULT_CANCELED sends null instead
        // of a one-element array.
        Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
        // Only the callback that matches the request code and is still pending gets the result;
        // the other branch is then skipped.
        if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5 && mUploadMessage5 != null) {
            mUploadMessage5.onReceiveValue(result == null ? null : new Uri[]{result});
            mUploadMessage5 = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onAttach.
        EventBus.getDefault().unregister(this);
    }

    private void initWebViewSettings() {
    }

    public void LoadUrl(String code){

    }


    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bbs;
    }
    protected ACache mcache;
    protected ProgressHUD hud;
    public UserBean userBean;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMessage(MessageEvent type){

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
