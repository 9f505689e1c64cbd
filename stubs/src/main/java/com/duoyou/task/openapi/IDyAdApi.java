/* Plain stand-in for a task-wall ad SDK (ad service, not served by a registry). */
package com.duoyou.task.openapi;

import android.content.Context;

public interface IDyAdApi {
    void jumpAdList(Context context, String userId, int type);
}
