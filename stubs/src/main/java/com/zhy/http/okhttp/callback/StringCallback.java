/* Replacement for okhttp-utils' StringCallback (not served by a registry): the reply as text. */
package com.zhy.http.okhttp.callback;

public abstract class StringCallback {
    public abstract void onResponse(String response);
}
