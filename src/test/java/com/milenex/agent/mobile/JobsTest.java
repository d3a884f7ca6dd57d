/*
 * Runs the job flow end to end through the bridge: generate, repeated task reads, upload through a
 * faked document picker, and session expiry. It also unit-tests the rules underneath: AccessPolicy
 * gates, endpoints and purchase rights, JobPolicy request and media-URL checks, and BillingFields
 * merging. Bridge tests log in first because every job action reads the session token.
 */
package com.milenex.agent.mobile;

import static com.milenex.agent.mobile.RulesTest.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Generation, task records and uploads through MainActivity's bridge, and the rules beneath them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTest {
    /**
     * Unquoted keys and single quotes are accepted by org.json's parser. This is a valid
     * text-image request and the base for the invalid variants below.
     */
    static final String IMAGE = "{prompt: '雪地里奔跑的小狗', width: 1024, height: 1024, resolution: '2k', outputFormat: 'png'}";

    JSONObject generate(String feature, String request) throws Exception {
        return call("generate", new JSONObject().put("feature", feature).put("request", new JSONObject(request)));
    }

    @Test
    public void aValidJobIsSubmittedAndItsTaskReadTwiceKeepsItsBilling() throws Exception {
        // Before login, signedIn refuses the job.
        assertEquals("请先登录手机版", generate("text-image", IMAGE).getString("error"));
        login("trial", TRIAL, "trial-pass");
        JSONObject task = generate("text-image", IMAGE).getJSONObject("data");
        assertEquals("QUEUED", task.getString("status"));
        assertEquals("/openapi/v2/seedream-v5-pro/text-to-image", task.getString("endpoint"));

        JSONObject params = new JSONObject().put("taskId", task.getString("taskId"));
        // Two reads of the same task: billing must be identical, and the second record reports two
        // reads.
        JSONObject first = call("task", params).getJSONObject("data");
        JSONObject second = call("task", params).getJSONObject("data");
        assertEquals("SUCCESS", second.getString("status"));
        assertEquals(first.getJSONObject("billing").toString(), second.getJSONObject("billing").toString());
        assertEquals(2, second.getJSONObject("usage").getInt("reads"));
    }

    @Test
    public void jobsThatTheAccountOrJobPolicyRefuseAreNotSubmitted() throws Exception {
        login("trial", TRIAL, "trial-pass");
        // The three refusals are a feature switched off, a used-up trial quota, and an extra seed
        // field. An empty tasks map proves none of them reached rh/run.
        assertEquals("该功能已被管理员关闭", generate("ai-image", "{prompt: '一只猫在窗台', aspectRatio: '1:1'}").getString("error"));
        assertEquals("此功能的体验次数已用完，请解锁正式版或联系管理员", generate("voice", "{audio: 'https://cdn.example.com/a.mp3'}").getString("error"));
        assertEquals("请求包含未支持的字段", generate("text-image", IMAGE.replace("}", ", seed: 7}")).getString("error"));
        assertTrue(activity.tasks.isEmpty());
    }

    @Test
    public void aLargeFileGoesUpInTwoChunksAndACancelledPickAnswersOk() throws Exception {
        login("formal", FORMAL, "formal-pass");
        // One full chunk plus 100 bytes, so the last answer is chunk index 1. Its size equals the
        // whole file length, not 100.
        byte[] file = new byte[ApiClient.CHUNK_SIZE + 100];
        Uri picked = Uri.parse("content://documents/clip.mp4");
        // Makes the content resolver serve these bytes for the content: URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(file));
        JSONObject chunk = answer(pick(Activity.RESULT_OK, new Intent().setData(picked))).getJSONObject("data");
        assertEquals(1, chunk.getInt("index"));
        assertEquals(file.length, chunk.getInt("size"));
        assertTrue(chunk.getString("path").startsWith("openapi/uploads/"));

        // A cancelled pick with no intent still answers ok, with null data.
        JSONObject cancelled = answer(pick(Activity.RESULT_CANCELED, null));
        assertTrue(cancelled.getBoolean("ok"));
        assertTrue(cancelled.isNull("data"));
    }

    String pick(int result, Intent data) throws Exception {
        String id = send("upload", new JSONObject());
        // The picker starts asynchronously, on the pool and then on the UI thread. This waits up
        // to 3000 rounds of 10 ms for it to appear.
        for (int i = 0; i < 3000 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.UPLOAD, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Delivers the result to onActivityResult with the picker's request code.
        shadowOf(activity).receiveResult(picker.intent, result, data);
        return id;
    }

    @Test
    public void aTokenThatTheBackendDoesNotKnowForgetsTheSession() throws Exception {
        login("trial", TRIAL, "trial-pass");
        // Swaps in a token the backend rejects with a 401. failed then empties the session.
        activity.session = new JSONObject(activity.session().toString()).put("token", "unknown");
        assertEquals("登录已过期，请重新登录", generate("text-image", IMAGE).getString("error"));
        assertEquals(0, activity.session().length());
    }

    static JSONObject account(String appType) throws Exception {
        // An account that passes every gate; each test below changes one key at a time.
        return new JSONObject().put("appType", appType).put("activated", true).put("hasKey", true).put("status", "active");
    }

    @Test
    public void generationAndUploadGatesCheckAccountConfigFlagsAndQuota() throws Exception {
        JSONObject on = new JSONObject("{enabled: true, featureFlags: {jimeng: false, upscale: true}}");
        AccessPolicy.generation(account("formal"), on, "upscale");
        AccessPolicy.upload(account("trial"), on);
        // Each failure changes one input from the passing cases: an unknown feature, an unknown
        // appType, a locked config, a revoked status, expiry, a missing key, a feature the flags
        // turn off, and upload while not activated.
        assertFails("功能不存在", () -> AccessPolicy.generation(account("formal"), on, "nope"));
        assertFails("账号身份无效，请重新登录", () -> AccessPolicy.generation(account("guest"), on, "upscale"));
        assertFails("后台暂未开放生成，请联系管理员", () -> AccessPolicy.generation(account("formal"), new JSONObject("{enabled: true, locked: true}"), "upscale"));
        assertFails("账号未激活、已停用或已到期，请联系管理员", () -> AccessPolicy.generation(account("formal").put("status", "Revoked"), on, "upscale"));
        assertFails("账号未激活、已停用或已到期，请联系管理员", () -> AccessPolicy.generation(account("formal").put("expired", true), on, "upscale"));
        assertFails("管理员尚未配置生成服务，请联系管理员", () -> AccessPolicy.generation(account("formal").put("hasKey", false), on, "upscale"));
        assertFails("该功能已被管理员关闭", () -> AccessPolicy.generation(account("formal"), on, "image-edit"));
        assertFails("当前账号未开放素材上传，请刷新状态或联系管理员", () -> AccessPolicy.upload(account("trial").put("activated", false), on));

        // upscale passes although one of its two entries has 0 remaining, and dance passes as
        // unlimited. wash has neither remaining nor unlimited, so it passes only with planActive.
        // clay has no entry at all and gets a different message.
        JSONObject trial = account("trial").put("quota", new JSONArray("[{key: upscale, remaining: 1}, {key: upscale, remaining: 0}, {key: dance, unlimited: true}, {key: wash}]"));
        AccessPolicy.generation(trial, on, "upscale");
        AccessPolicy.generation(trial, on, "dance");
        AccessPolicy.generation(account("trial").put("planActive", true), on, "wash");
        assertFails("此功能的体验次数已用完，请解锁正式版或联系管理员", () -> AccessPolicy.generation(trial, on, "wash"));
        assertFails("暂未取得此功能的额度，请刷新账号状态", () -> AccessPolicy.generation(trial, on, "clay"));
    }

    @Test
    public void endpointsAndPurchaseFollowFeatureAndAccount() throws Exception {
        // Only voice switches endpoint on the audio flag; upscale gets its workflow endpoint
        // either way.
        assertEquals("/openapi/v2/rhart-audio/text-to-audio/voice-clone", AccessPolicy.endpoint("voice", true));
        assertEquals("/openapi/v2/run/ai-app/1965614643077070850", AccessPolicy.endpoint("voice", false));
        assertEquals("/openapi/v2/run/ai-app/2051722999090434050", AccessPolicy.endpoint("upscale", true));
        assertTrue(AccessPolicy.canBuy("trial", "buyout"));
        assertFalse(AccessPolicy.canBuy("trial", "active"));
        assertTrue(AccessPolicy.canBuy("formal", "active"));
        assertFalse(AccessPolicy.canBuy("formal", "free"));
        assertFalse(AccessPolicy.canBuy("guest", "buyout"));
    }

    static JSONObject workflow(String nodes) throws Exception {
        // The minimal workflow job: an instance type plus a list of node fields.
        return new JSONObject().put("instanceType", "default").put("nodeInfoList", new JSONArray(nodes));
    }

    @Test
    public void jobPolicyChecksEachKindOfRequest() throws Exception {
        JobPolicy.validate("text-image", new JSONObject(IMAGE), true);
        JobPolicy.validate("voice", new JSONObject("{audio: 'https://cdn.example.com/a.mp3', text: '你好', accuracy: 0.7, model: 'speech-02-hd'}"), true);
        assertFails("不支持的手机功能", () -> JobPolicy.validate("nope", new JSONObject(), true));
        assertFails("描述文字请填写 5～4000 个字", () -> JobPolicy.validate("text-image", new JSONObject(IMAGE).put("prompt", "  小狗  "), true));
        assertFails("图片尺寸无效", () -> JobPolicy.validate("text-image", new JSONObject(IMAGE).put("width", 8192), true));
        assertFails("画面比例无效", () -> JobPolicy.validate("ai-image", new JSONObject("{prompt: '一只猫在窗台', aspectRatio: '2:1'}"), true));
        assertFails("图片地址无效", () -> JobPolicy.validate("image-edit", new JSONObject(IMAGE).put("imageUrls", new JSONArray("['openapi/uploads/a']")), true));
        assertFails("请上传素材图片", () -> JobPolicy.validate("image-edit", new JSONObject(IMAGE).put("imageUrls", new JSONArray("['https://a.example.com/1.png', 'https://a.example.com/2.png', 'https://a.example.com/3.png']")), true));
        // The same voice request without accuracy is refused.
        assertFails("声音相似度无效", () -> JobPolicy.validate("voice", new JSONObject("{audio: 'https://cdn.example.com/a.mp3', text: '你好', model: 'speech-02-hd'}"), true));
        // With the last argument false, a plain voice request is refused with the
        // workflow-parameters message.
        assertFails("云端工作流参数无效", () -> JobPolicy.validate("voice", new JSONObject("{audio: 'https://cdn.example.com/a.mp3'}"), false));

        // A valid upscale workflow: node 36 carries an uploaded image path and node 82 an index.
        String upscale = "[{nodeId: '36', fieldName: image, fieldValue: 'openapi/uploads/a'}, {nodeId: '82', fieldName: index, fieldValue: '2'}]";
        JobPolicy.validate("upscale", workflow(upscale), true);
        assertFails("云端工作流参数无效", () -> JobPolicy.validate("upscale", workflow(upscale).put("instanceType", "max"), true));
        assertFails("云端工作流参数无效", () -> JobPolicy.validate("upscale", workflow(upscale).put("usePersonalQueue", true), true));
        // Repeating node 36's image field in place of node 82's index fails the node-and-field
        // check.
        assertFails("云端工作流节点或字段无效", () -> JobPolicy.validate("upscale", workflow(upscale.replace("'82', fieldName: index", "'36', fieldName: image")), true));
        // An upload path containing a .. segment is refused.
        assertFails("素材地址无效", () -> JobPolicy.validate("upscale", workflow(upscale.replace("openapi/uploads/a", "openapi/../secret")), true));
        assertFails("云端工作流缺少必要字段", () -> JobPolicy.validate("voice", workflow("[{nodeId: '13', fieldName: audio, fieldValue: 'openapi/a'}, {nodeId: '15', fieldName: audio, fieldValue: 'openapi/b'}]"), false));
        // In clay, nodes 9 to 11 may hold 'None', but node 2 must hold a real path, as the last
        // assertion shows.
        String clay = "[{nodeId: '2', fieldName: image, fieldValue: 'openapi/a'}, {nodeId: '9', fieldName: image, fieldValue: 'None'}, {nodeId: '10', fieldName: image, fieldValue: 'None'}, {nodeId: '11', fieldName: image, fieldValue: 'None'}, {nodeId: '1', fieldName: select, fieldValue: '1'}, {nodeId: '3', fieldName: text, fieldValue: 'clay'}, {nodeId: '15', fieldName: aspectRatio, fieldValue: '1:1'}]";
        JobPolicy.validate("clay", workflow(clay), true);
        assertFails("素材地址无效", () -> JobPolicy.validate("clay", workflow(clay.replace("openapi/a", "None")), true));
    }

    @Test
    public void onlyPublicHttpsMediaUrlsAreSafe() {
        // An explicit port 443 is still accepted.
        assertTrue(JobPolicy.safeMediaUrl("https://cdn.example.com:443/a.png"));
        // Refused in turn: plain http, another port, user info, a fragment, localhost with a
        // trailing dot, a private IPv4, IPv6 loopback, .lan and single-label hosts, the WebView
        // asset host, and null.
        for (String url : new String[]{"http://cdn.example.com/a.png", "https://cdn.example.com:8443/a.png", "https://user@cdn.example.com/a.png",
            "https://cdn.example.com/a.png#x", "https://localhost./a.png", "https://10.0.0.1/a.png", "https://[::1]/a.png", "https://nas.lan/a.png",
            "https://intranet/a.png", "https://appassets.androidplatform.net/a.png", null}) {
            assertFalse(url, JobPolicy.safeMediaUrl(url));
        }
    }

    @Test
    public void aFreshTaskRecordMergesIntoTheKeptOne() throws Exception {
        // The target starts as a copy of fresh. progress comes from fresh, and consumeCoins
        // survives from old. billing merges key by key with fresh winning (chargedPoint 5, with
        // unit kept from old). usage is a string in fresh, so it replaces old's object outright.
        JSONObject old = new JSONObject("{progress: 50, consumeCoins: 3, billing: {chargedPoint: 4, unit: point}, usage: {seconds: 3}}");
        JSONObject fresh = new JSONObject("{progress: 100, billing: {chargedPoint: 5}, usage: 'n/a'}");
        JSONObject target = new JSONObject(fresh.toString());
        BillingFields.merge(target, old, fresh);
        assertEquals(100, target.getInt("progress"));
        assertEquals(3, target.getInt("consumeCoins"));
        assertEquals("{\"chargedPoint\":5,\"unit\":\"point\"}", target.getJSONObject("billing").toString());
        assertEquals("n/a", target.getString("usage"));
        assertEquals("the kept record is not changed", 4, old.getJSONObject("billing").getInt("chargedPoint"));
    }
}
