/* Plain stand-in for a task-wall ad SDK (ad service, not served by a registry): shows whose task list would open. */
package com.duoyou.task.openapi;

import android.content.Context;
import android.widget.Toast;

public class DyAdApi {
    private static final IDyAdApi API = new IDyAdApi() {
        @Override
        public void jumpAdList(Context context, String userId, int type) {
            Toast.makeText(context, "task list of user " + userId, Toast.LENGTH_SHORT).show();
        }
    };

    public static IDyAdApi getDyAdApi() {
        return API;
    }
}
