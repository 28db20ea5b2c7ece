/*
 * Turns a parameter map into a request body or query, wraps it in an HttpTask inside a FutureTask,
 * and runs it on one shared thread pool. GET and post send the map as a URL-encoded string.
 * postJson first adds nonce, timestamp and sign entries to the caller's map. Every submitted
 * FutureTask is also kept in a shared static list until cancelAllRequest cancels and clears the
 * list, so finished tasks remain there until then.
 */
package com.landenex.android.share.http;

import com.landenex.android.share.utils.landenexGsonUtil;
import com.landenex.android.share.utils.landenexMD5;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpRequest {
    private static List<FutureTask<String>> futureTaskList = new ArrayList<>(); //保存http请求的集合

    //静态初始化线程池
    private static ExecutorService executors = new ThreadPoolExecutor(
            5,
            Integer.MAX_VALUE, 20L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    public static void get(String url, Map<String, String> params, HttpRequestCallBack callBack) {
        get(url, params, null, callBack);
    }

    public static void get(String url, Map<String, String> params, Map<String, String> header,
                           HttpRequestCallBack callBack) {
        FutureTask<String> future = new FutureTask<>(
                new HttpTask(url, getParamStr(params), header, HttpTask.HTTP_METHOD_GET, callBack));
        // Added before execution so that cancelAllRequest can reach the task even while it is
        // still queued.
        futureTaskList.add(future);
        // Five core threads take work first. Once 128 tasks are queued, more threads are started
        // with no practical cap, and each exits after 20 idle seconds. If a task is rejected, the
        // oldest queued task is dropped instead.
        executors.execute(future);
    }

    public static void post(String url, Map<String, String> params, HttpRequestCallBack callBack) {
        post(url, params, null, callBack);
    }

    public static void post(String url, Map<String, String> params, Map<String, String> header,
                            HttpRequestCallBack callBack) {
        FutureTask<String> future = new FutureTask<>(
                new HttpTask(url, getParamStr(params), header, HttpTask.HTTP_METHOD_POST,
                             callBack));
        futureTaskList.add(future);
        executors.execute(future);
    }

    public static void postJson(String url, Map<String, String> params,
                                HttpRequestCallBack callBack) {
        postJson(url, params, null, callBack);
    }

    public static void postJson(String url, Map<String, String> params, Map<String, String> header,
                                HttpRequestCallBack callBack) {
        FutureTask<String> future = new FutureTask<>(
                new HttpTask(url, getParamJson(params), header, HttpTask.HTTP_METHOD_POST,
                             callBack));
        futureTaskList.add(future);
        executors.execute(future);
    }

    /**
     * Writes into the caller's map, so params must be non-null and mutable. The sign is computed
     * last so that it covers the nonce and the timestamp.
     */
    private static String getParamJson(Map<String, String> params) {
        params.put("nonce", landenexMD5.getNonce());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("sign", getSign(params));

        return landenexGsonUtil.toJson(params);
    }

    private static String getParamStr(Map<String, String> params) {
        // A null or empty map gives an empty string, and HttpTask then appends no query.
        if (params == null || params.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue()));
            sb.append("&");
        }
        // Drops the trailing '&'. For {a=1, b=x y} the builder holds "a=1&b=x+y&" and the result
        // is "a=1&b=x+y". Keys are not encoded, and the order follows the map's iteration.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * cancel all request.
     */
    public static void cancelAllRequest() {
        for (int i = 0; i < futureTaskList.size(); i++) {
            // cancel(true) interrupts a running task's thread, and HttpTask checks that flag so it
            // skips its callback. A task that is still queued never starts.
            futureTaskList.get(i).cancel(true);
        }
        futureTaskList.clear();
    }

    /**
     * sign
     */
    private static String getSign(Map<String, String> params) {
        // Sorting by key makes the signature independent of map order. Only the values are joined,
        // in key order, so {b=2, a=1} gives "12". A fixed constant is then appended before the MD5
        // hash.
        TreeMap<String, String> stringTreeMap = new TreeMap<>(params);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> m : stringTreeMap.entrySet()) {
            sb.append(m.getValue());
        }
        sb.append("SIGN_SECRET_PLACEHOLDER");
        return landenexMD5.getMD5String(sb.toString());
    }
}
