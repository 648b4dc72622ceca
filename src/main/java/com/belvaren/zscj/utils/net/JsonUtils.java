/*
 * Turns parsed JSON into plain Java collections by recursing through convert: every nested object
 * becomes a HashMap, every nested array becomes an ArrayList, and every other value becomes its
 * String form.
 */
package com.belvaren.zscj.utils.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 转换：对象成 Map，数组成 List，其余值成 String（JSON null 成 "null"，界面按此比较）
 */
public class JsonUtils {

    public static List parseJsonArray(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(convert(array.get(i)));
        }
        return list;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return parseJsonArray((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            // Values are converted recursively, so nesting of any depth is preserved. Key order is
            // not kept, because the result is a HashMap.
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(obj.get(key)));
            }
            return map;
        }
        // Numbers and booleans become text, for example 3 becomes "3", and JSONObject.NULL becomes
        // "null".
        return String.valueOf(value);
    }
}
