package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Capacitor runtime: a WebView that loads server.url from capacitor.config.json
 * and takes the page's calls through the "androidBridge" interface, each a JSON message
 * {callbackId, pluginId, methodName, options}, dispatched to that plugin's @PluginMethod. Answers go
 * back to the page as window.Capacitor.fromNative({callbackId, success, data | error}).
 */
public class Bridge {
  private static final String TAG = "Capacitor";
  private final BridgeActivity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  /**
   * Plugins are only constructed and given the bridge here; Capacitor's own bridge also calls each
   * plugin's load() and registers its built-in plugins beside the listed ones.
   */
  Bridge(BridgeActivity activity, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "androidBridge");
    for (Class<? extends Plugin> type : classes) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        String name = type.getAnnotation(CapacitorPlugin.class).name();
        plugins.put(name, plugin);
        Log.i(TAG, "Registering plugin instance: " + name);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Plugin " + type.getName() + " cannot be created", e);
      }
    }
    String url = serverUrl();
    Log.i(TAG, "Loading app at " + url);
    webView.loadUrl(url);
  }

  private String serverUrl() {
    try (InputStream input = activity.getAssets().open("capacitor.config.json")) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8))
          .getJSONObject("server")
          .getString("url");
    } catch (Exception e) {
      // A config without server.url throws here, unlike Capacitor, which then serves the web
      // assets bundled in the app.
      throw new IllegalStateException("capacitor.config.json has no server.url", e);
    }
  }

  public WebView getWebView() {
    return webView;
  }

  BridgeActivity getActivity() {
    return activity;
  }

  /** A message from the page. */
  @JavascriptInterface
  public void postMessage(String message) {
    JSONObject json;
    PluginCall call;
    try {
      json = new JSONObject(message);
      JSONObject options = json.optJSONObject("options");
      call = new PluginCall(this, json.getString("callbackId"), new JSObject(options == null ? "{}" : options.toString()));
    } catch (JSONException e) {
      Log.e(TAG, "Unreadable message " + message, e);
      return;
    }
    Plugin plugin = plugins.get(json.optString("pluginId"));
    try {
      if (plugin == null) throw new NoSuchMethodException();
      Method method = plugin.getClass().getMethod(json.optString("methodName"), PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
      // The plugin method runs on the WebView's JavascriptInterface thread, unlike Capacitor,
      // which queues plugin calls on its own background thread.
      method.invoke(plugin, call);
    } catch (NoSuchMethodException e) {
      call.reject(json.optString("pluginId") + "." + json.optString("methodName") + " is not implemented on android");
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    } catch (IllegalAccessException e) {
      call.reject(e.toString());
    }
  }

  void answer(JSObject result) {
    activity.runOnUiThread(
        () -> webView.evaluateJavascript("window.Capacitor.fromNative(" + result + ")", null));
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
