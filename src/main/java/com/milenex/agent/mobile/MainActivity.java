/*
 * Hosts one WebView page and serves the page's JSON requests on a shared background pool.
 * Bridge.request queues each text, and answer parses it and offers it first to MobileStudio, then
 * to own for login, generate, task and upload. Every path ends in a single Reply, which posts an
 * {id, ok, data, error} envelope back to the page on the UI thread. The session field holds the
 * signed-in account, and signedIn reads its token. The tasks map caches merged task records. An
 * upload parks its request and Reply in fields until onActivityResult gets the picker's answer and
 * streams the file in chunks. Failures go through failed, which may clear the session.
 */
package com.milenex.agent.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The start: shows the main page in {@code web} and answers the page's requests through the
 * bridge. MobileStudio reads {@code web} and {@code session()} from this class by reflection.
 */
public final class MainActivity extends Activity {
    static final String HOME = "file:///android_asset/www/index.html";
    /** The upload picker's request code, beside MobileStudio's PICK and SAVE. */
    static final int UPLOAD = 24003;
    /**
     * Static, so every instance of the activity shares this pool. Bridge work runs here so that
     * backend calls stay off the UI thread.
     */
    private static final ExecutorService work = Executors.newCachedThreadPool();
    WebView web;
    /** The signed-in session from AuthRouting.login, or an empty object. */
    volatile JSONObject session = new JSONObject();
    /** Task records by taskId, as last merged. */
    final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();
    /** The upload request waiting for the picker, and its reply. */
    JSONObject uploadRequest;
    Reply uploadReply;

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
        // MobileStudio sees every result first, for its own request codes. When it returns true,
        // the result is consumed here.
        if (MobileStudio.activityResult(this, code, result, intent)) return;
        if (code != UPLOAD || uploadReply == null) {
            super.onActivityResult(code, result, intent);
            return;
        }
        // Copies both fields and clears uploadReply before the background work starts. A second
        // result for UPLOAD then falls through to super instead of answering the same request
        // twice.
        JSONObject request = uploadRequest;
        Reply reply = uploadReply;
        uploadReply = null;
        // A cancelled pick or a missing intent leaves picked null. Only content: URIs are read;
        // anything else answers ok with null data, which is what the cancelled-pick test expects.
        Uri picked = result == RESULT_OK && intent != null ? intent.getData() : null;
        if (picked == null || !"content".equals(picked.getScheme())) reply.done(null);
        else work.execute(() -> {
            try {
                reply.done(upload(picked));
            } catch (Exception error) {
                failed(request, reply, error);
            }
        });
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
            // The WebView calls interface methods on its own background thread. Handing off to the
            // pool makes this return at once; the result reaches the page later through Reply.
            work.execute(() -> answer(text));
        }
    }

    void answer(String text) {
        // These defaults exist for when the text is not JSON. In that case failed still gets a
        // request with no action and a Reply with an empty id.
        JSONObject request = new JSONObject();
        Reply reply = new Reply("");
        try {
            request = new JSONObject(text);
            reply = new Reply(request.optString("id"));
            // readPublicContent answers the request itself when it claims it. Returning true ends
            // the handling here.
            if (MobileStudio.readPublicContent(request, reply)) return;
            // A non-null result means MobileStudio handled the action (cloudStudio answers with
            // opened true). Null passes the request on to own.
            JSONObject opened = MobileStudio.dispatch(this, request);
            if (opened != null) reply.done(opened);
            else own(request, reply);
        } catch (Exception error) {
            failed(request, reply, error);
        }
    }

    void failed(JSONObject request, Reply reply, Exception error) {
        // Per the rules tests, only a 401 ApiException on a non-login action clears the session.
        // An exception with no message gets a fixed fallback text.
        if (AuthRouting.expireOnFailure(request, error)) session = new JSONObject();
        reply.fail(error.getMessage() == null ? "操作失败，请稍后再试" : error.getMessage());
    }

    void own(JSONObject request, Reply reply) throws Exception {
        // A missing params object becomes empty, so the opt lookups below fall back to their
        // defaults.
        JSONObject params = request.optJSONObject("params");
        if (params == null) params = new JSONObject();
        switch (request.optString("action")) {
            case "login": {
                JSONObject signedIn = AuthRouting.login(params);
                session = signedIn;
                // Copies signedIn through its JSON text before adding canBuy, so the stored
                // session never gains that key.
                reply.done(new JSONObject(signedIn.toString()).put("canBuy", AccessPolicy.canBuy(signedIn.getString("appType"), signedIn.getJSONObject("profile").optString("status"))));
                break;
            }
            case "generate": {
                JSONObject signedIn = signedIn(), job = params.optJSONObject("request");
                String feature = params.optString("feature");
                if (job == null) job = new JSONObject();
                // The account gate comes first, then the job's shape. Either check throws before
                // rh/run is called, so a refused job is never cached in tasks.
                AccessPolicy.generation(signedIn.getJSONObject("profile"), signedIn.getJSONObject("config"), feature);
                JobPolicy.validate(feature, job, true);
                JSONObject task = ApiClient.api("rh/run", new JSONObject().put("token", signedIn.getString("token")).put("feature", feature)
                    .put("endpoint", AccessPolicy.endpoint(feature, job.has("audio"))).put("request", job));
                // The task is cached by taskId so that later task reads can merge over it.
                tasks.put(task.optString("taskId"), task);
                reply.done(task);
                break;
            }
            case "task": {
                String taskId = params.optString("taskId");
                JSONObject fresh = ApiClient.api("rh/task", new JSONObject().put("token", signedIn().getString("token")).put("taskId", taskId));
                // The record starts as a copy of the fresh answer. merge fills in fields from the
                // kept record, or from an empty one on the first read, so values such as billing
                // survive when a later read omits them. The merged record then replaces the cache
                // entry.
                JSONObject record = new JSONObject(fresh.toString()), kept = tasks.get(taskId);
                BillingFields.merge(record, kept == null ? new JSONObject() : kept, fresh);
                tasks.put(taskId, record);
                reply.done(record);
                break;
            }
            case "upload": {
                JSONObject signedIn = signedIn();
                AccessPolicy.upload(signedIn.getJSONObject("profile"), signedIn.getJSONObject("config"));
                // Both fields are set and the picker is started on the UI thread, the same thread
                // where onActivityResult reads them. The reply stays unanswered until the picker
                // returns.
                runOnUiThread(() -> {
                    uploadRequest = request;
                    uploadReply = reply;
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), UPLOAD);
                });
                break;
            }
            default:
                throw new Exception("未支持的手机操作");
        }
    }

    JSONObject signedIn() throws Exception {
        JSONObject current = session;
        // A missing or empty token counts as signed out.
        if (current.optString("token").isEmpty()) throw new Exception("请先登录手机版");
        return current;
    }

    /** Sends the picked document in ApiClient.CHUNK_SIZE pieces; answers the last chunk's data. */
    JSONObject upload(Uri picked) throws Exception {
        // One random uploadId ties together every chunk of this file, with index counting from 0.
        String token = signedIn().getString("token"), uploadId = UUID.randomUUID().toString();
        byte[] buffer = new byte[ApiClient.CHUNK_SIZE];
        JSONObject last = null;
        try (InputStream input = getContentResolver().openInputStream(picked)) {
            for (int index = 0; ; index++) {
                int size = 0, read;
                while (size < buffer.length && (read = input.read(buffer, size, buffer.length - size)) != -1) size += read;
                // An empty read stops the loop only after a chunk has been sent, so an empty file
                // still sends one zero-size chunk. A file of exactly CHUNK_SIZE bytes sends chunk
                // 0, then reads 0 bytes and returns chunk 0's answer.
                if (size == 0 && last != null) break;
                last = ApiClient.uploadChunk(token, uploadId, index, buffer, size);
                // A short chunk is the last one. A file of CHUNK_SIZE+100 bytes sends chunk 0
                // full, then chunk 1 with 100 bytes, and stops.
                if (size < buffer.length) break;
            }
        }
        return last;
    }

    /** Answers the page once, with the envelope {id, ok, data, error}. */
    final class Reply {
        final String id;
        /**
         * Guarded by the synchronized send. The first done or fail wins and later calls are
         * dropped, so a page request is answered at most once.
         */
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
                // Null data is sent as JSON null. The serialized envelope is embedded directly as
                // the argument of the script call.
                String envelope = new JSONObject().put("id", id).put("ok", ok).put("data", data == null ? JSONObject.NULL : data).put("error", error).toString();
                runOnUiThread(() -> {
                    // Skipped once the activity is destroyed, because the WebView has been
                    // destroyed with it.
                    if (!isDestroyed()) web.evaluateJavascript("window.milenexReply(" + envelope + ")", null);
                });
            } catch (Exception ignored) {}
        }
    }
}
