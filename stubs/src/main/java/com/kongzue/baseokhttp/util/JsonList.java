/* Replacement for the BaseOkHttp library's JsonList (not served by a registry): a JSON array as a list. */
package com.kongzue.baseokhttp.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public class JsonList extends ArrayList<Object> {

    public JsonList() {
    }

    JsonList(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            add(JsonMap.wrap(array.get(i)));
        }
    }

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }
}
