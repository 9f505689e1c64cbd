/* Replacement for the BaseOkHttp library's JSON reply listener (not served by a registry). */
package com.kongzue.baseokhttp.listener;

import com.kongzue.baseokhttp.util.JsonMap;

public interface JsonResponseListener {
    /** response is never null: empty on a failed request, with error set. */
    void onResponse(JsonMap response, Exception error);
}
