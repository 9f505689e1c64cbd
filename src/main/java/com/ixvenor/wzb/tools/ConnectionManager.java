/*
 * Sends requests to the server on one shared OkHttp client. Each URL is the base address plus a
 * path plus the current user's skey as a query parameter. ClientPostV2 posts JSON and parses the
 * reply into a JsonMap, and ClientFile posts multipart form data and passes on the raw text. Both
 * run the network call off the main thread and then post the result through one main-thread
 * Handler, so callbacks may touch views. jsonToArrayList turns a reply list into the map rows the
 * list screens use.
 */
package com.ixvenor.wzb.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvenor.wzb.Fragment.BaseActivity;
import com.ixvenor.wzb.ProgressHUD;
import com.ixvenor.wzb.bean.UserBean;
import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the server: POSTs to API_URL + path with the signed-in user's skey, and hands the reply
 * over on the main thread. Activities that load data extend it; fragments hold an instance.
 */
public class ConnectionManager extends BaseActivity {
    public static final String API_URL = "https://api.example/Gapi/";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for all calls, so connections and threads are shared.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Every result is posted through this Handler, so callbacks run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set and dismissed by subclasses around their requests.
     */
    protected ProgressHUD hud;

    /** API_URL, or the system property api.url when it is set. */
    public static String apiUrl() {
        // The system property wins when set, so the base address can be changed without editing
        // the constant.
        return System.getProperty("api.url", API_URL);
    }

    private static Request.Builder request(String path) {
        // Before any user is loaded, the skey is an empty string and the parameter is still added.
        String skey = UserBean.myInfoBean == null ? "" : UserBean.myInfoBean.getSkey();
        // The path is appended to the base as text, so Member/login becomes the base plus
        // Member/login?skey=…; an address HttpUrl cannot parse throws here.
        return new Request.Builder().url(okhttp3.HttpUrl.get(apiUrl() + path).newBuilder()
                .addQueryParameter("skey", skey).build());
    }

    /** Posts json; the listener gets the reply, or an empty map and the error. */
    public void ClientPostV2(String json, String path, final JsonResponseListener listener) {
        // enqueue returns at once, and the callbacks below run on an OkHttp worker thread.
        CLIENT.newCall(request(path).post(RequestBody.create(json, JSON)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The listener always gets a non-null map: empty on failure, with the IOException
                // as the error.
                deliver(listener, new JsonMap(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response and its body on every path.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // A non-2xx status becomes an error. A 404, for example, reaches the
                        // listener as "HTTP 404" with an empty map.
                        throw new IOException("HTTP " + r.code());
                    }
                    // A body that JsonMap cannot parse, or any other exception here, falls into
                    // the catch below.
                    deliver(listener, new JsonMap(r.body().string()), null);
                } catch (Exception e) {
                    deliver(listener, new JsonMap(), e);
                }
            }
        });
    }

    private static void deliver(final JsonResponseListener listener, final JsonMap map, final Exception error) {
        // Posting, not calling directly, moves the listener to the main thread.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(map, error);
            }
        });
    }

    /** Uploads json and the files as multipart form data; the callback gets the reply text. */
    public void ClientFile(String json, String path, ArrayList<File> files, final StringCallback callback) {
        // The JSON goes in a form field named json, followed by one file[] part per file, each
        // carrying the file's name.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("json", json);
        for (File file : files) {
            body.addFormDataPart("file[]", file.getName(),
                    RequestBody.create(file, MediaType.get("application/octet-stream")));
        }
        CLIENT.newCall(request(path).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed upload is only logged, and the callback is not called.
                Log.e("ConnectionManager", path + ": " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String text;
                try (Response r = response) {
                    // The body is read whatever the status, so the callback also gets error pages
                    // as text.
                    text = r.body().string();
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(text);
                    }
                });
            }
        });
    }

    /**
     * Keeps only entries that are maps and copies each into a new HashMap; other entries are
     * skipped. A list of one object and one string gives a single row. An empty list gives an
     * empty result.
     */
    public ArrayList<HashMap<String, Object>> jsonToArrayList(JsonList list) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map) {
                result.add(new HashMap<String, Object>((Map<String, Object>) item));
            }
        }
        return result;
    }

    public static boolean isConn(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // True only when there is an active network and it is connected. A missing service or no
        // active network gives false.
        return info != null && info.isConnected();
    }
}
