package com.milenex.agent.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The start: shows the main page in {@code web} and answers the page's requests through the
 * bridge. MobileStudio reads {@code web} and {@code session()} from this class by reflection.
 */
public final class MainActivity extends Activity {
    static final String HOME = "file:///android_asset/www/index.html";
    private static final ExecutorService work = Executors.newCachedThreadPool();
    WebView web;
    /** The signed-in session from AuthRouting.login, or an empty object. */
    volatile JSONObject session = new JSONObject();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "MilenexApp");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return CanvasNavigation.tryOpen(MainActivity.this, request);
            }
        });
        setContentView(web);
        web.loadUrl(HOME);
    }

    JSONObject session() {
        return session;
    }

    @Override
    protected void onActivityResult(int code, int result, Intent intent) {
        if (MobileStudio.activityResult(this, code, result, intent)) return;
        super.onActivityResult(code, result, intent);
    }

    @Override
    protected void onDestroy() {
        MobileStudio.destroy(this);
        web.destroy();
        super.onDestroy();
    }

    final class Bridge {
        /** Takes {id, action, params}; the answer reaches the page later as window.milenexReply. */
        @JavascriptInterface
        public void request(String text) {
            work.execute(() -> answer(text));
        }
    }

    void answer(String text) {
        JSONObject request = new JSONObject();
        Reply reply = new Reply("");
        try {
            request = new JSONObject(text);
            reply = new Reply(request.optString("id"));
            if (MobileStudio.readPublicContent(request, reply)) return;
            JSONObject opened = MobileStudio.dispatch(this, request);
            if (opened != null) reply.done(opened);
            else own(request, reply);
        } catch (Exception error) {
            failed(request, reply, error);
        }
    }

    void failed(JSONObject request, Reply reply, Exception error) {
        if (AuthRouting.expireOnFailure(request, error)) session = new JSONObject();
        reply.fail(error.getMessage() == null ? "操作失败，请稍后再试" : error.getMessage());
    }

    void own(JSONObject request, Reply reply) throws Exception {
        JSONObject params = request.optJSONObject("params");
        if (params == null) params = new JSONObject();
        switch (request.optString("action")) {
            case "login":
                session = AuthRouting.login(params);
                reply.done(session);
                break;
            default:
                throw new Exception("未支持的手机操作");
        }
    }

    /** Answers the page once, with the envelope {id, ok, data, error}. */
    final class Reply {
        final String id;
        private boolean answered;

        Reply(String id) {
            this.id = id;
        }

        void done(Object data) {
            send(true, data, "");
        }

        void fail(String message) {
            send(false, null, message);
        }

        private synchronized void send(boolean ok, Object data, String error) {
            if (answered) return;
            answered = true;
            try {
                String envelope = new JSONObject().put("id", id).put("ok", ok).put("data", data == null ? JSONObject.NULL : data).put("error", error).toString();
                runOnUiThread(() -> {
                    if (!isDestroyed()) web.evaluateJavascript("window.milenexReply(" + envelope + ")", null);
                });
            } catch (Exception ignored) {}
        }
    }
}
