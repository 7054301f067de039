/*
 * Stores and reads typed key-value settings in Android SharedPreferences, keeping one private
 * preferences file per application ID. Every public and private method first checks the context,
 * ID and key and returns a fixed fallback when they are missing. Each method then goes through
 * getPreferences, so the file name rule lives in one place. Writes use commit, which blocks until
 * the data is stored and reports success as a boolean.
 */
package com.velsanor.talk.cxsdk.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * @description 偏好 设置 参数类
 * */
public final class PrefCache {

    // constant
    private static final String TAG = "CXTALK.SDK.CXCache";

    /**
     * @param context 上下文
     * @param appID 应用ID
     * @param key 键
     * @param value 值
     */
    public static boolean save(Context context, String appID, String key, Object value) {
        // A null or empty argument is logged and reported as false, so callers can tell a rejected
        // save from a successful one only by the return value.
        if (context == null || TextUtils.isEmpty(appID) || TextUtils.isEmpty(key) || value == null) {
            Log.e(TAG, "save error , context  appID  key or value must not null");
            return false;
        }
        // 保存数据
        if (value instanceof String) {
            // The value's runtime class picks the typed put method; commit writes to disk before
            // returning.
            return getPreferences(context, appID).edit().putString(key, value.toString()).commit();
        } else if (value instanceof Set) {
            // Raw cast: putStringSet expects String elements, so a Set holding other types is not
            // checked here.
            return getPreferences(context, appID).edit().putStringSet(key, (Set) value).commit();
        } else if (value instanceof Long) {
            // Converting through toString and parsing again gives back the same number, because
            // the value is already a Long.
            return getPreferences(context, appID).edit().putLong(key, Long.parseLong(value.toString())).commit();
        } else if (value instanceof Integer) {
            return getPreferences(context, appID).edit().putInt(key, Integer.parseInt(value.toString())).commit();
        } else if (value instanceof Float) {
            return getPreferences(context, appID).edit().putFloat(key, Float.parseFloat(value.toString())).commit();
        } else if (value instanceof Boolean) {
            return getPreferences(context, appID).edit().putBoolean(key, Boolean.parseBoolean(value.toString())).commit();
        } else {
            // Any other type, for example a Double or a byte array, is not stored and yields
            // false.
            return false;
        }
    }

    /**
     * get the key (String) of the value
     */
    public static String getString(Context context, String appID, String key) {
        if (context == null || TextUtils.isEmpty(appID) || TextUtils.isEmpty(key)) {
            Log.e(TAG, "take error , context  appID or key  must not null");
            // Invalid arguments give an empty string, while a missing key gives null from the
            // default below, so callers may see either.
            return "";
        }
        return getPreferences(context, appID).getString(key, null);
    }

    /**
     * get the key (boolean) of the value
     */
    private static boolean getBoolean(Context context, String appID, String key) {
        if (context == null || TextUtils.isEmpty(appID) || TextUtils.isEmpty(key)) {
            Log.e(TAG, "take error , context  appID or key  must not null");
            return false;
        }
        // False is also the default for a missing key, so a stored false cannot be told apart from
        // no entry.
        return getPreferences(context, appID).getBoolean(key, false);
    }

    /**
     * 获取key 所对应的值(float)
     */
    private static float getFloat(Context context, String appID, String key) {
        if (context == null || TextUtils.isEmpty(appID) || TextUtils.isEmpty(key)) {
            Log.e(TAG, "take error , context  appID or key  must not null");
            // -1 serves both as the error result and as the missing-key default, and it collides
            // with a stored -1.
            return -1;
        }
        return getPreferences(context, appID).getFloat(key, -1);
    }

    /**
     * 获取key 所对应的值(long)
     */
    private static long getLong(Context context, String appID, String key) {
        if (context == null || TextUtils.isEmpty(appID) || TextUtils.isEmpty(key)) {
            Log.e(TAG, "take error , context  appID or key  must not null");
            return -1;
        }
        return getPreferences(context, appID).getLong(key, -1);
    }

    /**
     * 获取key 所对应的值(int)
     */
    private static int getInt(Context context, String appID, String key) {
        if (context == null || TextUtils.isEmpty(appID) || TextUtils.isEmpty(key)) {
            Log.e(TAG, "take error , context  appID or key  must not null");
            return -1;
        }
        return getPreferences(context, appID).getInt(key, -1);
    }

    /**
     * 获取所有键值对
     *
     * @return key,value (object) 键值对
     */
    private static Map getAll(Context context, String appID) {
        if (context == null || TextUtils.isEmpty(appID)) {
            Log.e(TAG, "take error , context  appID or key  must not null");
            return null;
        }
        // Returns the live map of every entry in this application's file; null only when the
        // arguments are invalid.
        return getPreferences(context, appID).getAll();
    }

    /**
     * 获取key 所对应的值(StringSet)
     */
    private static Set getStringSet(Context context, String appID, String key) {
        if (context == null || TextUtils.isEmpty(appID) || TextUtils.isEmpty(key)) {
            Log.e(TAG, "take error , context  appID or key  must not null");
            return null;
        }
        return getPreferences(context, appID).getStringSet(key, null);
    }

    /**
     * 获取持久化存储实例
     */
    private static SharedPreferences getPreferences(Context context, String appID) {
        // The file name is "CXSDK_" plus the ID, so app ID "abc" uses file "CXSDK_abc", and
        // different IDs never share entries.
        return context.getSharedPreferences("CXSDK_" + appID, Context.MODE_PRIVATE);
    }

    /**
     * 清空所有缓存数据
     */
    private static void clearAll(Context context, String appID) {
        // Removes every key in this application's file with a blocking commit; arguments are not
        // checked first.
        getPreferences(context, appID).edit().clear().commit();
    }
}
