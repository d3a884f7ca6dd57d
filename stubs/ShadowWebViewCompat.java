/*
 * Stand-in for the system WebView's features behind androidx.webkit.WebViewCompat, which
 * Robolectric's WebView lacks: a Robolectric shadow (listed in robolectric.properties) that keeps
 * each WebView's document-start scripts and web message listeners so that tests can run them as
 * the page would. It runs no script itself.
 */
package stubs;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, List<String>> scripts = new WeakHashMap<>();
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new WeakHashMap<>();

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> allowedOriginRules) {
        List<String> list = scripts.computeIfAbsent(view, key -> new ArrayList<>());
        list.add(script);
        return () -> list.remove(script);
    }

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(view, key -> new HashMap<>()).put(name, listener);
    }

    /** The document-start scripts that are installed on the view now. */
    public static List<String> scripts(WebView view) {
        return scripts.getOrDefault(view, new ArrayList<>());
    }

    /** The listener that the page reaches as the object {@code name}, or null. */
    public static WebViewCompat.WebMessageListener listener(WebView view, String name) {
        return listeners.getOrDefault(view, new HashMap<>()).get(name);
    }
}
