/*
 * Helpers shared by the tests. call sends a plugin call into Capacitor's bridge the way the page's
 * script does, and last reads back the answer the bridge evaluated into the web view, which call
 * matches to its request by callbackId. grant and answerPermissions play Android's permission
 * system, and startProviders plays the process start that sets up WorkManager. Helpers that make
 * Android do work idle the main looper before returning, so the caller sees the effects.
 */
package com.dramenex.fiteletto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The web page's side of the bridge (a plugin call sent as the page sends it, and the answer that comes
 * back), and what Android itself does around the app in these tests.
 */
final class Page {
  /**
   * Counter behind the callbackIds, so each call in a run gets its own id.
   */
  private static int calls;

  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    WebView web = activity.getBridge().getWebView();
    // Prefix increment: the first call is "call1".
    String id = "call" + ++calls;
    ((Bridge) shadowOf(web).getJavascriptInterface("androidBridge"))
        .postMessage(
            new JSONObject()
                .put("callbackId", id)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .toString());
    // The bridge handles the message on the main looper; idling runs it, along with any answer it
    // evaluates right away.
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject answer = last(activity);
    // A different or missing callbackId means this call has not answered yet, for instance while
    // it waits on a permission screen, so null is returned.
    return answer != null && id.equals(answer.getString("callbackId")) ? answer : null;
  }

  /** The last answer that reached the page. */
  static JSONObject last(MainActivity activity) throws Exception {
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
    // The prefix "window.Capacitor.fromNative(" is 28 characters long; cutting it and the closing
    // parenthesis leaves the answer's JSON.
    return new JSONObject(script.substring(28, script.length() - 1));
  }

  /** Android grants these permissions to the app: its permission checks and its package info show them. */
  static void grant(Activity activity, String... permissions) {
    shadowOf(activity.getApplication()).grantPermissions(permissions);
    PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    // Only permissions the manifest requests have flags here; others still get the runtime grant
    // above.
    for (int i = 0; i < info.requestedPermissions.length; i++)
      if (List.of(permissions).contains(info.requestedPermissions[i]))
        info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
  }

  /** Android's permission screen answers the app's request: these are granted, the rest denied. Gives what was asked. */
  static List<String> answerPermissions(Activity activity, String... granted) {
    // The permission request is the activity started for result; its names extra lists what the
    // app asked for.
    Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    for (int i = 0; i < names.length; i++)
      results[i] = List.of(granted).contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    // Granted before the result arrives, so the app's own permission check agrees with the answer
    // it receives.
    grant(activity, granted);
    shadowOf(activity)
        .receiveResult(
            asked,
            Activity.RESULT_OK,
            new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    shadowOf(Looper.getMainLooper()).idle();
    return List.of(names);
  }

  /**
   * Sets up the manifest's androidx.startup provider as Android does when the app's process starts,
   * which initialises WorkManager. What an earlier test's process start made goes first.
   */
  static void startProviders(Context context) throws Exception {
    // Android names the app's main process after its package.
    context.getApplicationInfo().processName = context.getPackageName();
    for (Field instance :
        new Field[] {
          WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
          WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
          AppInitializer.class.getDeclaredField("sInstance")
        }) {
      instance.setAccessible(true);
      // Nulling the stored static instances makes initialisation build new ones for this context
      // instead of returning the old ones.
      instance.set(null, null);
    }
    Robolectric.setupContentProvider(InitializationProvider.class, "com.dramenex.fiteletto.androidx-startup");
  }

  /** The message of a rejected call. */
  static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  static JSONObject companion(MainActivity activity, String method, String options) throws Exception {
    return call(activity, "FitelettoCompanion", method, options);
  }
}
