package com.ixvenor.wzb;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvenor.wzb.api.MessageToday;

import org.greenrobot.eventbus.EventBus;

/**
 * Plain stand-in for the reward video ad network (no ad SDK is named in the app, and none is
 * rebuilt here). A shown ad ends on the main thread's next turn and posts MessageToday "closeAd"
 * with the ad's type.
 */
public class RewardVideoAd {
    private static final RewardVideoAd INSTANCE = new RewardVideoAd();
    public String uuid = "";
    public boolean loaded;

    public static RewardVideoAd getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String uuid) {
        this.uuid = uuid;
    }

    public void loadAd(Context context) {
        loaded = true;
    }

    public void showAd(Context context, String uuid, final int type) {
        Log.e("----", "reward ad shown to " + uuid + ", type " + type);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(MessageToday.getInstance("closeAd", type));
            }
        });
    }
}
