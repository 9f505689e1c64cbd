/* Stand-in for the mini-program host SDK (a whole host program, not served): how to open a mini-program. */
package io.dcloud.feature.unimp.config;

import org.json.JSONObject;

public class UniMPOpenConfiguration {
    public String path;
    public Class<?> splashClass;
    public JSONObject extraData = new JSONObject();
}
