package com.ixvenor.wzb;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The splash view that the mini-program host shows while a mini-program opens.
 */
public class MySplashView extends FrameLayout {
    public MySplashView(Context context) {
        super(context);
    }
}
