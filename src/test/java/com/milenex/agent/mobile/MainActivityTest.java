/*
 * Checks the activity as launched: the page and the bridge at start, and auto sign-in with trial
 * fallback. It also checks that a failed login keeps the session, that public content is answered
 * through MobileStudio, and that the cloud studio opens only for its expected owner. Finally, the
 * WebView client must hand only allowed studio links to an outside view intent.
 */
package com.milenex.agent.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app as it starts: MainActivity, its page and its bridge, against stubs/backend.js. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    @Test
    public void startsWithThePageAndTheBridge() {
        // onCreate loads HOME, and the session stays empty until a login.
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.web).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.web).getJavascriptInterface("MilenexApp"));
        assertEquals(0, activity.session().length());
    }

    @Test
    public void autoSignInFallsBackToTrialAndWrongPasswordGivesTheBackendsMessage() throws Exception {
        // In auto mode the trial account is signed in. canBuy comes from AccessPolicy for a trial
        // account whose status is buyout.
        JSONObject answer = login("auto", TRIAL, "trial-pass");
        assertTrue(answer.getBoolean("ok"));
        assertEquals("trial", answer.getJSONObject("data").getString("appType"));
        assertTrue("a trial account with status buyout may buy", answer.getJSONObject("data").getBoolean("canBuy"));
        assertEquals("trial", activity.session().getString("appType"));
        assertEquals(TRIAL, activity.session().getJSONObject("profile").getString("phone"));
        assertTrue(activity.session().getJSONObject("config").getBoolean("enabled"));

        // Login failures do not expire the session, so the earlier trial session survives this
        // wrong password.
        JSONObject wrong = login("formal", FORMAL, "not-the-password");
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("手机号或密码错误", wrong.getString("error"));
        assertEquals("a failed login keeps the session", "trial", activity.session().getString("appType"));
    }

    @Test
    public void publicContentAnswersWithTheStandInsItems() throws Exception {
        // The q filter narrows the items to a single entry.
        JSONObject answer = call("publicContent", new JSONObject().put("view", "trends").put("id", "douyin").put("q", "咖啡"));
        assertTrue(answer.getBoolean("ok"));
        JSONArray items = answer.getJSONObject("data").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("一分钟学会手冲咖啡", items.getJSONObject(0).getString("title"));

        // A limit of "0" is refused with the content-service message.
        JSONObject refused = call("publicContent", new JSONObject().put("view", "trends").put("id", "douyin").put("limit", "0"));
        assertEquals("内容服务暂时无法读取，请检查网络后重试。", refused.getString("error"));
    }

    @Test
    public void cloudStudioOpensForTheSignedInAccountOnly() throws Exception {
        // expectedOwner has the form appType:phone, and the opened studio's account must equal it.
        JSONObject params = new JSONObject().put("focus", "copy-rewrite").put("expectedOwner", "formal:" + FORMAL);
        assertEquals("请先登录手机版", call("cloudStudio", params).getString("error"));
        login("formal", FORMAL, "formal-pass");
        JSONObject opened = call("cloudStudio", params);
        assertTrue(opened.getJSONObject("data").getBoolean("opened"));
        // Runs the UI posts that show the studio.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MobileStudio.active.isShowing());
        assertEquals("formal:" + FORMAL, MobileStudio.active.account);

        login("auto", TRIAL, "trial-pass");
        // After switching accounts, the same expectedOwner no longer matches.
        JSONObject stale = call("cloudStudio", params);
        assertEquals("账号已切换，请重新进入", stale.getString("error"));
    }

    @Test
    public void aCasesLinkStartsAViewIntent() {
        Uri cases = Uri.parse("https://www.studio-site.example/workbench/cases.html");
        // True means the WebView does not load the page itself; CanvasNavigation started a view
        // intent instead.
        assertTrue(shadowOf(activity.web).getWebViewClient().shouldOverrideUrlLoading(activity.web, new Request(cases, Collections.emptyMap())));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(cases, started.getData());

        Uri elsewhere = Uri.parse("https://www.studio-site.example:8443/workbench/cases.html");
        // A non-default port is not taken over, and no intent is started.
        assertFalse(shadowOf(activity.web).getWebViewClient().shouldOverrideUrlLoading(activity.web, new Request(elsewhere, Collections.emptyMap())));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
