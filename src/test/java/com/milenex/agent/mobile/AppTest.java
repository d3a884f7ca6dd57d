/*
 * Base class for the Robolectric tests. Each test gets a freshly set-up MainActivity, and call
 * drives the bridge as the page would. It then polls the WebView shadow's last evaluated script
 * until a reply with the matching id appears. Request is a hand-built WebResourceRequest for
 * exercising the WebView client, and login wraps the login action.
 */
package com.milenex.agent.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the app does and talks to it as its page does, through the bridge. */
abstract class AppTest {
    static final String FORMAL = "13800000001", TRIAL = "13900000002";
    /**
     * Static, so ids keep rising across tests in one JVM. Each request gets a fresh id, so answer
     * cannot mistake an older reply for the current one.
     */
    private static int sequence;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Skips teardown when a test has already destroyed the activity, so it is not destroyed
        // twice.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Sends {id, action, params} through the page's bridge and waits for the page's answer. */
    JSONObject call(String action, JSONObject params) throws Exception {
        return answer(send(action, params));
    }

    String send(String action, JSONObject params) throws Exception {
        String id = String.valueOf(++sequence);
        ((MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("MilenexApp"))
            .request(new JSONObject().put("id", id).put("action", action).put("params", params).toString());
        return id;
    }

    JSONObject answer(String id) throws Exception {
        String prefix = "window.milenexReply(";
        // Polls for up to 30 seconds in 10 ms steps. Idling the main looper runs the UI posts that
        // Reply.send queues from pool threads.
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(activity.web).getLastEvaluatedJavascript();
            // Only the most recent evaluated script is inspected, so each caller waits for its
            // answer before sending another request.
            if (script == null || !script.startsWith(prefix)) continue;
            // Strips the call prefix and the closing parenthesis, leaving the envelope's JSON
            // text.
            JSONObject envelope = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (id.equals(envelope.getString("id"))) return envelope;
        }
        fail("no answer to " + id);
        return null;
    }

    /** A main-frame GET that the user started, as the WebView reports it to its client. */
    static final class Request implements WebResourceRequest {
        final Uri url;
        final Map<String, String> headers;
        Request(Uri url, Map<String, String> headers) { this.url = url; this.headers = headers; }
        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }

    JSONObject login(String appType, String phone, String password) throws Exception {
        return call("login", new JSONObject().put("appType", appType).put("phone", phone).put("password", password));
    }
}
