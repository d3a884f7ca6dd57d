/*
 * Drives the cloud studio that MainActivity opens through Robolectric, acting as its page would.
 * Each test starts after `open` has signed in and opened the studio, so `studio` holds the live
 * instance. Messages go through the web message listener that ShadowWebViewCompat captured,
 * requests go through the WebView's client, and picker results go in through the shadow activity.
 * The studio's replies come back through `page` into `answers`, which each `post` clears first, so
 * a test reads the latest reply or sees null when none came.
 */
package com.milenex.agent.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.ShadowWebViewCompat;

/** The cloud studio as MainActivity opens it, driven as its page would drive it. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest extends AppTest {
    /**
     * Default origin for `post` and for every `fetch` URL; the last test shows that only this host
     * on plain https at its default port counts as the studio.
     */
    static final String ORIGIN = "https://www.studio-service.example";
    MobileStudio studio;
    /**
     * Filled by `page` as the studio replies; replies that arrive later, such as after a picker
     * result, land here too.
     */
    final List<JSONObject> answers = new ArrayList<>();
    /**
     * Stands in for the page's reply channel: each text reply must parse as JSON, otherwise the
     * test fails with an AssertionError.
     */
    final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) {
            try { answers.add(new JSONObject(message)); } catch (Exception error) { throw new AssertionError(error); }
        }
        // Binary replies are ignored because the studio is expected to answer with text only.
        @Override public void postMessage(byte[] message) {}
    };

    @Before
    public void open() throws Exception {
        // Signing in comes first so that the session has the token the studio's config and
        // `current()` check depend on.
        login("formal", FORMAL, "formal-pass");
        call("cloudStudio", new JSONObject().put("focus", "video-text").put("expectedOwner", "formal:" + FORMAL));
        // Idling the main looper runs the work queued by opening the studio, after which
        // `MobileStudio.active` refers to it.
        shadowOf(Looper.getMainLooper()).idle();
        studio = MobileStudio.active;
    }

    /** Posts {id, action, params} as the page's bootstrap would and returns the answer, if any. */
    JSONObject post(String id, String action, JSONObject params, String origin, boolean mainFrame) throws Exception {
        // Clearing here makes the return value belong to this post, but a reply that comes after
        // it returns stays in the list until the next post.
        answers.clear();
        String text = new JSONObject().put("id", id).put("action", action).put("params", params).toString();
        // Reaches the listener the studio registered under "MilenexCloud", passing the origin and
        // main-frame flag that the studio checks before answering.
        ShadowWebViewCompat.listener(studio.web, "MilenexCloud").onPostMessage(studio.web, new WebMessageCompat(text), Uri.parse(origin), mainFrame, page);
        return answers.isEmpty() ? null : answers.get(0);
    }

    /**
     * The common case: id "studio-1" from the trusted origin in the main frame.
     */
    JSONObject post(String action, JSONObject params) throws Exception {
        return post("studio-1", action, params, ORIGIN, true);
    }

    WebResourceResponse fetch(String url, String range) {
        // The studio reads the lowercase "range" header, so a byte range is passed under that key
        // only when one is given.
        Map<String, String> headers = range == null ? Collections.emptyMap() : Collections.singletonMap("range", range);
        return shadowOf(studio.web).getWebViewClient().shouldInterceptRequest(studio.web, new Request(Uri.parse(url), headers));
    }

    @Test
    public void theStudioLoadsItsModeWithTheBootstrapAndConfigInstalled() {
        // Mode "formal" comes from the login and focus from the `cloudStudio` call, and
        // `mobileApp=240` is added to the query.
        assertEquals(ORIGIN + "/web/formal/?focus=video-text&mobileApp=240", shadowOf(studio.web).getLastLoadedUrl());
        assertEquals("connecting", studio.loadPhase);
        List<String> scripts = ShadowWebViewCompat.scripts(studio.web);
        assertEquals(1, scripts.size());
        // The config embeds the session's current token as a JSON string, so a token change alters
        // the installed script.
        assertTrue(scripts.get(0).contains("window.__MOBILE_STUDIO_CONFIG={\"mode\":\"formal\",\"focus\":\"video-text\",\"token\":\"" + activity.session().optString("token") + "\"}"));
        assertTrue(scripts.get(0).contains("window.__mobileStudioSave = async function"));
        assertTrue(scripts.get(0).contains("#111315"));
    }

    @Test
    public void aSaveRunsThroughThePickerIntoTheChosenDocument() throws Exception {
        byte[] file = new byte[100000];
        // Bytes repeat every 256, so a part written at the wrong offset would change the saved
        // content.
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        // The name's slash becomes an underscore in the picker title, and the page gets no reply
        // until the picker returns.
        assertNull("no answer before the picker returns", post("downloadBegin", new JSONObject().put("size", file.length).put("name", "clips/片段.mp4").put("type", "video/mp4")));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MobileStudio.SAVE, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("clips_片段.mp4", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        // No post comes between the start and this result, so the acceptance reply is the first
        // entry in `answers`.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(answers.get(0).getJSONObject("data").getBoolean("accepted"));

        // Parts of 49152 bytes (48 KiB): offsets 0, 49152 and 98304, the last one 100000 − 98304 =
        // 1696 bytes long.
        for (int offset = 0; offset < file.length; offset += 49152) {
            byte[] part = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + 49152));
            assertTrue(post("downloadPart", new JSONObject().put("offset", offset).put("data", Base64.encodeToString(part, Base64.NO_WRAP))).getBoolean("ok"));
            // After the first part the expected offset is 49152, so resending offset 0 is refused,
            // and the save still completes with the right bytes.
            if (offset == 0) assertEquals("保存进度不一致，请重新下载", post("downloadPart", new JSONObject().put("offset", 0).put("data", "AA==")).getString("error"));
        }
        assertTrue(post("downloadEnd", new JSONObject()).getBoolean("ok"));
        assertArrayEquals(file, saved.toByteArray());
    }

    @Test
    public void theFileChooserHandsBackOnlyContentUris() {
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        // The accept string is split on commas and "bad type" is dropped, leaving only "video/mp4"
        // in the picker's MIME list.
        assertTrue(shadowOf(studio.web).getWebChromeClient().onShowFileChooser(studio.web, callback, new Chooser("video/mp4,bad type")));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MobileStudio.PICK, picker.requestCode);
        assertArrayEquals(new String[]{"video/mp4"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // One content URI and one file URI are returned; the callback receives the content URI
        // alone.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/7"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret.mp4")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, chosen.get(0));
    }

    @Test
    public void theStudioServesThePreviewTheCacheAndBlocksLocalAndPlainRequests() throws Exception {
        WebResourceResponse whole = fetch(ORIGIN + "/mobile-preview/streamer-244.webm", null);
        // The whole response's available byte count serves as the file's total size for the range
        // checks below.
        int size = whole.getData().available();
        assertEquals(200, whole.getStatusCode());
        // The range is inclusive, so bytes 10 through 19 give a 206 with 10 bytes.
        WebResourceResponse part = fetch(ORIGIN + "/mobile-preview/streamer-244.webm", "bytes=10-19");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 10-19/" + size, part.getResponseHeaders().get("Content-Range"));
        assertEquals(10, part.getData().available());
        // A suffix range like "-5" and a start equal to the size (one past the last byte) both get
        // 416.
        assertEquals(416, fetch(ORIGIN + "/mobile-preview/streamer-244.webm", "bytes=-5").getStatusCode());
        assertEquals(416, fetch(ORIGIN + "/mobile-preview/streamer-244.webm", "bytes=" + size + "-").getStatusCode());

        WebResourceResponse logo = fetch(ORIGIN + "/assets/studio-logo.png", null);
        assertEquals("image/png", logo.getMimeType());
        // This URL is served from the bundled asset www/studio-cache/studio-logo.png; the first
        // 4096 bytes of each are compared.
        assertArrayEquals(MobileStudio.readLimited(activity.getAssets().open("www/studio-cache/studio-logo.png"), 4096), MobileStudio.readLimited(logo.getData(), 4096));
        // A null response lets the WebView fetch the URL itself.
        assertNull("unmapped studio assets go to the network", fetch(ORIGIN + "/assets/other.png", null));

        // Asset file URLs, content URIs and plain-http studio URLs all get 403.
        for (String url : new String[]{"file:///android_asset/www/index.html", "content://media/7", "http://www.studio-service.example/web/formal/"}) {
            assertEquals(url, 403, fetch(url, null).getStatusCode());
        }
    }

    @Test
    public void destroyingTheActivityDismissesTheStudio() {
        // After destroy the studio is closed and hidden, `active` is cleared, and its
        // document-start script has been removed through its handler.
        controller.pause().stop().destroy();
        assertTrue(studio.closed);
        assertFalse(studio.isShowing());
        assertNull(MobileStudio.active);
        assertTrue(ShadowWebViewCompat.scripts(studio.web).isEmpty());
    }

    @Test
    public void onlyWellFormedMessagesFromTheStudioPageWhileSignedInAreAnswered() throws Exception {
        // Wrong origin, a subframe, and the id "page-1" instead of "studio-1" each get no reply at
        // all.
        assertNull(post("studio-1", "downloadEnd", new JSONObject(), "https://evil.example", true));
        assertNull(post("studio-1", "downloadEnd", new JSONObject(), ORIGIN, false));
        assertNull(post("page-1", "downloadEnd", new JSONObject(), ORIGIN, true));
        assertEquals("未支持的手机操作", post("delete", new JSONObject()).getString("error"));
        assertEquals("文件未保存完整，请重新下载", post("downloadEnd", new JSONObject()).getString("error"));
        // 120 MiB plus one byte (125829121) and a size of zero get the same size error.
        assertEquals("单个文件不能超过 120MB", post("downloadBegin", new JSONObject().put("size", 120L * 1024 * 1024 + 1)).getString("error"));
        assertEquals("单个文件不能超过 120MB", post("downloadBegin", new JSONObject().put("size", 0)).getString("error"));

        // Swapping in a different token makes the studio stop counting as current, and it then
        // answers nothing.
        activity.session = new JSONObject(activity.session().toString()).put("token", "another");
        assertFalse(studio.current());
        assertNull(post("downloadEnd", new JSONObject()));
    }

    @Test
    public void aSaveRefusesOversizedPartsAndShortEnds() throws Exception {
        // 130 x's plus ".mp4" is 134 characters; the title is cut to 120 keeping the extension,
        // and the unparsable type falls back to application/octet-stream.
        post("downloadBegin", new JSONObject().put("size", 60000).put("name", "x".repeat(130) + ".mp4").put("type", "not a type"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(120, picker.intent.getStringExtra(Intent.EXTRA_TITLE).length());
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".mp4"));
        assertEquals("application/octet-stream", picker.intent.getType());
        // While the first save is still waiting on the picker, a second start from another id is
        // refused.
        assertEquals("上一份文件尚未保存完成", post("studio-2", "downloadBegin", new JSONObject().put("size", 1), ORIGIN, true).getString("error"));
        Uri document = Uri.parse("content://documents/2");
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));

        // 48 × 1024 + 1 = 49153 bytes, one byte over the part limit.
        String tooLarge = Base64.encodeToString(new byte[48 * 1024 + 1], Base64.NO_WRAP);
        assertEquals("文件分片无效", post("downloadPart", new JSONObject().put("offset", 0).put("data", tooLarge)).getString("error"));
        // Only 100 of the 60000 announced bytes are written, so the end is refused, while cancel
        // still succeeds and drops the stream.
        post("downloadPart", new JSONObject().put("offset", 0).put("data", Base64.encodeToString(new byte[100], Base64.NO_WRAP)));
        assertEquals("文件未保存完整，请重新下载", post("downloadEnd", new JSONObject()).getString("error"));
        assertTrue(post("downloadCancel", new JSONObject()).getBoolean("ok"));
        assertNull(studio.saveStream);
    }

    @Test
    public void onlyTheStudioOriginOnItsDefaultPortIsTrusted() {
        // An explicit :443 equals the https default and stays trusted, while port 8443, user info,
        // plain http and the bare domain are refused.
        assertTrue(MobileStudio.trusted(Uri.parse(ORIGIN + ":443/web/")));
        assertFalse(MobileStudio.trusted(Uri.parse(ORIGIN + ":8443/web/")));
        assertFalse(MobileStudio.trusted(Uri.parse("https://user@www.studio-service.example/web/")));
        assertFalse(MobileStudio.trusted(Uri.parse("http://www.studio-service.example/web/")));
        assertFalse(MobileStudio.trusted(Uri.parse("https://studio-service.example/web/")));
    }

    /**
     * A minimal chooser request in open mode whose single accept entry is the given string; it
     * creates no intent of its own.
     */
    static final class Chooser extends WebChromeClient.FileChooserParams {
        final String accept;
        Chooser(String accept) { this.accept = accept; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{accept}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
