package com.ixvenor.wzb;

import android.app.Application;

import com.ixvenor.wzb.bean.UserBean;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The application: starts the mini-program bridge with the saved user's session.
 */
public class MspApp extends Application {
    /** The WeChat app id; set the id that WeChat gave this app. */
    public static final String WX_APP_ID = "";
    private static MspApp application;
    private IWXAPI wxApi;

    public static MspApp getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        UniOneFactory.getInstance().init(this);
        useSavedUser();
    }

    /** Loads the user that Login saved and hands its session to the mini-program bridge. */
    public static void useSavedUser() {
        new UserBean().myInfoBean();
        UniOneFactory.getInstance().setSkey(UserBean.myInfoBean.getSkey());
        UniOneFactory.getInstance().setUuid(UserBean.myInfoBean.getUuId());
    }

    public IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
            wxApi.registerApp(WX_APP_ID);
        }
        return wxApi;
    }
}
