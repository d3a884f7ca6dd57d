/*
 * Validates login input, signs in through the formal or trial login action, then fetches the
 * profile and config and requires each to agree on app type and phone. It returns a session record
 * that keeps only listed profile and config keys. The Request interface abstracts the backend call
 * so the flow can run over ApiClient.api or another caller. expireOnFailure decides whether a
 * failed call should end the session.
 */
package com.milenex.agent.mobile;

import org.json.JSONObject;

public final class AuthRouting {
  public interface Request { JSONObject call(String action, JSONObject body) throws Exception; }
  public static JSONObject login(JSONObject request) throws Exception { return login(request, ApiClient::api); }
  /**
   * True only for a 401 ApiException from an action other than "login", read from the request's
   * own "action" field.
   */
  public static boolean expireOnFailure(JSONObject request, Exception error) {
    return !"login".equals(request.optString("action")) && error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).code == 401;
  }

  public static JSONObject login(JSONObject request, Request api) throws Exception {
    String requested = request.optString("appType", "auto");
    String phone = request.optString("phone").trim();
    String password = request.optString("password");
    if (!"auto".equals(requested) && !"formal".equals(requested) && !"trial".equals(requested)) {
      throw new Exception("请选择自动识别、正式版或体验版");
    }
    // The phone is trimmed and must be 11 digits starting with 1 and then 3 to 9; the password is
    // not trimmed and must be 6 to 200 characters.
    if (!phone.matches("^1[3-9]\\d{9}$") || password.length() < 6 || password.length() > 200) {
      throw new Exception("请输入正确的手机号和密码");
    }
    // Both auto and formal try formal first; only auto may retry as trial.
    String first = "trial".equals(requested) ? "trial" : "formal";
    String confirmed = first;
    JSONObject credentials = new JSONObject().put("phone", phone).put("password", password);
    JSONObject session;
    try {
      session = api.call(first + "/login", credentials);
    } catch (ApiClient.ApiException e) {
      // In auto mode a rejected formal login falls back to the trial login
      if (!"auto".equals(requested) || e.code != 401) throw e;
      // The fallback runs only after a 401, and an error from the trial login itself propagates.
      confirmed = "trial";
      session = api.call("trial/login", credentials);
    }
    verifyIdentity(session, confirmed, phone);
    // sessionToken is preferred over token, and a blank result is rejected.
    String token = session.optString("sessionToken", session.optString("token"));
    if (token.trim().isEmpty()) throw new Exception("登录结果缺少有效会话，请重新登录");
    JSONObject profile = api.call("me", new JSONObject().put("token", token).put("appType", confirmed));
    verifyIdentity(profile, confirmed, phone);
    JSONObject configResult = api.call("config", new JSONObject().put("appType", confirmed));
    // The config reply must repeat the confirmed app type and contain a config object.
    if (!confirmed.equals(configResult.optString("appType")) || configResult.optJSONObject("config") == null) {
      throw new Exception("账号配置与版本不一致，请稍后重新登录");
    }
    // loginRoutingVersion 1 is written as a fixed marker alongside the sync time.
    return new JSONObject()
      .put("appType", confirmed)
      .put("phone", phone)
      .put("token", token)
      .put("sessionExpiresAt", session.opt("sessionExpiresAt"))
      .put("profile", pick(profile, "appType", "accountType", "phone", "status", "activated", "hasKey",
        "managedGeneration", "valid", "expired", "trialDays", "leftDays", "expiresAt", "planActive",
        "plan", "quotaMode", "limits", "usage", "pending", "quota"))
      .put("config", pick(configResult.getJSONObject("config"), "enabled", "locked", "notice",
        "featureFlags", "limits", "trialDays", "managedGeneration", "version"))
      .put("syncedAt", System.currentTimeMillis())
      .put("loginRoutingVersion", 1);
  }

  private static void verifyIdentity(JSONObject result, String expected, String phone) throws Exception {
    // accountType is checked only when the result includes it.
    if (result == null || !expected.equals(result.optString("appType"))
      || !phone.equals(result.optString("phone"))
      || (result.has("accountType") && !expected.equals(result.optString("accountType")))) {
      throw new Exception("账号身份与后台返回结果不一致，请重新登录");
    }
  }

  private static JSONObject pick(JSONObject source, String... keys) throws Exception {
    JSONObject out = new JSONObject();
    // Keys absent from the source are left out instead of being written as null.
    for (String key : keys) if (source.has(key)) out.put(key, source.get(key));
    return out;
  }
}
