package com.dramenex.fiteletto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import org.json.JSONObject;

/** The web page's side of the bridge: sends a plugin call as the page does and reads the answer it gets back. */
final class Page {
  private static int calls;

  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    WebView web = activity.getBridge().getWebView();
    String id = "call" + ++calls;
    ((Bridge) shadowOf(web).getJavascriptInterface("androidBridge"))
        .postMessage(
            new JSONObject()
                .put("callbackId", id)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .toString());
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject answer = last(activity);
    return answer != null && id.equals(answer.getString("callbackId")) ? answer : null;
  }

  /** The last answer that reached the page. */
  static JSONObject last(MainActivity activity) throws Exception {
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
    return new JSONObject(script.substring(28, script.length() - 1));
  }

  static JSONObject companion(MainActivity activity, String method, String options) throws Exception {
    return call(activity, "FitelettoCompanion", method, options);
  }
}
