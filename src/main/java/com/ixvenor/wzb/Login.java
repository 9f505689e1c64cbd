/*
 * Signs a user in. The button reads the mobile and password fields and posts them as JSON to
 * Member/login through the inherited ClientPostV2. On a reply whose success field is "yes", it
 * saves the reply, refreshes the shared user, opens HomeActivity and closes this screen. The
 * waiting dialog is kept in the inherited hud field and dismissed when the reply arrives on the
 * main thread.
 */
package com.ixvenor.wzb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixvenor.wzb.bean.UserBean;
import com.ixvenor.wzb.tools.ACache;
import com.ixvenor.wzb.tools.ConnectionManager;
import com.ixvenor.wzb.util.T;
import com.kongzue.baseokhttp.listener.JsonResponseListener;
import com.kongzue.baseokhttp.util.JsonMap;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Sign-in: posts mobile and password to Member/login, saves the user and returns to HomeActivity.
 */
public class Login extends ConnectionManager {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String mobile = ((EditText) findViewById(R.id.mobile)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // Mobile is trimmed but the password is taken as typed, so spaces count. An empty field
        // stops here with a toast and sends no request.
        if (mobile.isEmpty() || password.isEmpty()) {
            T.showShort(this, "请输入手机号和密码");
            return;
        }
        try {
            JSONStringer json = new JSONStringer();
            json.object().key("mobile").value(mobile).key("password").value(password).endObject();
            // The dialog is shown only after the JSON is built, so a JSONException leaves no
            // dialog open.
            hud = ProgressHUD.show(this, "正在登录，请稍后……", true, true, null);
            ClientPostV2(json.toString(), "Member/login", new JsonResponseListener() {
                @Override
                public void onResponse(JsonMap response, Exception error) {
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    // On a network or HTTP error the map is empty, so error is tested first and
                    // success is read only from a real reply.
                    if (error == null && response.getString("success").equals("yes")) {
                        ACache cache = ACache.get(Login.this);
                        cache.put(UserBean.USER_KEY, response.toString());
                        cache.put("wgt_name", response.getString("wgt_name"));
                        // Must come after the cache writes: it rereads the saved reply so later
                        // requests carry the new skey.
                        MspApp.useSavedUser();
                        Intent intent = new Intent(Login.this, HomeActivity.class);
                        // CLEAR_TOP removes any activities above an existing HomeActivity, and
                        // finish() drops this screen from the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        T.showShort(Login.this, error != null ? "网络不可用" : response.getString("str"));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
