package com.cylefen.meiti.network;

import com.androidquery.AQuery;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** Every server call goes through AQueryWrapper and is answered through BaseJsonStringAjaxCallback. */
@RunWith(MeitiTestRunner.class)
public class AQueryWrapperTest {

    private HttpServer server;
    private String requestBody;
    private String requestToken;
    private String answer;

    private final StringBuilder outcome = new StringBuilder();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
                requestBody = body.toString("UTF-8");
                requestToken = exchange.getRequestHeaders().getFirst("Authorization");
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void successReachesBusinessCallbackWithBodyAndToken() throws Exception {
        answer = "[{\"id\":1,\"name\":\"会计\"}]";
        AQueryWrapper.post(aQuery(), url(), new JSONObject().put("user", 5), callback(), "TOKEN-1");
        waitForOutcome();
        assertEquals("ok:" + answer, outcome.toString());
        assertEquals(5, new JSONObject(requestBody).getInt("user"));
        assertEquals("TOKEN-1", requestToken);
    }

    @Test
    public void errorObjectReachesBusinessFailCallback() throws Exception {
        answer = "{\"errcode\":4001,\"errmsg\":\"密码错误\"}";
        AQueryWrapper.get(aQuery(), url(), callback(), "TOKEN-2");
        waitForOutcome();
        assertEquals("err:4001:密码错误", outcome.toString());
        assertEquals("TOKEN-2", requestToken);
    }

    @Test
    public void closedPortReachesFailCallback() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AQueryWrapper.get(aQuery(), "http://127.0.0.1:" + closed + "/", callback());
        waitForOutcome();
        assertEquals("fail", outcome.toString());
    }

    private AQuery aQuery() {
        return new AQuery(RuntimeEnvironment.getApplication());
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    private void waitForOutcome() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome.length() > 0;
            }
        });
    }

    private BaseJsonStringAjaxCallback callback() {
        return new BaseJsonStringAjaxCallback(RuntimeEnvironment.getApplication()) {
            @Override
            protected void businessCallback(String json) {
                outcome.append("ok:").append(json);
            }

            @Override
            protected void businessFailCallback(Err err) {
                outcome.append("err:").append(err.getErrcode()).append(':').append(err.getErrmsg());
            }

            @Override
            protected void failCallback() {
                outcome.append("fail");
            }
        };
    }
}
