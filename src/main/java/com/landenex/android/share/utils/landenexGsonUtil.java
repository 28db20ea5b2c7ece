/*
 * Converts between objects and JSON text through one lazily created Gson instance that all methods
 * share.
 */
package com.landenex.android.share.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON util
 */

public class landenexGsonUtil {

    private static Gson gson;

    /**
     * The method is synchronized so that concurrent first calls still create only one instance; it
     * uses the default GsonBuilder settings.
     */
    private static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    /**
     * BEAN转JSON
     */
    public static String toJson(Object object) {
        return getGson().toJson(object);
    }

    /**
     * JSON转BEAN，解析失败时返回新建实例
     */
    public static <T> T fromJson(String json, Class<T> tClass) {
        // On a parse exception the method falls back to tClass.newInstance(), which needs an
        // accessible no-arg constructor; if that also fails, it returns null. Gson itself returns
        // null for null or empty input.
        T t = null;
        try {
            t = getGson().fromJson(json, tClass);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                t = tClass.newInstance();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return t;
    }

    public static <T> List<T> toList(String json, Class<T> tClass) {
        List<T> mList = new ArrayList<>();

        // Null or "" yields an empty list. Any other input must be a JSON array, because malformed
        // or non-array text throws here instead of being caught.
        if (TextUtils.isEmpty(json)) return mList;

        JsonArray array = getGson().fromJson(json, JsonArray.class);
        for (int i = 0; i < array.size(); i++) {
            mList.add(getGson().fromJson(array.get(i), tClass));
        }

        return mList;
    }
}
