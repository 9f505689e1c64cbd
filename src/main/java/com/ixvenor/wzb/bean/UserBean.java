package com.ixvenor.wzb.bean;

import com.ixvenor.wzb.MspApp;
import com.ixvenor.wzb.tools.ACache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user. Login saves the sign-in reply in the cache under USER_KEY; myInfoBean() reads
 * it back into the shared myInfoBean (empty values when nobody has signed in).
 */
public class UserBean {
    public static final String USER_KEY = "user";
    public static UserBean myInfoBean;

    private JSONObject user = new JSONObject();

    public void myInfoBean() {
        String saved = ACache.get(MspApp.getApplication()).getAsString(USER_KEY);
        if (saved != null) {
            try {
                user = new JSONObject(saved);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        myInfoBean = this;
    }

    public String getSkey() {
        return user.optString("skey");
    }

    public String getUuId() {
        return user.optString("uuid");
    }

    public String getMcode() {
        return user.optString("mcode");
    }

    public String getAvator() {
        return user.optString("avator");
    }

    public String getNickName() {
        return user.optString("nickname");
    }

    public String getMobile() {
        return user.optString("mobile");
    }
}
