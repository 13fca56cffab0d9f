/*
 * Exposes the rest timer, daily summary, widget pinning, reminders and cleanup to the web layer
 * through Capacitor. Each plugin method moves onto the UI thread, where WebView calls must run. It
 * then checks that the current page's scheme and host equal BuildConfig.TRUSTED_ORIGIN, and
 * rejects the call if they do not. Inputs are bounded here before they reach CompanionStore,
 * ReminderReceiver, DailyWidget or WorkManager. Rest changes made from the notification are read
 * back with getRestState and cleared with ackRest by revision.
 */
package com.dramenex.fiteletto;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Capacitor bridge for rest-timer notifications, the daily widget and reminders. */
@CapacitorPlugin(
    name = "FitelettoCompanion",
    permissions =
        @Permission(alias = "alerts", strings = "android.permission.POST_NOTIFICATIONS"))
public class FitelettoCompanionPlugin extends Plugin {
  /**
   * Builds scheme + "://" + host from the WebView URL; the port and path are not part of the
   * comparison. A null URL rejects the call.
   */
  private boolean trusted(PluginCall call) {
    String url = getBridge().getWebView().getUrl();
    if (url != null
        && BuildConfig.TRUSTED_ORIGIN.equals(
            Uri.parse(url).getScheme()
                + "://"
                + Uri.parse(url)
                    .getHost()))
      return true;
    call.reject("Origem não autorizada");
    return false;
  }

  private void capabilitiesOnUi(PluginCall call) {
    if (!trusted(call)) return;
    JSObject o = new JSObject();
    o.put("platform", "android");
    o.put("widgets", true);
    o.put("liveActivity", false);
    o.put("restTimer", true);
    call.resolve(o);
  }

  /**
   * On Android 13 and later without a grant, asks the system and resumes in alertsResult; older
   * versions skip straight to the result.
   */
  private void requestAlertsOnUi(PluginCall call) {
    if (!trusted(call)) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("alerts") != PermissionState.GRANTED) {
      requestPermissionForAlias("alerts", call, "alertsResult");
    } else alertsResult(call);
  }

  /**
   * Below Android 13 notifications need no runtime grant, so the result is always true there.
   */
  @PermissionCallback
  private void alertsResult(PluginCall call) {
    JSObject o = new JSObject();
    o.put(
        "granted",
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("alerts") == PermissionState.GRANTED);
    call.resolve(o);
  }

  private void startRestOnUi(PluginCall call) {
    if (!trusted(call)) return;
    Long end = call.getLong("endAt");
    long now = System.currentTimeMillis();
    String session = call.getString("sessionId", ""), label = call.getString("label", "Próxima série");
    // endAt must lie strictly in the future and at most 30 min ahead, and the session must hold
    // 1–100 chars; e.g. endAt = now + 31 min is rejected.
    if (end == null || end <= now || end > 30 * 60 * 1000 + now || session.isEmpty() 
        || session.length() > 100) {
      call.reject("Descanso inválido");
      return;
    }
    // Rejects the call rather than start a countdown whose notification could not be posted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("alerts") != PermissionState.GRANTED) {
      call.reject("Ative alertas de descanso nas configurações");
      return;
    }
    // Label and exercise name are cut to 100 chars and startedAt defaults to now; imagePath passes
    // through as given and is filtered by CompanionStore's path pattern.
    try {
      CompanionStore.start(
          getContext(),
          session,
          end,
          call.getLong("startedAt", now),
          label.substring(0, Math.min(100, label.length())),
          call.getString("exerciseName", "Treino")
              .substring(
                  0,
                  Math.min(
                      100,
                      call.getString("exerciseName", "Treino")
                          .length())),
          call.getString("imagePath", ""));
      call.resolve();
    } catch (Exception e) {
      call.reject("Não foi possível ativar o descanso no aparelho");
    }
  }

  private void stopRestOnUi(PluginCall call) {
    if (!trusted(call)) return;
    CompanionStore.stop(getContext());
    call.resolve();
  }


  private void updateDailyOnUi(PluginCall call) {
    if (!trusted(call)) return;
    String date = call.getString("date", "");
    int streak = call.getInt("streak", 0), completed = call.getInt("completed", 0);
    int total = call.getInt("total", 0);
    // Checks only the date's digit shape, not whether it is a real calendar date; completed may
    // not exceed total, and total is capped at 100.
    if (!date.matches("\\d{4}-\\d{2}-\\d{2}")
        || streak < 0 || streak > 10000 || total < 0 || total > 100
        || completed < 0 || completed > total) {
      call.reject("Resumo inválido");
      return;
    }
    CompanionStore.prefs(getContext())
        .edit()
        .putString("date", date)
        .putInt("streak", streak)
        .putInt("completed", completed)
        .putInt("total", total)
        .apply();
    // Also copies the date and the two done flags into ReminderReceiver's own preferences file.
    getContext().getSharedPreferences(ReminderReceiver.STORE, Context.MODE_PRIVATE)
        .edit()
        .putString("doneDate", date)
        .putBoolean("waterDone", call.getBoolean("waterDone", false))
        .putBoolean("trainingDone", call.getBoolean("trainingDone", false))
        .apply();
    // Widgets are redrawn only while the widget flag is on; the summary is stored either way.
    if (CompanionStore.prefs(getContext()).getBoolean("widget", false))
      DailyWidget.refresh(getContext());
    call.resolve();
  }

  private void requestWidgetOnUi(PluginCall call) {
    if (!trusted(call)) return;
    AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
    if (!manager.isRequestPinAppWidgetSupported()) {
      call.reject("Adicione SeleFit na lista de widgets do Android");
      return;
    }
    // The flag is set before the pin request, so a widget placed from it shows the full summary;
    // requested reports only whether the launcher accepted the request.
    CompanionStore.prefs(getContext()).edit().putBoolean("widget", true).apply();
    boolean requested =
        manager.requestPinAppWidget(
            new ComponentName(getContext(), DailyWidget.class), null, null);
    JSObject o = new JSObject();
    o.put("requested", requested);
    call.resolve(o);
  }

  /**
   * Clears the companion store, the reminder alarms, the reminder prefs and the periodic update
   * work.
   */
  private void clearOnUi(PluginCall call) {
    if (!trusted(call)) return;
    CompanionStore.clear(getContext());
    ReminderReceiver.cancel(getContext());
    getContext()
        .getSharedPreferences(ReminderReceiver.STORE, Context.MODE_PRIVATE)
        .edit()
        .clear()
        .apply();
    WorkManager.getInstance(getContext()).cancelUniqueWork("fiteletto-updates");
    call.resolve();
  }

  @PluginMethod
  public void configureReminders(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!trusted(call)) return;
      try {
        // Up to 32 rules, each with an hour of 0–23, a title of at most 80 chars and a body of at
        // most 200. A missing field throws too, so every bad rule ends in the same rejection
        // before anything is configured.
        JSArray rules = call.getArray("rules", new JSArray());
        if (rules.length() > 32) { call.reject("Muitos lembretes"); return; }
        for (int k = 0; k < rules.length(); k++) {
          JSONObject r = rules.getJSONObject(k);
          int h = r.getInt("hour");
          if (h < 0 || h > 23 || r.getString("title").length() > 80 || r.getString("body").length() > 200) throw new Exception();
        }
        // Quiet hours default to 22 and 7 and are stored as given.
        ReminderReceiver.configure(getContext(), rules, call.getString("timezone", "America/Sao_Paulo"));
        boolean updates = call.getBoolean("updates", false);
        getContext().getSharedPreferences(ReminderReceiver.STORE, Context.MODE_PRIVATE).edit()
          .putBoolean("updates", updates)
          .putInt("quietStart", call.getInt("quietStart", 22))
          .putInt("quietEnd", call.getInt("quietEnd", 7))
          .apply();
        // Hourly UpdateWorker that requires a network connection; UPDATE keeps one unique job and
        // replaces its spec, and the job is cancelled when updates are off.
        WorkManager manager = WorkManager.getInstance(getContext());
        if (updates) manager.enqueueUniquePeriodicWork("fiteletto-updates", ExistingPeriodicWorkPolicy.UPDATE,
          new PeriodicWorkRequest.Builder(UpdateWorker.class, 1L, TimeUnit.HOURS).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
        else manager.cancelUniqueWork("fiteletto-updates");
        call.resolve();
      } catch (Exception e) { call.reject("Lembretes inválidos"); }
    });
  }

  @PluginMethod
  public void testAlerts(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!trusted(call)) return;
      // Posts a test notification with id 98 through ReminderReceiver.show.
      ReminderReceiver.show(getContext(), 98, "SeleFit", "Lembretes ativados neste aparelho. Um passo de cada vez.");
      call.resolve();
    });
  }

  @PluginMethod
  public void capabilities(PluginCall call) {
    getActivity().runOnUiThread(() -> capabilitiesOnUi(call));
  }

  @PluginMethod
  public void requestAlerts(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> requestAlertsOnUi(call));
  }

  @PluginMethod
  public void startRest(PluginCall call) {
    getActivity().runOnUiThread(() -> startRestOnUi(call));
  }

  @PluginMethod
  public void finishRest(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              if (!trusted(call)) return;
              SharedPreferences p = CompanionStore.prefs(getContext());
              Long end = call.getLong("endAt");
              // Finishes only when endAt and the session match the stored rest and end is at most
              // one second ahead; calls that don't match still resolve but change nothing.
              if (end != null
                  && end == p.getLong("end", 0)
                  && call.getString("sessionId", "")
                      .equals(p.getString("session", ""))
                  && end <= System.currentTimeMillis() + 1000) CompanionStore.finish(getContext());
              call.resolve();
            });
  }

  @PluginMethod
  public void getRestState(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              if (!trusted(call)) return;
              SharedPreferences p = CompanionStore.prefs(getContext());
              JSObject o = new JSObject();
              // Returns the change record that CompanionStore.adjust writes.
              o.put("changed", p.getBoolean("changed", false));
              o.put("sessionId", p.getString("changed_session", ""));
              o.put("endAt", p.getLong("changed_end", 0));
              o.put("revision", p.getLong("revision", 0));
              call.resolve(o);
            });
  }

  @PluginMethod
  public void ackRest(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              if (!trusted(call)) return;
              SharedPreferences p = CompanionStore.prefs(getContext());
              // Clears the flag only for the current revision; e.g. if the page read revision 3
              // and a +15s tap since raised it to 4, acknowledging 3 leaves "changed" true.
              if (call.getLong("revision", -1L)
                  == p.getLong("revision", 0)) p.edit().putBoolean("changed", false).apply();
              call.resolve();
            });
  }

  @PluginMethod
  public void stopRest(PluginCall call) {
    getActivity().runOnUiThread(() -> stopRestOnUi(call));
  }

  @PluginMethod
  public void updateDaily(PluginCall call) {
    getActivity().runOnUiThread(() -> updateDailyOnUi(call));
  }

  @PluginMethod
  public void requestWidget(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> requestWidgetOnUi(call));
  }

  @PluginMethod
  public void clear(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> clearOnUi(call));
  }
}
