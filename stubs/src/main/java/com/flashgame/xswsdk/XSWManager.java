/* Plain stand-in for a task-wall ad SDK (ad service, not served by a registry): shows whose task list would open. */
package com.flashgame.xswsdk;

import android.content.Context;
import android.widget.Toast;

public class XSWManager {
    public static void open(Context context, String userId) {
        Toast.makeText(context, "reward tasks of user " + userId, Toast.LENGTH_SHORT).show();
    }
}
