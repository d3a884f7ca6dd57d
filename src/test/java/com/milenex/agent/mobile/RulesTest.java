/*
 * Plain JUnit tests, without Robolectric, of the rules the bridge relies on. They drive
 * AuthRouting.login through a scripted backend and check which failures expire a session. They
 * check how ApiClient decodes answers served by a local HTTPS server, and which studio pages
 * CanvasNavigation allows.
 */
package com.milenex.agent.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on: sign-in routing, the backend's error decoding, canvas links. */
public class RulesTest {
    /**
     * Passes only when call throws an Exception with exactly this message. fail throws an
     * AssertionError, which is not an Exception, so it escapes the catch and fails the test.
     */
    static void assertFails(String message, Callable call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    /**
     * Unlike Runnable, this lets the lambdas throw checked exceptions.
     */
    interface Callable { void run() throws Exception; }

    static JSONObject credentials(String appType, String phone, String password) throws Exception {
        return new JSONObject().put("appType", appType).put("phone", phone).put("password", password);
    }

    /** A backend that answers each action from the given results; an exception is thrown. */
    static AuthRouting.Request backend(List<String> calls, Object formal, Object trial, Object me, Object config) {
        // Records every action, so tests can check which calls happened and in what order. The
        // result is chosen by action name, and any other action gets config. An Exception result
        // is thrown; anything else is re-parsed, giving a fresh object on each call. Null results
        // mark calls that must never happen.
        return (action, body) -> {
            calls.add(action);
            Object result = action.equals("formal/login") ? formal : action.equals("trial/login") ? trial : action.equals("me") ? me : config;
            if (result instanceof Exception) throw (Exception) result;
            return new JSONObject(result.toString());
        };
    }

    @Test
    public void signInChecksItsInputBeforeCallingTheBackend() throws Exception {
        List<String> calls = new ArrayList<>();
        AuthRouting.Request api = backend(calls, null, null, null, null);
        // Bad input fails before any call: an unknown appType, a phone starting with 12, a
        // 10-digit phone, or a 5- or 201-character password. A 7-character password passes.
        assertFails("请选择自动识别、正式版或体验版", () -> AuthRouting.login(credentials("vip", "13800000001", "secret1"), api));
        assertFails("请输入正确的手机号和密码", () -> AuthRouting.login(credentials("formal", "12800000001", "secret1"), api));
        assertFails("请输入正确的手机号和密码", () -> AuthRouting.login(credentials("formal", "1380000000", "secret1"), api));
        assertFails("请输入正确的手机号和密码", () -> AuthRouting.login(credentials("formal", "13800000001", "12345"), api));
        assertFails("请输入正确的手机号和密码", () -> AuthRouting.login(credentials("formal", "13800000001", "x".repeat(201)), api));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void onlyAutoModeFallsBackToTrialAndOnlyOnA401() throws Exception {
        List<String> calls = new ArrayList<>();
        String session = "{appType: trial, phone: '13900000002', sessionToken: t1}";
        String me = "{appType: trial, accountType: trial, phone: '13900000002', status: active, secret: x}";
        String config = "{appType: trial, config: {enabled: true, other: 1}}";
        Exception rejected = new ApiClient.ApiException(401, "手机号或密码错误");
        // A phone padded with spaces still signs in. A 401 from formal makes auto mode try trial,
        // then me and config, and the sessionToken t1 becomes token.
        JSONObject result = AuthRouting.login(credentials("auto", " 13900000002 ", "secret1"), backend(calls, rejected, session, me, config));
        assertEquals(List.of("formal/login", "trial/login", "me", "config"), calls);
        assertEquals("trial", result.getString("appType"));
        assertEquals("t1", result.getString("token"));
        assertFalse("only the listed profile keys are kept", result.getJSONObject("profile").has("secret"));
        assertFalse("only the listed config keys are kept", result.getJSONObject("config").has("other"));

        // An explicit formal login does not fall back, and auto mode rethrows a 503 without trying
        // trial.
        assertFails("手机号或密码错误", () -> AuthRouting.login(credentials("formal", "13900000002", "secret1"), backend(new ArrayList<>(), rejected, session, me, config)));
        assertFails("busy", () -> AuthRouting.login(credentials("auto", "13900000002", "secret1"), backend(new ArrayList<>(), new ApiClient.ApiException(503, "busy"), session, me, config)));
    }

    @Test
    public void signInRefusesAnswersForAnotherIdentityOrWithoutAToken() throws Exception {
        String session = "{appType: formal, phone: '13800000001', token: t2}";
        String me = "{appType: formal, phone: '13800000001'}";
        String config = "{appType: formal, config: {}}";
        JSONObject formal = credentials("formal", "13800000001", "secret1");
        // A token key is accepted as well as sessionToken.
        assertEquals("t2", AuthRouting.login(formal, backend(new ArrayList<>(), session, null, me, config)).getString("token"));
        String identity = "账号身份与后台返回结果不一致，请重新登录";
        // Refused in turn: a phone mismatch, a mismatched accountType from me, a blank token, and
        // a config for another appType.
        assertFails(identity, () -> AuthRouting.login(formal, backend(new ArrayList<>(), "{appType: formal, phone: '13800000002', token: t}", null, me, config)));
        assertFails(identity, () -> AuthRouting.login(formal, backend(new ArrayList<>(), session, null, "{appType: formal, accountType: trial, phone: '13800000001'}", config)));
        assertFails("登录结果缺少有效会话，请重新登录", () -> AuthRouting.login(formal, backend(new ArrayList<>(), "{appType: formal, phone: '13800000001', sessionToken: ' '}", null, me, config)));
        assertFails("账号配置与版本不一致，请稍后重新登录", () -> AuthRouting.login(formal, backend(new ArrayList<>(), session, null, me, "{appType: trial, config: {}}")));
    }

    @Test
    public void onlyA401OutsideLoginExpiresTheSession() throws Exception {
        JSONObject task = new JSONObject().put("action", "task"), login = new JSONObject().put("action", "login");
        // Only an ApiException with code 401 on a non-login action expires the session; a plain
        // exception whose message is "401" does not.
        assertTrue(AuthRouting.expireOnFailure(task, new ApiClient.ApiException(401, "expired")));
        assertFalse(AuthRouting.expireOnFailure(login, new ApiClient.ApiException(401, "wrong password")));
        assertFalse(AuthRouting.expireOnFailure(task, new ApiClient.ApiException(503, "busy")));
        assertFalse(AuthRouting.expireOnFailure(task, new Exception("401")));
    }

    @Test
    public void backendAnswersAreDecodedIntoDataOrAnError() throws Exception {
        String[][] answers = {
            // path, HTTP status, body, expected code, expected message or data
            {"/ok", "200", "{code: 0, data: {taskId: 'a1'}}", "0", "a1"},
            {"/redirect", "302", "{}", "503", "后台连接异常，请稍后再试"},
            {"/business", "200", "{code: 7, msg: '余额不足'}", "7", "余额不足"},
            {"/status", "500", "{msg: '维护中'}", "500", "维护中"},
            {"/nocode", "200", "{data: {}}", "503", "后台暂不可用，请稍后再试"},
            {"/long", "400", "{code: 400, msg: '" + "长".repeat(301) + "'}", "400", "后台请求失败，请稍后再试"},
            {"/html", "502", "<html>busy</html>", "503", "后台返回异常，请核对作品后重试"},
            {"/nodata", "200", "{code: 0}", "503", "后台返回格式异常，请核对作品后重试"},
        };
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The server's key comes from the JVM's configured trust store, so the client trusts the
        // certificate; the test run must set these two properties.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers leave the defaults in place; the server only needs its own key.
        context.init(factory.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // One handler per row, each answering with that row's status and body.
        for (String[] answer : answers) server.createContext(answer[0], exchange -> {
            byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[1]), body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            for (String[] answer : answers) {
                String url = "https://api-backend.example:" + server.getAddress().getPort() + answer[0];
                try {
                    // Success rows must yield data whose taskId matches. Failures are compared as
                    // "code message", with the path as the assertion label.
                    assertEquals(answer[4], ApiClient.decode(ApiClient.connect(url, "GET", 5000)).getString("taskId"));
                } catch (ApiClient.ApiException error) {
                    assertEquals(answer[0], answer[3] + " " + answer[4], error.code + " " + error.getMessage());
                }
            }
            // Plain http is refused with the HTTPS-only message.
            assertFails("仅支持安全 HTTPS 连接", () -> ApiClient.connect("http://api-backend.example/webApi", "GET", 5000));
        } finally {
            server.stop(0);
        }
        // Code 0 counts as uncertain, while a 401 does not.
        assertTrue(new ApiClient.ApiException(0, "lost").uncertain());
        assertFalse(new ApiClient.ApiException(401, "expired").uncertain());
        // data.dispatched false counts as an explicit rejection.
        assertTrue(ApiClient.explicitlyRejected(new JSONObject("{data: {dispatched: false}}")));
    }

    @Test
    public void onlyTheStudioSitesCanvasCasesAndDownloadsPagesOpen() {
        String site = "www.studio-site.example";
        assertTrue(CanvasNavigation.allowed("https", site, "/workbench/downloads.html", null, null));
        assertTrue(CanvasNavigation.allowed("https", site, "/web/trial/", null, "creation-canvas"));
        assertTrue(CanvasNavigation.allowed("https", site, "/web/formal/", "video-text", null));
        assertFalse(CanvasNavigation.allowed("https", site, "/web/formal/", "dance", null));
        assertFalse(CanvasNavigation.allowed("https", site, "/web/vip/", null, "creation-canvas"));
        assertFalse(CanvasNavigation.allowed("http", site, "/workbench/cases.html", null, null));
        assertFalse(CanvasNavigation.allowed("https", "studio-site.example", "/workbench/cases.html", null, null));
    }
}
