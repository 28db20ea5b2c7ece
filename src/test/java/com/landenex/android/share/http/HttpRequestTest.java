package com.landenex.android.share.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private SdkServer server;
    private JsonObject response;
    private Integer errorCode;
    private String errorMessage;
    /**
     * Stays null until a callback runs; it is the only signal awaitAnswer waits for.
     */
    private Looper answeredOn;

    private final HttpRequestCallBack callBack = new HttpRequestCallBack() {
        @Override
        protected void onResponse(JsonObject object) {
            answeredOn = Looper.myLooper();
            response = object;
        }

        @Override
        protected void onError(int code, String message) {
            super.onError(code, message);
            answeredOn = Looper.myLooper();
            errorCode = code;
            errorMessage = message;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new SdkServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void awaitAnswer() throws InterruptedException {
        // Robolectric runs tasks posted to the main looper only when the test idles it. Each round
        // therefore idles and then sleeps to let the network thread post. 500 rounds of 20 ms give
        // about 10 s; if answeredOn is still null after that, the assert fails.
        for (int i = 0; i < 500 && answeredOn == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertSame("answered on the main thread", Looper.getMainLooper(), answeredOn);
    }

    private static Map<String, String> qrCode(String code) {
        Map<String, String> params = new HashMap<>();
        params.put("qrCode", code);
        return params;
    }

    @Test
    public void signedPostJsonIsAcceptedAndItsDataReachesOnResponse() throws Exception {
        HttpRequest.postJson(server.url() + "api/v1/qrCode/scan", qrCode("c1"), Collections.singletonMap("Authorization", "Bearer t"), callBack);
        awaitAnswer();
        assertEquals("c1", response.get("qrCode").getAsString());
        SdkServer.Request sent = server.received().get(0);
        assertNotNull(sent.body.get("nonce"));
        assertNotNull(sent.body.get("timestamp"));
        // The server refuses a bad sign with 1001, so reaching onResponse proves the sign matched.
        // 32 characters is the hex length of an MD5 digest.
        assertEquals(32, sent.body.get("sign").getAsString().length());
    }

    @Test
    public void aServerErrorCodeEndsInOnError() throws Exception {
        HttpRequest.postJson(server.url() + "api/v1/qrCode/login", qrCode("never-scanned"), Collections.singletonMap("Authorization", "Bearer t"), callBack);
        awaitAnswer();
        // login on a code never sent to scan gets 1005 from the server with HTTP 200. A code other
        // than 1000 reaches onError with the server's code and msg.
        assertEquals(Integer.valueOf(1005), errorCode);
        assertEquals("qrCode was not scanned", errorMessage);
    }

    @Test
    public void getPutsTheParamsOnTheQueryAndAnHttpStatusEndsInOnError() throws Exception {
        // A LinkedHashMap keeps a before b, so the query string is fixed; the space is
        // form-encoded as +.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y");
        HttpRequest.get(server.url() + "api/v1/unknown", params, callBack);
        awaitAnswer();
        assertEquals("a=1&b=x+y", server.received().get(0).query);
        assertEquals("GET", server.received().get(0).method);
        assertEquals(Integer.valueOf(404), errorCode);
        // The server answers any GET with status 404 and msg "no such api: ...". "Not Found" is
        // the HTTP reason phrase, so onError gets the status and its reason, not the body.
        assertEquals("Not Found", errorMessage);
    }

    @Test
    public void anUnreachableServerEndsInOnErrorMinusOne() throws Exception {
        String url = server.url();
        // Stopping first leaves the port closed, so the connection is refused and onError gets -1.
        server.stop();
        HttpRequest.post(url + "api/v1/qrCode/scan", qrCode("c1"), callBack);
        awaitAnswer();
        assertEquals(Integer.valueOf(-1), errorCode);
        // errorMessage is the assertion message, so a failure shows the actual text.
        assertTrue(errorMessage, errorMessage.contains("refused"));
    }

    @Test
    public void cancelAllRequestKeepsAPendingAnswerFromItsCallback() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "{\"code\":1000,\"msg\":\"ok\",\"data\":{}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            HttpRequest.postJson("http://localhost:" + slow.getAddress().getPort() + "/", qrCode("c1"), callBack);
            Thread.sleep(100);
            HttpRequest.cancelAllRequest();
            // 50 rounds of 20 ms, about 1 s, idle the looper well past when the answer would have
            // been posted.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertFalse("no answer after cancelAllRequest", response != null || errorCode != null);
        } finally {
            slow.stop(0);
        }
    }
}
