/*
 * Decides whether a main-frame WebView navigation should open in an external browser, allowing
 * only https links on one fixed host with listed paths and query values. A true result from
 * tryOpen means the navigation was handled here; false leaves it to the caller.
 */
package com.milenex.agent.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.Toast;

import java.util.Arrays;

public final class CanvasNavigation {
  public static boolean allowed(String scheme, String host, String path, String focus, String workspace) {
    // Scheme and host must match exactly, so other hosts or subdomains are refused.
    if (!"https".equals(scheme) || !"www.studio-site.example".equals(host)) return false;
    if ("/workbench/cases.html".equals(path) || "/workbench/downloads.html".equals(path)) return true;
    // The formal and trial pages qualify only with workspace "creation-canvas" or one of the
    // listed focus values.
    if (("/web/formal/".equals(path) || "/web/trial/".equals(path)) && (
      "creation-canvas".equals(workspace)
        || Arrays.asList("reference-lipsync", "reference-human", "copy-rewrite", "video-text").contains(focus))) return true;
    return false;
  }

  public static boolean tryOpen(Activity activity, WebResourceRequest request) {
    if (!request.isForMainFrame()) return false;
    Uri uri = request.getUrl();
    // A link with user info or an explicit port other than 443 is refused; -1 means no port was
    // given.
    if (uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
    if (!allowed(uri.getScheme(), uri.getHost(), uri.getPath(), uri.getQueryParameter("focus"),
      uri.getQueryParameter("workspace"))) return false;
    // Returns true even when no browser is found, after showing a toast, so the navigation still
    // counts as handled.
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (ActivityNotFoundException e) { Toast.makeText(activity, "请先安装浏览器，再打开云端创作", Toast.LENGTH_LONG).show(); }
    return true;
  }
}
