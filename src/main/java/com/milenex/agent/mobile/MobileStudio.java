/*
 * Shows a full-screen dialog that hosts a WebView for the studio web page of the signed-in
 * account, opened through the host activity's bridge call to dispatch. The host activity reaches
 * this class through static entry points, and this class reaches back into the host's private
 * session() method and its web field by reflection. The static active field holds at most one open
 * dialog. Each load bumps loadGeneration, and watchLoad polls until the page reports ready. The
 * page sends messages through a web message listener that drives a chunked save: downloadBegin
 * opens the system save picker, activityResult opens the output stream, downloadPart appends and
 * downloadEnd closes. current() rechecks the host session before each step, and dismiss tears
 * everything down.
 */
package com.milenex.agent.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MobileStudio extends Dialog {
    static final String ORIGIN = "https://www.studio-service.example";
    /**
     * These are the only focus values dispatch accepts; the chosen one is placed in the page URL
     * and in the bootstrap config.
     */
    static final Set<String> TOOLS = new HashSet<>(Arrays.asList("video-text", "copy-rewrite", "digital-human-streamer", "minimax-person-replace"));
    /**
     * PICK and SAVE are the request codes used with startActivityForResult; the host must forward
     * its results to activityResult, which claims these two codes.
     */
    static final int PICK = 24001;
    static final int SAVE = 24002;
    /**
     * Three worker threads and a 24-slot queue; with 3 reads running and 24 waiting, a 28th
     * execute is rejected by the default abort policy, so readPublicContent throws instead of
     * returning true.
     */
    private static final ExecutorService contentReads = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24));
    /**
     * At most one dialog: dispatch dismisses the previous one before replacing it, and dismiss
     * clears this only while it still points at that instance.
     */
    static MobileStudio active;
    final Activity host;
    final String mode;
    /**
     * Stored as "mode:phone", the same form that dispatch checks against expectedOwner and
     * current() rebuilds from the session.
     */
    final String account;
    /**
     * Not final because dismiss blanks it, so any later current() check fails even if the session
     * is unchanged.
     */
    String token;
    final String focus;
    WebView web;
    FrameLayout frame;
    TextView status;
    View fullscreen;
    WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Pending file-chooser callback; every path that drops or replaces it first answers it, with
     * null when nothing was chosen.
     */
    ValueCallback<Uri[]> chooser;
    /**
     * Open only between an accepted SAVE result and downloadEnd, downloadCancel or dismiss.
     */
    OutputStream saveStream;
    /**
     * Reply proxy of the downloadBegin message; it is kept until activityResult answers it, and
     * while it or saveStream is set, a new save or a reload is refused.
     */
    Object saveReply;
    String saveId;
    long saveSize;
    /**
     * Bytes written so far; each downloadPart must name exactly this offset, and downloadEnd
     * requires it to equal saveSize.
     */
    long saveOffset;
    /**
     * Handle returned by addDocumentStartJavaScript, kept so dismiss can remove the injected
     * script.
     */
    Object bootstrap;
    /**
     * Maps an encoded path plus query to a file under www/studio-cache/ that is served in place of
     * the network copy.
     */
    JSONObject cachedAssets;
    boolean closed;
    /**
     * Bumped by load, loadFailed and dismiss; a watchLoad poll carrying an older value stops.
     */
    int loadGeneration;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Takes the values idle, connecting, page-loaded, ready and failed; onPageFinished never
     * overwrites failed.
     */
    String loadPhase = "idle";

    /**
     * Private, so dispatch is the only creator; the account is prefixed with the mode here so it
     * matches the owner string form.
     */
    private MobileStudio(Activity host, String mode, String account, String token, String focus) {
        super(host, android.R.style.Theme_Material_NoActionBar);
        this.host = host;
        this.mode = mode;
        this.account = mode + ":" + account;
        this.token = token;
        this.focus = focus;
    }

    /**
     * getDeclaredMethod looks only at the activity's own class, not its superclasses, so a host
     * without its own session() method makes this throw.
     */
    static JSONObject session(Activity activity) throws Exception {
        Method method = activity.getClass().getDeclaredMethod("session");
        method.setAccessible(true);
        return (JSONObject) method.invoke(activity);
    }


    /**
     * Returns false for any other action so the caller can try other handlers; returns true once
     * the read is queued, and the outcome arrives later through the reply's done(payload) or
     * fail(message) on a pool thread.
     */
    public static boolean readPublicContent(JSONObject request, Object reply) throws Exception {
        if (!"publicContent".equals(request.optString("action"))) return false;
        JSONObject params = request.getJSONObject("params");
        String view = params.optString("view");
        // Only these three views are accepted; anything else throws before any network work.
        if (!Arrays.asList("catalog", "trends", "topics").contains(view)) throw new Exception("内容入口无效");
        Uri.Builder builder = Uri.parse("https://content-config.example/getConfig").buildUpon().appendQueryParameter("action", "content/center").appendQueryParameter("view", view);
        // The catalog view sends only action and view; the other views also need a listed id and
        // may carry filters.
        if (!view.equals("catalog")) {
            String id = params.optString("id");
            if (!Arrays.asList("douyin", "baidu", "bili", "podcasts").contains(id)) throw new Exception("榜单无效");
            builder.appendQueryParameter("id", id);
            // Each filter present is copied as given, capped at 80 characters; for example, view
            // trends, id bili and q cat yields the query action, view=trends, id=bili, q=cat.
            for (String key : Arrays.asList("q", "range", "offset", "limit", "refresh", "local")) {
                if (params.has(key)) {
                    String value = params.getString(key);
                    if (value.length() > 80) throw new Exception("搜索条件过长");
                    builder.appendQueryParameter(key, value);
                }
            }
        }
        String url = builder.build().toString();
        // The reply object comes from the host activity; its callbacks are reached by reflection.
        Method done = reply.getClass().getDeclaredMethod("done", Object.class);
        // Both lookups run on the calling thread, so a reply object without done or fail throws
        // here before anything is queued.
        Method fail = reply.getClass().getDeclaredMethod("fail", String.class);
        done.setAccessible(true);
        fail.setAccessible(true);
        // The fetch runs on the pool, and done or fail is invoked on that worker thread, not on
        // the main thread.
        contentReads.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(28000);
                // Redirects are not followed, so a 3xx status counts as a failure at the status
                // check.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                // Any status other than 200 jumps to the catch and reports the fixed failure
                // message.
                if (connection.getResponseCode() != 200) throw new IOException();
                JSONObject payload;
                try (InputStream input = connection.getInputStream()) {
                    // The body is capped at 2,000,000 bytes by readLimited; a longer body throws
                    // and is reported through fail.
                    payload = new JSONObject(new String(readLimited(input, 2_000_000), StandardCharsets.UTF_8));
                }
                // A payload without a code field, or with any code other than 0, is treated as a
                // failure.
                if (payload.optInt("code", -1) != 0) throw new IOException();
                done.invoke(reply, payload);
            } catch (Exception error) {
                // Errors raised by fail itself are dropped, since there is no other channel to
                // report them.
                try { fail.invoke(reply, "内容服务暂时无法读取，请检查网络后重试。"); } catch (Exception ignored) {}
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
        return true;
    }

    /**
     * Returns null for other actions, unlike readPublicContent's false; "opened" is returned
     * before the dialog exists, because creation is posted to the UI thread.
     */
    public static JSONObject dispatch(Object owner, JSONObject request) throws Exception {
        if (!"cloudStudio".equals(request.optString("action"))) return null;
        JSONObject params = request.optJSONObject("params");
        if (params == null) throw new Exception("创作入口参数无效");
        String focus = params.optString("focus");
        if (!TOOLS.contains(focus)) throw new Exception("请从手机创作入口进入");
        Activity activity = (Activity) owner;
        JSONObject session = session(activity);
        String mode = session.optString("appType"), account = session.optString("phone"), token = session.optString("token");
        // The mode must be formal or trial, the token non-empty, and the phone 11 digits, starting
        // with 1 and then a digit from 3 to 9.
        if (!Arrays.asList("formal", "trial").contains(mode) || token.isEmpty() || !account.matches("1[3-9][0-9]{9}")) throw new Exception("请先登录手机版");
        // The page must name the same "mode:phone" as the live session, so a request made under an
        // earlier account is refused.
        if (!(mode + ":" + account).equals(params.optString("expectedOwner"))) throw new Exception("账号已切换，请重新进入");
        activity.runOnUiThread(() -> {
            // A finishing activity gets no dialog, though the caller has already been told it
            // opened.
            if (activity.isFinishing()) return;
            MobileStudio current = active;
            if (current != null) current.dismiss();
            active = new MobileStudio(activity, mode, account, token, focus);
            active.show();
        });
        return new JSONObject().put("opened", true);
    }

    // Only the studio origin over plain HTTPS on the default port is accepted.
    static boolean trusted(Uri uri) {
        // getPort returns -1 when the URI has no explicit port.
        return uri != null && "https".equals(uri.getScheme()) && "www.studio-service.example".equals(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * True only while the dialog is open and the session's appType, phone and token still match
     * the values captured at open. Any reflection or session error counts as false, and every
     * later step (load, polling, messages, chooser and results) gates on this.
     */
    boolean current() {
        try {
            JSONObject session = session(host);
            return !closed && account.equals(session.optString("appType") + ":" + session.optString("phone")) && token.equals(session.optString("token"));
        } catch (Exception ignored) {
            return false;
        }
    }

    int dp(int value) {
        // Converts dp to pixels; for example, 48 dp at density 2.75 rounds to 132 px.
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    Button button(String text, String description, Runnable action) {
        Button button = new Button(host);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(Color.rgb(225, 215, 192));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setStatusBarColor(Color.rgb(17, 19, 21));
        window.setNavigationBarColor(Color.rgb(17, 19, 21));
        // Clears both light-bar flags so the system icons draw light over the dark bar colour.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(17, 19, 21));
        root.setFitsSystemWindows(true);
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(button("‹", "返回创作列表", this::requestClose), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = new TextView(host);
        title.setText("移动创作");
        title.setTextSize(16);
        title.setTextColor(Color.WHITE);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Reload asks for confirmation first; load() still refuses while a save is in progress.
        header.addView(button("↻", "重新加载", () -> new AlertDialog.Builder(host).setTitle("重新加载？").setMessage("未完成的本地解析会中断，已提交云端任务仍会继续。请先保留需要的文案。").setNegativeButton("继续创作", null).setPositiveButton("重新加载", (dialog, which) -> load()).show()), new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header);
        status = new TextView(host);
        status.setText("正在连接创作服务…");
        status.setTextColor(Color.rgb(205, 200, 185));
        status.setTextSize(14);
        status.setPadding(dp(16), dp(8), dp(16), dp(8));
        // The status line doubles as a retry button; it also carries the load-failure and
        // slow-network messages.
        status.setOnClickListener(view -> load());
        root.addView(status);
        frame = new FrameLayout(host);
        web = new WebView(host);
        web.setBackgroundColor(Color.rgb(17, 19, 21));
        // Zero height with weight 1 makes the frame take all the height left under the header and
        // status line.
        root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        frame.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs, mixed content and new windows are all turned off for the page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUserAgentString(settings.getUserAgentString() + " MilenexMobileStudio/2.4.1");
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // For subframes, returning false lets the WebView load the URL, so only URLs
                // passing trusted() load there.
                if (!request.isForMainFrame()) return !trusted(request.getUrl());
                Uri uri = request.getUrl();
                // A main-frame navigation to the mode's root goes through load(), so the
                // generation, status and polling restart as well.
                if (trusted(uri) && uri.getPath().equals("/web/" + mode + "/")) {
                    load();
                    return true;
                }
                // The auth page is never loaded; the status line shows a message to sign in again.
                if (trusted(uri) && uri.getPath().endsWith("/auth.html")) {
                    status.setVisibility(View.VISIBLE);
                    status.setText("登录已过期，请返回「我的」重新登录。");
                    return true;
                }
                // Only a user-initiated link under /workbench/ leaves for an external app; every
                // main-frame navigation reaching here is cancelled by returning true.
                if (request.hasGesture() && trusted(uri) && uri.getPath().startsWith("/workbench/")) {
                    try { host.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) { toast("手机未配置浏览器"); }
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                // Applies to every request, subresources included: file, content and plain http
                // get an empty 403.
                if ("file".equals(scheme) || "content".equals(scheme) || "http".equals(scheme)) return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                if (trusted(uri) && "GET".equals(request.getMethod()) && "/mobile-preview/streamer-244.webm".equals(uri.getPath())) {
                    try (InputStream input = host.getAssets().open("www/assets/streamer-upgrade-preview.webm")) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[32768]; int size;
                        while ((size = input.read(buffer)) != -1) {
                            // The bundled preview is capped at 4 MiB; a larger asset throws and
                            // the catch answers 404.
                            if (output.size() + size > 4 * 1024 * 1024) throw new IOException("Invalid preview size");
                            output.write(buffer, 0, size);
                        }
                        byte[] bytes = output.toByteArray(); int start = 0, end = bytes.length - 1; boolean partial = false;
                        String range = null;
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) if ("Range".equalsIgnoreCase(header.getKey())) range = header.getValue();
                        // Serve byte ranges so the video element can seek in the bundled preview.
                        if (range != null) {
                            // Only one range in the form bytes=first- or bytes=first-last matches;
                            // suffix ranges like bytes=-500 and multi-range headers get 416.
                            Matcher match = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
                            if (!match.matches()) return new WebResourceResponse("video/webm", null, 416, "Invalid range", Collections.singletonMap("Content-Range", "bytes */" + bytes.length), new ByteArrayInputStream(new byte[0]));
                            long first = Long.parseLong(match.group(1));
                            // For a 1000-byte file, bytes=200- gives start 200, end 999 and length
                            // 800; bytes=990-5000 clamps the end to 999; bytes=1200- makes first
                            // greater than last and returns 416.
                            long last = match.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(match.group(2)));
                            if (first > last) return new WebResourceResponse("video/webm", null, 416, "Invalid range", Collections.singletonMap("Content-Range", "bytes */" + bytes.length), new ByteArrayInputStream(new byte[0]));
                            // After clamping, last is at most end and first is at most last, so
                            // both fit an int.
                            start = (int) first; end = (int) last; partial = true;
                        }
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Accept-Ranges", "bytes");
                        headers.put("Content-Length", String.valueOf(end - start + 1));
                        if (partial) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
                        return new WebResourceResponse("video/webm", null, partial ? 206 : 200, partial ? "Partial Content" : "OK", headers, new ByteArrayInputStream(bytes, start, end - start + 1));
                    } catch (Exception ignored) {
                        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                    }
                }
                // Cache substitution applies only to GETs that pass trusted(), and only after the
                // map has loaded.
                if (trusted(uri) && request.getMethod().equals("GET") && cachedAssets != null) {
                    // The key keeps the encoded query, so the same path with a different query is
                    // a different entry; a missing key yields an empty name and the request goes
                    // to the network.
                    String key = uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery()), file = cachedAssets.optString(key);
                    if (!file.isEmpty()) {
                        try {
                            // The type is chosen by extension, and any unlisted extension is
                            // labelled image/webp.
                            String path = uri.getPath(), type = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".woff") ? "font/woff" : path.endsWith(".ttf") ? "font/ttf" : path.endsWith(".png") ? "image/png" : "image/webp";
                            return new WebResourceResponse(type, "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), host.getAssets().open("www/studio-cache/" + file));
                        } catch (IOException ignored) { return null; }
                    }
                }
                return null;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load; none is ever allowed to proceed.
                handler.cancel();
                loadFailed("连接证书校验失败，请检查手机时间或网络后重试。");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only main-frame errors mark the load failed.
                if (request.isForMainFrame()) loadFailed("暂时未能连接创作服务，点击这里重试。");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) loadFailed("创作服务暂时不可用，点击这里重试。");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Finishing a page does not make it ready; watchLoad alone sets ready, once the
                // page's own flags say so.
                if (current() && trusted(Uri.parse(url)) && !loadPhase.equals("failed")) loadPhase = "page-loaded";
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the app handled the crash; dismiss then
                // destroys the dead WebView instead of reusing it.
                toast("页面内存不足，请重新打开。云端任务仍保留。");
                dismiss();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false when the session is stale leaves the callback unused.
                if (!current()) return false;
                // An earlier unanswered chooser gets null before being replaced.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                ArrayList<String> mime = new ArrayList<>();
                for (String item : params.getAcceptTypes()) for (String type : item.split(",")) {
                    if (type.trim().matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.*+-]+")) mime.add(type.trim());
                }
                if (!mime.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mime.toArray(new String[0]));
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try { host.startActivityForResult(intent, PICK); }
                catch (Exception ignored) { chooser.onReceiveValue(null); chooser = null; toast("无法打开系统文件选择器"); }
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time; a second request is declined immediately.
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                fullscreen = view; fullscreenCallback = callback;
                // The fullscreen view is stacked in the same frame, and the WebView is hidden
                // instead of removed.
                frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
                web.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() { hideFullscreen(); }
        });
        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            // Only https URLs and blob URLs of ORIGIN are handed back to the page's optional save
            // hook; other schemes are ignored.
            if (current() && (url.startsWith("https://") || url.startsWith("blob:" + ORIGIN + "/"))) web.evaluateJavascript("window.__mobileStudioSave?.(" + JSONObject.quote(url) + ")", null);
        });
        try {
            // The cache map, message bridge and start-of-document script are all installed before
            // the first load, so that page already has them; any failure leaves only the status
            // message.
            cachedAssets = new JSONObject(asset("studio-cache-map.json"));
            installBridge();
            installBootstrap();
            load();
        } catch (Exception ignored) {
            status.setText("系统 WebView 版本过低，请更新 Android System WebView 后再试。");
        }
    }

    void hideFullscreen() {
        // Does nothing when not fullscreen; clearing fullscreenCallback means the WebView is
        // notified once per custom view.
        if (fullscreen == null) return;
        frame.removeView(fullscreen);
        fullscreen = null;
        web.setVisibility(View.VISIBLE);
        if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
    }

    void toast(String message) { Toast.makeText(host, message, Toast.LENGTH_LONG).show(); }
    /**
     * Back first leaves fullscreen; otherwise it asks for confirmation before dismissing.
     */
    void requestClose() {
        if (fullscreen != null) { hideFullscreen(); return; }
        new AlertDialog.Builder(host).setTitle("返回创作列表？").setMessage("文案草稿会保留。正在上传或解析的本地素材需留在此页完成；已提交的云端生成任务可在记录中查看。").setNegativeButton("继续创作", null).setPositiveButton("返回列表", (dialog, which) -> dismiss()).show();
    }
    @Override public void onBackPressed() { requestClose(); }

    String asset(String path) throws IOException {
        // Reads from the app's www/ assets, capped at 2 MiB and decoded as UTF-8.
        try (InputStream in = host.getAssets().open("www/" + path)) { return new String(readLimited(in, 2 * 1024 * 1024), StandardCharsets.UTF_8); }
    }

    /**
     * Throws as soon as the running total would pass the maximum; with full 16384-byte reads and a
     * 2,000,000 maximum, 122 reads (1,998,848 bytes) pass and the 123rd throws.
     */
    static byte[] readLimited(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384]; int size;
        while ((size = input.read(buffer)) != -1) {
            if (output.size() + size > maximum) throw new IOException("Response too large");
            output.write(buffer, 0, size);
        }
        return output.toByteArray();
    }

    void loadFailed(String message) {
        if (closed) return;
        // Bumping the generation stops any pending watchLoad poll from overwriting the failure.
        loadGeneration++;
        loadPhase = "failed";
        status.setVisibility(View.VISIBLE);
        status.setText(message);
    }

    void installBootstrap() throws Exception {
        JSONObject data = new JSONObject().put("mode", mode).put("focus", focus).put("token", token);
        // The injected code runs only in the top frame on the mode's root path; it sets the
        // config, runs the bootstrap script, then adds the stylesheet once document.head exists,
        // and a MutationObserver retries until then.
        String guarded = "if(window===top&&location.pathname===" + JSONObject.quote("/web/" + mode + "/") + "){window.__MOBILE_STUDIO_CONFIG=" + data.toString().replace("<", "\\u003c") + ";\n" + asset("studio-bootstrap.js") + "\n(function(){const css=" + JSONObject.quote(asset("studio-mobile.css")) + ";function mount(){if(!document.head)return;const style=document.createElement('style');style.textContent=css;document.head.append(style);observer.disconnect();}const observer=new MutationObserver(mount);observer.observe(document,{childList:true,subtree:true});mount();})();}";
        // Any failure here, such as the androidx.webkit class or method being absent, propagates
        // to onCreate's catch.
        Method add = Class.forName("androidx.webkit.WebViewCompat").getMethod("addDocumentStartJavaScript", WebView.class, String.class, Set.class);
        bootstrap = add.invoke(null, web, guarded, Collections.singleton(ORIGIN));
    }

    // Polls the page until it reports ready; a newer load or a failure ends the loop via loadGeneration.
    void watchLoad(int generation, long startedAt) {
        // A poll from a superseded load or a closed dialog ends silently.
        if (closed || generation != loadGeneration) return;
        if (!current()) { loadFailed("登录状态已变化，请返回「我的」重新登录。"); return; }
        // Boolean() makes the callback receive exactly "true" or "false", and it is "true" only
        // when both page flags are set.
        web.evaluateJavascript("Boolean(window.__MOBILE_STUDIO_READY&&window.WebState?.snapshot().ready)", response -> {
            // The result arrives asynchronously, so the generation is checked again.
            if (closed || generation != loadGeneration) return;
            if ("true".equals(response)) {
                loadPhase = "ready";
                status.setVisibility(View.GONE);
                return;
            }
            // There is no time limit: after 60 s the poll slows from every 500 ms to every 1800
            // ms, and only a new generation or close stops it.
            boolean slow = SystemClock.elapsedRealtime() - startedAt >= 60000;
            if (slow) {
                status.setVisibility(View.VISIBLE);
                status.setText("网络较慢，正在继续连接。点击可重新连接。");
            }
            handler.postDelayed(() -> watchLoad(generation, startedAt), slow ? 1800 : 500);
        });
    }

    void load() {
        if (!current()) { toast("账号已变化，请重新进入"); dismiss(); return; }
        // A reload is refused while a save is pending or its stream is open.
        if (saveReply != null || saveStream != null) { toast("文件正在保存，请完成后再刷新"); return; }
        int generation = ++loadGeneration;
        loadPhase = "connecting";
        status.setVisibility(View.VISIBLE);
        status.setText("正在连接创作服务…");
        web.stopLoading();
        // For example, mode formal and focus copy-rewrite load
        // /web/formal/?focus=copy-rewrite&mobileApp=240 on ORIGIN, without cached copies.
        web.loadUrl(ORIGIN + "/web/" + mode + "/?focus=" + focus + "&mobileApp=240", Collections.singletonMap("Cache-Control", "no-cache"));
        long startedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(() -> watchLoad(generation, startedAt), 500);
    }

    // androidx.webkit is reached by reflection; the listener is a dynamic proxy of WebMessageListener.
    void installBridge() throws Exception {
        Class<?> compat = Class.forName("androidx.webkit.WebViewCompat");
        Class<?> listenerType = Class.forName("androidx.webkit.WebViewCompat$WebMessageListener");
        // WebMessageListener.onPostMessage receives the view, message, source origin, main-frame
        // flag and reply proxy, in that order, as values[0] to values[4].
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, (proxy, method, values) -> {
            if (method.getName().equals("onPostMessage")) {
                // Messages from subframes, from origins failing trusted(), or arriving under a
                // stale session are dropped without any reply.
                if (Boolean.TRUE.equals(values[3]) && trusted((Uri) values[2]) && current()) {
                    Class<?> messageType = Class.forName("androidx.webkit.WebMessageCompat");
                    String data = (String) messageType.getMethod("getData").invoke(values[1]);
                    // The 80,000-character limit fits a full part: 49,152 bytes encode to 65,536
                    // Base64 characters, plus the JSON envelope.
                    if (data != null && data.length() <= 80_000) receive(data, values[4]);
                }
                return null;
            }
            // hashCode, equals and toString are answered so the proxy behaves in hashed
            // collections; every other Object method also returns the name string.
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == values[0];
            return "MobileStudioListener";
        });
        Method add = compat.getMethod("addWebMessageListener", WebView.class, String.class, Set.class, listenerType);
        // The page sees this listener as the script object MilenexCloud, and only in frames of
        // ORIGIN.
        add.invoke(null, web, "MilenexCloud", Collections.singleton(ORIGIN), listener);
    }

    /**
     * Sends {id, ok, data, error} back through the reply proxy; nothing is sent after close, and
     * send failures are dropped.
     */
    void reply(Object proxy, String id, boolean ok, Object data, String message) {
        if (closed) return;
        try {
            JSONObject envelope = new JSONObject().put("id", id).put("ok", ok).put("data", data == null ? JSONObject.NULL : data).put("error", message);
            Method post = Class.forName("androidx.webkit.JavaScriptReplyProxy").getMethod("postMessage", String.class);
            post.invoke(proxy, envelope.toString());
        } catch (Exception ignored) {}
    }

    void receive(String text, Object reply) {
        String id = "";
        try {
            JSONObject message = new JSONObject(text), params = message.optJSONObject("params");
            if (params == null) params = new JSONObject();
            id = message.optString("id");
            // Ids not of the form studio- followed by digits are ignored without any reply.
            if (!id.matches("studio-[0-9]+")) return;
            String action = message.optString("action");
            if (action.equals("downloadBegin")) {
                if (saveReply != null || saveStream != null) throw new Exception("上一份文件尚未保存完成");
                saveSize = params.getLong("size");
                // The declared size must be between 1 and 125,829,120 bytes (120 MiB).
                if (saveSize <= 0 || saveSize > 120L * 1024L * 1024L) throw new Exception("单个文件不能超过 120MB");
                // Path separators, characters Windows rejects in names, and control characters all
                // become underscores.
                String name = params.optString("name", "创作素材.mp4").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                // Keeps the last 120 characters so the extension survives; a 130-character name
                // loses its first 10.
                if (name.length() > 120) name = name.substring(name.length() - 120);
                String type = params.optString("type", "application/octet-stream");
                if (!type.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) type = "application/octet-stream";
                // State is set before the picker opens; if it cannot start, saveReply is cleared
                // and an error reply is sent.
                saveReply = reply; saveId = id; saveOffset = 0;
                try { host.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, name), SAVE); }
                catch (Exception ignored) { saveReply = null; throw new Exception("无法打开系统保存窗口"); }
                // No reply here: activityResult answers this message once the user has chosen or
                // cancelled.
                return;
            }
            if (action.equals("downloadPart")) {
                // Parts must arrive in order; after two 49,152-byte parts the next must carry
                // offset 98,304.
                if (saveStream == null || params.getLong("offset") != saveOffset) throw new Exception("保存进度不一致，请重新下载");
                byte[] bytes = Base64.decode(params.getString("data"), Base64.NO_WRAP);
                // Each decoded part must be 1 to 49,152 bytes and must not run past the declared
                // size; bad Base64 throws and becomes an error reply.
                if (bytes.length < 1 || bytes.length > 48 * 1024 || saveOffset + bytes.length > saveSize) throw new Exception("文件分片无效");
                saveStream.write(bytes);
                saveOffset += bytes.length;
            } else if (action.equals("downloadEnd")) {
                // Ending early, before offset reaches size, is refused and the stream stays open.
                if (saveStream == null || saveOffset != saveSize) throw new Exception("文件未保存完整，请重新下载");
                saveStream.flush(); saveStream.close(); saveStream = null;
                toast("文件已保存");
            } else if (action.equals("downloadCancel")) {
                // Cancel only closes the stream; it also answers ok when nothing was open.
                closeStream();
            } else throw new Exception("未支持的手机操作");
            reply(reply, id, true, new JSONObject().put("ok", true), "");
        } catch (Exception error) {
            // The exception's own message is sent to the page, with a generic save-failed text
            // when it has none.
            reply(reply, id, false, null, error.getMessage() == null ? "文件保存失败" : error.getMessage());
        }
    }

    /**
     * Returns false only for codes that are not PICK or SAVE; for its own codes it returns true
     * even when no matching dialog exists.
     */
    public static boolean activityResult(Activity activity, int code, int result, Intent intent) {
        if (code != PICK && code != SAVE) return false;
        MobileStudio current = active;
        // A result for another activity, or with no dialog, is consumed and dropped.
        if (current == null || current.host != activity) return true;
        if (code == PICK) {
            ValueCallback<Uri[]> callback = current.chooser;
            current.chooser = null;
            if (callback != null) {
                Uri[] value = null;
                // A stale session, a cancelled picker or a missing intent all answer the chooser
                // with null.
                if (current.current() && result == Activity.RESULT_OK && intent != null) {
                    ArrayList<Uri> chosen = new ArrayList<>();
                    ClipData clip = intent.getClipData();
                    // At most 30 items are taken from ClipData; a single pick arrives in getData
                    // instead.
                    if (clip != null) for (int i = 0; i < Math.min(30, clip.getItemCount()); i++) chosen.add(clip.getItemAt(i).getUri());
                    else if (intent.getData() != null) chosen.add(intent.getData());
                    // Only content URIs reach the page, so the array can be empty.
                    value = chosen.stream().filter(item -> "content".equals(item.getScheme())).toArray(Uri[]::new);
                }
                callback.onReceiveValue(value);
            }
            return true;
        }
        // saveReply is cleared at once, so each downloadBegin receives exactly one answer here.
        Object reply = current.saveReply; String id = current.saveId; current.saveReply = null;
        try {
            // A cancel still replies ok, with accepted false and no stream opened.
            boolean accepted = current.current() && result == Activity.RESULT_OK && intent != null && intent.getData() != null && "content".equals(intent.getData().getScheme());
            if (accepted) {
                // Opened in "w" mode; a null stream throws and becomes an error reply.
                current.saveStream = activity.getContentResolver().openOutputStream(intent.getData(), "w");
                if (current.saveStream == null) throw new IOException();
            }
            current.reply(reply, id, true, new JSONObject().put("accepted", accepted), "");
        } catch (Exception error) { current.reply(reply, id, false, null, "无法写入所选位置，请重新选择"); }
        return true;
    }

    void closeStream() {
        // Close errors are ignored, and the field is always cleared.
        try { if (saveStream != null) saveStream.close(); } catch (Exception ignored) {}
        saveStream = null;
    }

    public static void destroy(Activity activity) {
        MobileStudio current = active;
        // The host calls this when its activity is destroyed; only a dialog owned by that activity
        // is closed.
        if (current != null && current.host == activity) current.dismiss();
    }

    @Override
    public void dismiss() {
        // Idempotent: the closed flag makes a second call return at once.
        if (closed) return;
        closed = true;
        loadGeneration++;
        // Blanking the token and bumping the generation make current() fail and stop all polling
        // before teardown starts.
        token = "";
        handler.removeCallbacksAndMessages(null);
        // The pending chooser is answered, the save stream closed and the pending save reply
        // dropped without an answer.
        if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
        closeStream(); saveReply = null;
        // The injected start script is removed through the ScriptHandler held in bootstrap.
        if (bootstrap != null) try { Class.forName("androidx.webkit.ScriptHandler").getMethod("remove").invoke(bootstrap); } catch (Exception ignored) {}
        bootstrap = null;
        if (web != null) {
            web.stopLoading();
            // Loads a blank page to stop page work before the WebView is detached and destroyed.
            web.loadUrl("about:blank");
            frame.removeView(web);
            web.destroy();
        }
        // A newer dialog already stored in active is left in place.
        if (active == this) active = null;
        super.dismiss();
        try {
            // Tells the host's own web page the studio closed, through its optional hook; any
            // failure, such as no web field, is ignored.
            Field field = host.getClass().getDeclaredField("web");
            field.setAccessible(true);
            ((WebView) field.get(host)).evaluateJavascript("window.milenexStudioClosed?.()", null);
        } catch (Exception ignored) {}
    }
}
