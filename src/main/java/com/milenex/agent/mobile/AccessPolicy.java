/*
 * Maps each feature name to a backend request path and to a usage bucket key, and checks an
 * account JSON object and an admin config JSON object before uploads and generation. The static
 * block fills both maps through add, so the two maps always hold the same keys in registration
 * order. The endpoint, upload and generation methods throw an Exception carrying a user-facing
 * message at the first failed check and return normally when the action is allowed. Generation
 * also consults the per-bucket feature flags and, for trial accounts without an active plan, the
 * quota entry for that bucket.
 */
package com.milenex.agent.mobile;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccessPolicy {
  /**
   * Keyed by feature name; a bucket can be shared, for example text-image and image-edit both use
   * "jimeng", so one flag or quota entry covers both.
   */
  static final Map<String, String> ENDPOINTS = new LinkedHashMap<>(), BUCKETS = new LinkedHashMap<>();
  static {
    // Each row is feature name, app id and bucket; the id is appended to the generic ai-app run
    // path, so "heygem" becomes "/openapi/v2/run/ai-app/1930534351568556033" with bucket "heygem".
    for (String[] entry : new String[][]{
      {"lipsync-fast", "1942022968606355458", "lipsyncFast"}, {"heygem", "1930534351568556033", "heygem"}, {"lipsync-pro", "2064676869366181890", "lipsyncPro"}, {"all-in-one-hq-seven", "1983415638637125633", "allInOneHq7"}, {"all-in-one-hq-four", "2062762466672734209", "allInOneHq4"}, {"voice", "1965614643077070850", "voiceClone"}, {"human-walk", "1974323991143952385", "digitalHumanWalk"}, {"video-upscale", "1990029249488801793", "videoUpscale"}, {"wash", "1993979283209125890", "wash"}, {"ecommerce-replica", "2002046269872828417", "ecommerceReplica"}, {"human-slow", "2006270540499128322", "digitalHumanSlow"}, {"video-reverse", "2008431161919410178", "videoReverse"}, {"video-person-replace", "2028374986792116225", "videoPersonReplace"}, {"human", "2031016553440878594", "digitalHuman"}, {"dance", "2033192990398746626", "dance"}, {"voice-all-dialect", "2041429419167846402", "voiceCloneAllDialect"}, {"lipsync", "2044675464228245506", "lipsync"}, {"product-copy", "2048715945006338050", "productCopy"}, {"faceswap", "2051131349280538626", "faceswap"}, {"upscale", "2051722999090434050", "upscale"}, {"social-cover", "2055998312658030594", "socialCover"}, {"bilibili-cover", "2062200605451575298", "bilibiliCover"}, {"video-edit", "2062398935922204673", "videoEdit"}, {"video-swap", "2064897402716381185", "videoSwap"}, {"action-transfer", "2064930975540404225", "actionTransfer"}, {"voice-transfer", "2066748890128412673", "voiceTransfer"}, {"clay", "2075490310729330689", "clayEffect"}, {"minimax-i2v", "2084087262228336642", "minimaxI2V"}, {"minimax-t2v", "2084109189609246721", "minimaxT2V"}, {"all-in-one-video", "2084224746308325377", "allInOne"}, {"video-background", "2087788235723464706", "videoBackground"}, {"human-daiguo", "2089225455797882881", "digitalHumanDaiguo"}, {"first-last-video", "2097196800649285633", "firstLastVideo"}, {"second-video", "2099372271352762369", "secondVideo"}, {"second-video-frame", "2099372568468873217", "secondVideoFrame"}, {"short-drama-reference", "2101728074420281345", "shortDramaReference"}, {"qwen-image-edit", "2103872909004591106", "qwenImageEdit"}, {"all-in-one-video-pro", "2110357037929558018", "allInOnePro"}, {"human-max", "2101503103597105154", "digitalHumanMax"}
    }) add(entry[0], "/openapi/v2/run/ai-app/" + entry[1], entry[2]);
    // These three features use dedicated model routes instead of the ai-app id path.
    add("text-image", "/openapi/v2/seedream-v5-pro/text-to-image", "jimeng");
    add("ai-image", "/openapi/v2/rhart-image-g-2/text-to-image", "gptImage");
    add("image-edit", "/openapi/v2/seedream-v5-pro/image-to-image", "jimeng");
  }
  /**
   * A repeated feature name would replace both its path and its bucket while keeping its first
   * position in the maps.
   */
  private static void add(String feature, String path, String bucket) { ENDPOINTS.put(feature, path); BUCKETS.put(feature, bucket); }
  /**
   * Unknown features are rejected before the flag is read, and voiceClone only matters for
   * "voice": ("voice", true) gives the voice-clone route, while ("voice", false) and ("dance",
   * true) give their mapped paths.
   */
  static String endpoint(String feature, boolean voiceClone) throws Exception {
    if (!ENDPOINTS.containsKey(feature)) throw new Exception("功能不存在");
    return "voice".equals(feature) && voiceClone ? "/openapi/v2/rhart-audio/text-to-audio/voice-clone" : ENDPOINTS.get(feature);
  }
  static void upload(JSONObject account, JSONObject config) throws Exception {
    // Missing fields fail closed where the default is false: no appType, enabled, activated or
    // hasKey blocks, while missing locked, expired or status passes; status is lowercased, so
    // "Disabled" is blocked too.
    if (!Arrays.asList("trial", "formal").contains(account.optString("appType")) || !config.optBoolean("enabled") || config.optBoolean("locked") || !account.optBoolean("activated") || account.optBoolean("expired") || Arrays.asList("disabled", "revoked").contains(account.optString("status").toLowerCase(Locale.ROOT)) || !account.optBoolean("hasKey")) throw new Exception("当前账号未开放素材上传，请刷新状态或联系管理员");
  }
  /**
   * Runs the same account checks as upload in a fixed order, so the caller sees the message of the
   * first failing rule, then adds feature, flag and quota checks.
   */
  static void generation(JSONObject account, JSONObject config, String feature) throws Exception {
    if (!ENDPOINTS.containsKey(feature)) throw new Exception("功能不存在");
    if (!Arrays.asList("trial", "formal").contains(account.optString("appType"))) throw new Exception("账号身份无效，请重新登录");
    if (!config.optBoolean("enabled") || config.optBoolean("locked")) throw new Exception("后台暂未开放生成，请联系管理员");
    if (!account.optBoolean("activated") || account.optBoolean("expired") || Arrays.asList("disabled", "revoked").contains(account.optString("status").toLowerCase(Locale.ROOT))) throw new Exception("账号未激活、已停用或已到期，请联系管理员");
    if (!account.optBoolean("hasKey")) throw new Exception("管理员尚未配置生成服务，请联系管理员");
    String bucket = BUCKETS.get(feature);
    JSONObject flags = config.optJSONObject("featureFlags");
    // A flag blocks only when the bucket key is present and optBoolean does not read it as true;
    // an absent featureFlags object or an absent key leaves the feature open.
    if (flags != null && flags.has(bucket) && !flags.optBoolean(bucket)) throw new Exception("该功能已被管理员关闭");
    // Trial accounts without an active plan need remaining quota for this bucket
    if ("trial".equals(account.optString("appType")) && !account.optBoolean("planActive")) {
      JSONArray quota = account.optJSONArray("quota");
      // The first entry whose key equals the bucket decides, and later duplicates are never read;
      // for example {key:"dance", remaining:0} makes "dance" throw the used-up message.
      if (quota != null) for (int i = 0; i < quota.length(); i++) {
        JSONObject q = quota.optJSONObject(i);
        if (q != null && bucket.equals(q.optString("key"))) {
          if (q.optBoolean("unlimited") || q.optInt("remaining", 0) > 0) return;
          throw new Exception("此功能的体验次数已用完，请解锁正式版或联系管理员");
        }
      }
      // Reached when the quota array is missing or holds no entry for the bucket.
      throw new Exception("暂未取得此功能的额度，请刷新账号状态");
    }
  }
  /**
   * Trial accounts qualify only with status "buyout"; formal accounts qualify with any status
   * except "free", including an empty one; any other appType gives false.
   */
  static boolean canBuy(String appType, String status) { return "trial".equals(appType) ? "buyout".equals(status) : "formal".equals(appType) && !"free".equals(status); }
}
