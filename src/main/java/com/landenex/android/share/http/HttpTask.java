/*
 * Performs one HTTP request on a pool thread and reports the outcome on the Android main thread.
 * call() drives the work. getHttpUrlConn builds the final URL, opens a configured connection and
 * writes the body for POST. On status 200 it returns the response text; otherwise it leaves a code
 * and a message in errorCode and errorMsg. call() then parses the text as a BaseResponse and posts
 * onResponse or onError. Interrupt checks between the steps let a cancelled FutureTask finish
 * without invoking the callback.
 */
package com.landenex.android.share.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.landenex.android.share.utils.landenexLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

public class HttpTask implements Callable<String> {

    private String url;
    private String params;
    private Map<String, String> header;
    private String requestMethod;
    private HttpRequestCallBack callBack;
    private int errorCode;
    private String errorMsg;

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";

    private static final int  CONNECTION_TIMEOUT = 15 * 1000;
    private static final int  READ_TIMEOUT = 15 * 1000;

    public HttpTask(String url, String params, Map<String, String> header, String requestMethod,
                    HttpRequestCallBack callBack) {
        this.params = params;
        this.url = url;
        this.header = header;
        this.requestMethod = requestMethod;
        this.callBack = callBack;
    }

    public HttpTask(String url, String params, String requestMethod,
                    HttpRequestCallBack callBack) {
        this(url, params, null, requestMethod, callBack);
    }

    /**
     * Initialize the http link
     */
    public static HttpURLConnection getHttpUrlConnection(String url, String requestMethod) {
        try {
            URL realUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (!requestMethod.equals(HTTP_METHOD_GET)) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Charset", "UTF-8");
            String contentType = requestMethod.equals(HTTP_METHOD_GET) ? "application/x-www-form-urlencoded" : "application/json;charset=utf-8";
            conn.setRequestProperty("Content-Type", contentType);

            return conn;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    private String getHttpUrlConn(String url, String params) {
        HttpURLConnection conn = null;
        try {
            // Only GET carries params in the URL, joined with '&' when a query already exists. For
            // example, params "a=2" on a URL ending in "?x=1" gives "?x=1&a=2".
            if (requestMethod.equals(HTTP_METHOD_GET) && !TextUtils.isEmpty(params)) {
                url += (url.contains("?") ? ("&" + params) : ("?" + params));
            }
            // Stored so that call() logs the full URL that was actually requested.
            this.url = url;
            landenexLog.net(url);
            landenexLog.net(params);
            conn = getHttpUrlConnection(url, requestMethod);
            if(conn == null){
                this.errorMsg = "connection is null.";
                this.errorCode=-1;
                return null;
            }
            conn.setRequestMethod(requestMethod);

            // Caller headers are set after the defaults, so they replace Charset or Content-Type
            // when given.
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (requestMethod.equals(HTTP_METHOD_POST)) {
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                // POST params must be non-null here. HttpRequest always passes a string, which is
                // empty when there were no parameters.
                byte[] sendData = params.getBytes("utf-8");
                out.write(sendData);
                out.flush();
                out.close(); // flush and close
            }
            // Only status 200 counts as success. Any other status, including other 2xx codes,
            // becomes an error carrying the server's code and message.
            if (conn.getResponseCode() == 200) {
                InputStream inputStream = conn.getInputStream();
                return getResult(inputStream);
            } else {
                this.errorMsg = conn.getResponseMessage();
                this.errorCode=conn.getResponseCode();
            }
        } catch (IOException e) {
            this.errorMsg = e.getLocalizedMessage();
            this.errorCode = -1;
        } finally {
            // Runs on every path, including after the body has been read, so the connection is
            // released.
            if (conn != null) {
                conn.disconnect();
            }

        }
        return null;
    }

    /**
     * Line breaks are dropped while the lines are joined. The stream is read with the platform
     * default charset, and closing the reader also closes the stream.
     */
    private String getResult(InputStream inputStream) throws IOException {
        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = buf.readLine()) != null) {
            result.append(line);
        }
        in.close();
        return result.toString();
    }

    @Override
    public String call() throws Exception {
        // FutureTask.cancel(true) sets this flag. A task cancelled before or during the request
        // therefore returns without calling back.
        if(Thread.currentThread().isInterrupted()){
            return null;
        }
        String resultStr = getHttpUrlConn(url, params);
        if(Thread.currentThread().isInterrupted()){
            return null;
        }
        landenexLog.net(url);
        landenexLog.net(resultStr);
        if(callBack == null){
            return null;
        }
        if (!TextUtils.isEmpty(resultStr)) {
            try {
                GsonBuilder gsonBuilder = new GsonBuilder()
                        .registerTypeAdapter(BaseResponse.class, new BaseResponseInstanceCreator());

                Gson gson = gsonBuilder.create();
                BaseResponse<String> baseResponse = gson.fromJson(resultStr, BaseResponse.class);

                if(Thread.currentThread().isInterrupted()){
                    return null;
                }

                // Code 1000 is treated as success, and only data is delivered. Every callback is
                // posted to the main looper, so listeners run on the UI thread.
                if (baseResponse.code == 1000) {
                    new Handler(Looper.getMainLooper()).post(() -> callBack.onResponse(baseResponse.data));

                } else {
                    new Handler(Looper.getMainLooper())
                            .post(() -> callBack.onError(baseResponse.code, baseResponse.msg));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if(Thread.currentThread().isInterrupted()){
                    return null;
                }
                // Malformed JSON or any other parsing failure is reported with code -1 and the
                // exception message.
                new Handler(Looper.getMainLooper())
                        .post(() -> callBack.onError(-1, e.getLocalizedMessage()));
            }
        } else {
            if(Thread.currentThread().isInterrupted()){
                return null;
            }
            // An empty or null result uses the values left by getHttpUrlConn. An empty 200 body
            // leaves them unset, so onError receives 0 and null.
            new Handler(Looper.getMainLooper()).post(() -> callBack.onError(errorCode, errorMsg));
        }
        return resultStr;
    }
}
