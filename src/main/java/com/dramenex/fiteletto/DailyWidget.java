/*
 * Draws home-screen widgets from the daily summary and the "widget" flag kept in CompanionStore's
 * preferences. onEnabled sets the flag when the first widget is placed, and onDeleted clears it
 * once none remain. refresh redraws every placed instance by calling onUpdate directly, then
 * publishes. Without the flag the widget shows generic text, and goal counts appear only when the
 * stored date equals today.
 */
package com.dramenex.fiteletto;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Compact daily progress widget showing data provided by the web app. */
public class DailyWidget extends AppWidgetProvider {
  @Override
  public void onEnabled(Context c) {
    CompanionStore.prefs(c).edit().putBoolean("widget", true).apply();
    refresh(c);
  }

  @Override
  public void onDeleted(Context c, int[] ids) {
    super.onDeleted(c, ids);
    AppWidgetManager manager = AppWidgetManager.getInstance(c);
    // Clears the flag only after the last placed instance is removed.
    if (manager
            .getAppWidgetIds(new ComponentName(c, DailyWidget.class))
            .length
        == 0) CompanionStore.prefs(c).edit().putBoolean("widget", false).apply();
  }

  /**
   * Calls onUpdate on a fresh instance with every current id; with no placed widgets nothing is
   * drawn, but the publish still runs.
   */
  static void refresh(Context c) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    new DailyWidget()
        .onUpdate(
            c,
            m,
            m.getAppWidgetIds(new ComponentName(c, DailyWidget.class)));
    WearCompanion.publish(c);
  }

  @Override
  public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    SharedPreferences p = CompanionStore.prefs(c);
    boolean enabled = p.getBoolean("widget", false);
    // Formatted in the device's default time zone with Locale.US digits, to compare with the
    // yyyy-MM-dd string stored by updateDaily; yesterday's summary shows the prompt to open the
    // app instead of old counts.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(new Date());
    boolean current = today.equals(p.getString("date", ""));
    for (int id : ids) {
      RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.daily_widget);
      v.setTextViewText(
          R.id.widget_title,
          enabled ? "Seu dia no SeleFit" : "SeleFit");
      v.setTextViewText(
          R.id.widget_streak,
          enabled
              ? "🔥 "
                  + p.getInt("streak", 0)
                  + " dias"
              : "Sua rotina, no seu ritmo");
      v.setTextViewText(
          R.id.widget_progress,
          enabled && current
              ? p.getInt("completed", 0)
                  + " de "
                  + p.getInt("total", 0)
                  + " metas concluídas"
              : "Abra o app para atualizar seu dia");
      v.setOnClickPendingIntent(R.id.widget_root, CompanionStore.open(c));
      m.updateAppWidget(id, v);
    }
  }
}
