/*
 * Checks a mobile feature request before it is passed on, throwing an Exception with a user-facing
 * message at the first broken rule. validate picks a branch by feature name. Three image features
 * and one voice form check fixed JSON keys. Every other feature is treated as a cloud workflow,
 * whose nodeInfoList items are matched against "nodeId:fieldName" keys from two static maps that
 * are filled once and only read afterwards. Media values must pass safeMediaUrl, or the
 * upload-path form for workflows.
 */
package com.milenex.agent.mobile;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class JobPolicy {
    /**
     * Per feature, the "nodeId:fieldName" keys a workflow item may use; REQUIRED holds the keys
     * that must all appear. A feature missing from NODES gets a null set and fails the workflow
     * branch.
     */
    private static final Map<String, Set<String>> NODES = new HashMap<>();
    private static final Map<String, Set<String>> REQUIRED = new HashMap<>();

    static {
        NODES.put("voice", set("13:audio", "14:value", "15:audio"));
        // 15:audio is accepted for voice but may be left out.
        REQUIRED.put("voice", set("13:audio", "14:value"));
        NODES.put("voice-transfer", set("2:audio", "3:audio"));
        REQUIRED.put("voice-transfer", set("2:audio", "3:audio"));
        NODES.put("minimax-t2v", set("4:aspect_ratio", "4:width", "4:height", "4:duration_seconds", "5:prompt"));
        REQUIRED.put("minimax-t2v", set("4:aspect_ratio", "4:width", "4:height", "4:duration_seconds", "5:prompt"));
        NODES.put("minimax-i2v", set("4:image", "6:duration_seconds", "24:select", "7:prompt"));
        REQUIRED.put("minimax-i2v", set("4:image", "6:duration_seconds", "24:select", "7:prompt"));
        NODES.put("human", set("444:image", "1755:audio", "1583:value", "1776:value", "1624:value", "1606:value", "1586:value"));
        REQUIRED.put("human", set("444:image", "1755:audio", "1583:value", "1776:value", "1624:value", "1606:value", "1586:value"));
        NODES.put("human-max", set("209:image", "215:audio", "212:value", "229:value", "214:value", "213:value"));
        REQUIRED.put("human-max", set("209:image", "215:audio", "212:value", "229:value", "214:value", "213:value"));
        NODES.put("human-walk", set("195:image", "137:image", "171:audio", "196:value", "198:value", "199:value"));
        REQUIRED.put("human-walk", set("195:image", "137:image", "171:audio", "196:value", "198:value", "199:value"));
        NODES.put("human-slow", set("284:image", "312:value", "125:audio", "314:prompt", "369:value", "370:value"));
        REQUIRED.put("human-slow", set("284:image", "312:value", "125:audio", "314:prompt", "369:value", "370:value"));
        NODES.put("wash", set("14:image", "19:value", "22:value", "23:value"));
        REQUIRED.put("wash", set("14:image", "19:value", "22:value", "23:value"));
        NODES.put("product-copy", set("118:image", "83:value", "89:value", "88:value", "102:value", "129:value"));
        // 129:value is accepted for product-copy but may be left out.
        REQUIRED.put("product-copy", set("118:image", "83:value", "89:value", "88:value", "102:value"));
        NODES.put("lipsync", set("228:video", "125:audio", "343:value", "345:value", "344:value", "342:text", "347:text"));
        REQUIRED.put("lipsync", set("228:video", "125:audio", "343:value", "345:value", "344:value", "342:text", "347:text"));
        NODES.put("dance", set("299:image", "275:video", "265:value", "266:value", "297:value", "300:value", "271:value", "264:value", "293:select", "316:value", "317:value"));
        REQUIRED.put("dance", set("299:image", "275:video", "265:value", "266:value", "297:value", "300:value", "271:value", "264:value", "293:select", "316:value", "317:value"));
        NODES.put("action-transfer", set("645:value", "217:value", "603:value", "218:value", "592:value", "593:value", "594:value", "214:video", "157:image"));
        REQUIRED.put("action-transfer", set("645:value", "217:value", "603:value", "218:value", "592:value", "593:value", "594:value", "214:video", "157:image"));
        NODES.put("upscale", set("36:image", "82:index"));
        REQUIRED.put("upscale", set("36:image", "82:index"));
        NODES.put("clay", set("2:image", "9:image", "10:image", "11:image", "1:select", "3:text", "15:aspectRatio"));
        REQUIRED.put("clay", set("2:image", "9:image", "10:image", "11:image", "1:select", "3:text", "15:aspectRatio"));
    }

    /**
     * Builds a new HashSet on every call, so the small option sets inside validate are rebuilt for
     * each request.
     */
    private static Set<String> set(String... values) { return new HashSet<>(Arrays.asList(values)); }

    /**
     * The feature must be a key of AccessPolicy.ENDPOINTS before anything else is checked.
     * strictMedia only changes the voice case: voice uses the direct audio form only when
     * strictMedia is true and the request has an "audio" key, and otherwise falls through to the
     * workflow branch. A normal return means the request passed.
     */
    static void validate(String feature, JSONObject request, boolean strictMedia) throws Exception {
        if (!AccessPolicy.ENDPOINTS.containsKey(feature)) throw new Exception("不支持的手机功能");
        if (feature.equals("text-image")) {
            prompt(request, "prompt", 5, 4000); imageSettings(request); allow(request, "prompt", "width", "height", "resolution", "outputFormat");
        } else if (feature.equals("ai-image")) {
            // optString gives an empty string for a missing aspectRatio, which is not in the set
            // and is rejected.
            prompt(request, "prompt", 5, 4000); if (!set("1:1", "9:16", "16:9", "3:4").contains(request.optString("aspectRatio"))) throw new Exception("画面比例无效"); allow(request, "prompt", "aspectRatio");
        } else if (feature.equals("image-edit")) {
            // imageUrls must hold one or two entries, and each entry must pass safeMediaUrl.
            prompt(request, "prompt", 2, 4000); imageSettings(request); JSONArray urls = request.optJSONArray("imageUrls"); if (urls == null || urls.length() < 1 || urls.length() > 2) throw new Exception("请上传素材图片"); for (int i = 0; i < urls.length(); i++) if (!safeMediaUrl(urls.optString(i))) throw new Exception("图片地址无效"); allow(request, "prompt", "imageUrls", "width", "height", "resolution", "outputFormat");
        } else if (feature.equals("voice") && strictMedia && request.has("audio")) {
            // A missing accuracy becomes -1 and fails the 0 to 1 range, and isFinite rejects NaN.
            // custom_voice_id is only capped at 128 characters, so it may be empty.
            if (!safeMediaUrl(request.optString("audio"))) throw new Exception("声音地址无效"); prompt(request, "text", 1, 10000); double accuracy = request.optDouble("accuracy", -1); if (!Double.isFinite(accuracy) || accuracy < 0 || accuracy > 1) throw new Exception("声音相似度无效"); if (!set("speech-02-hd", "speech-02-turbo", "speech-2.6-hd", "speech-2.6-turbo").contains(request.optString("model"))) throw new Exception("声音模型无效"); if (request.optString("custom_voice_id").length() > 128) throw new Exception("音色编号过长"); allow(request, "audio", "text", "accuracy", "model", "custom_voice_id");
        } else {
            // Needs 2 to 12 items, usePersonalQueue false or absent, and instanceType set to one
            // of the three tiers.
            JSONArray list = request.optJSONArray("nodeInfoList"); Set<String> allowed = NODES.get(feature); if (list == null || allowed == null || list.length() < 2 || list.length() > 12 || request.optBoolean("usePersonalQueue") || !set("default", "plus", "ultra").contains(request.optString("instanceType"))) throw new Exception("云端工作流参数无效");
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < list.length(); i++) {
                // For example, nodeId "4" and fieldName "width" form the key "4:width". seen.add
                // returns false the second time a key appears, so duplicate keys are rejected.
                JSONObject item = list.getJSONObject(i); allow(item, "nodeId", "fieldName", "fieldValue"); String key = item.optString("nodeId") + ":" + item.optString("fieldName"); String name = item.optString("fieldName"); String value = item.optString("fieldValue"); if (!allowed.contains(key) || !seen.add(key)) throw new Exception("云端工作流节点或字段无效");
                // clay allows "None" for its optional image inputs; the main image 2:image must always be a real media path
                if (set("image", "audio", "video").contains(name) && (!feature.equals("clay") || key.equals("2:image") || !value.equals("None")) && !safeMediaOrUploadPath(value)) throw new Exception("素材地址无效"); if (value.length() > 12000) throw new Exception("输入内容过长");
            }
            // Every required key must have been seen. dance requires 11 keys, so it needs at least
            // 11 of the 12 allowed items. After the items pass, the request itself may carry only
            // these three keys.
            if (!seen.containsAll(REQUIRED.get(feature))) throw new Exception("云端工作流缺少必要字段"); allow(request, "nodeInfoList", "instanceType", "usePersonalQueue");
        }
    }

    /**
     * Length is measured after trim, so whitespace-only text counts as zero. For example, "  a  "
     * has length 1 and fails the minimum of 2 for image-edit.
     */
    private static void prompt(JSONObject value, String key, int min, int max) throws Exception { String text = value.optString(key).trim(); if (text.length() < min || text.length() > max) throw new Exception("描述文字请填写 " + min + "～" + max + " 个字"); }

    /**
     * optInt returns 0 for a missing width or height, which fails the 256 lower bound. Both sides
     * must lie between 256 and 4096 inclusive.
     */
    private static void imageSettings(JSONObject value) throws Exception { int width = value.optInt("width"), height = value.optInt("height"); if (width < 256 || height < 256 || width > 4096 || height > 4096) throw new Exception("图片尺寸无效"); if (!set("1k", "2k").contains(value.optString("resolution")) || !set("jpeg", "png").contains(value.optString("outputFormat"))) throw new Exception("图片清晰度或格式无效"); }

    /**
     * Only rejects keys outside the list and does not require any key to be present. Presence is
     * enforced by the other checks.
     */
    private static void allow(JSONObject value, String... keys) throws Exception { Set<String> allowed = set(keys); Iterator<String> iterator = value.keys(); while (iterator.hasNext()) if (!allowed.contains(iterator.next())) throw new Exception("请求包含未支持的字段"); }

    /**
     * Because && binds tighter than ||, the second form is a relative path starting with
     * "openapi/" and containing no "..", backslash, line break or percent sign.
     */
    private static boolean safeMediaOrUploadPath(String value) { return safeMediaUrl(value) || value.startsWith("openapi/") && !value.contains("..") && !value.contains("\\") && !value.contains("\n") && !value.contains("\r") && !value.contains("%"); }

    static boolean safeMediaUrl(String value) {
        try { URI uri = new URI(value); String host = uri.getHost(); if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null || uri.getFragment() != null || uri.getPort() != -1 && uri.getPort() != 443) return false; String normalized = host.toLowerCase(Locale.ROOT); if (normalized.endsWith(".")) normalized = normalized.substring(0, normalized.length() - 1); return normalized.contains(".") && !normalized.endsWith(".localhost") && !normalized.equals("localhost") && !normalized.equals("appassets.androidplatform.net") && !normalized.contains(":") && !normalized.matches("[0-9.]+") && !normalized.endsWith(".local") && !normalized.endsWith(".internal") && !normalized.endsWith(".home") && !normalized.endsWith(".lan"); } catch (Exception error) { return false; }
    }
}
