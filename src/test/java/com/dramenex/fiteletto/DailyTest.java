/*
 * Drives the daily-summary features through the page's "FitelettoCompanion" calls and checks what
 * Android then shows: the home-screen widget's texts, the completion flags the reminders read, and
 * the widget flag kept in CompanionStore. Each test builds a fresh MainActivity and reads widget
 * views through Robolectric's AppWidgetManager shadow, which renders a placed widget's RemoteViews
 * into real views. The last test first sets up WorkManager and the notification permission, then
 * shows that "clear" undoes everything the other calls left behind.
 */
package com.dramenex.fiteletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {
  /**
   * Formatted once, in the device's default zone, in the same yyyy-MM-dd form a summary's "date"
   * must have to count as today's.
   */
  private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  private MainActivity activity;
  private AppWidgetManager widgets;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    widgets = AppWidgetManager.getInstance(activity);
  }

  private String text(int widget, int view) {
    // Looks the id up in the views the shadow last rendered for this widget, so it reflects the
    // latest update pushed to it.
    return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(view)).getText().toString();
  }

  private JSONObject updateDaily(String date, int streak, int completed, int total) throws Exception {
    // Water is always reported done and training not done, which the first test reads back through
    // ReminderReceiver.completed.
    return Page.companion(
        activity,
        "updateDaily",
        new JSONObject().put("date", date).put("streak", streak).put("completed", completed).put("total", total)
            .put("waterDone", true).put("trainingDone", false).toString());
  }

  @Test
  public void updateDailyRedrawsThePlacedWidgetWhichOpensTheApp() throws Exception {
    int widget = shadowOf(widgets).createWidget(DailyWidget.class, R.layout.daily_widget);
    // Before any summary arrives the widget shows its placeholder prompt.
    assertEquals("Abra o app para atualizar seu dia", text(widget, R.id.widget_progress));

    assertTrue(updateDaily(TODAY, 12, 2, 5).getBoolean("success"));
    assertEquals("Seu dia no SeleFit", text(widget, R.id.widget_title));
    assertEquals("🔥 12 dias", text(widget, R.id.widget_streak));
    assertEquals("2 de 5 metas concluídas", text(widget, R.id.widget_progress));
    // The summary's waterDone and trainingDone flags end up where the reminder receiver checks
    // them.
    assertTrue(ReminderReceiver.completed(activity, "water"));
    assertFalse(ReminderReceiver.completed(activity, "training"));

    // Another day's summary is not shown as today's.
    updateDaily("2020-01-01", 12, 5, 5);
    assertEquals("Abra o app para atualizar seu dia", text(widget, R.id.widget_progress));

    // Clicking the root view fires the widget's pending intent; the activity it starts is read
    // back from the application shadow.
    shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_root).performClick();
    assertEquals(
        MainActivity.class.getName(),
        shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void updateDailyRejectsABadSummary() throws Exception {
    // Each summary breaks one range: a date not in yyyy-MM-dd form, a negative streak, a streak of
    // 10001, a total of 101, more completed than total, and a negative completed count.
    for (JSONObject answer :
        new JSONObject[] {
          updateDaily("15/12/2026", 1, 1, 1),
          updateDaily(TODAY, -1, 0, 1),
          updateDaily(TODAY, 10_001, 0, 1),
          updateDaily(TODAY, 1, 0, 101),
          updateDaily(TODAY, 1, 3, 2),
          updateDaily(TODAY, 1, -1, 2)
        })
      assertEquals("Resumo inválido", Page.error(answer));
    // No rejected summary is stored: the "date" key was never written.
    assertEquals("", CompanionStore.prefs(activity).getString("date", ""));
  }

  @Test
  public void removingTheLastWidgetTurnsItOff() {
    activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(activity, DailyWidget.class));
    // sendBroadcast only queues delivery on the main looper; idling runs DailyWidget's handler
    // before the flag is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(CompanionStore.prefs(activity).getBoolean("widget", false));
    // Deleting widget 7 while no widget is placed leaves none, which turns the flag off.
    activity.sendBroadcast(
        new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setClass(activity, DailyWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(CompanionStore.prefs(activity).getBoolean("widget", false));
  }

  @Test
  public void requestWidgetAsksTheLauncherWhereItCanPin() throws Exception {
    JSONObject answer = Page.companion(activity, "requestWidget", "{}");
    // Without launcher support for pinning, the call is rejected and the widget flag stays off.
    assertEquals("Adicione SeleFit na lista de widgets do Android", Page.error(answer));
    assertFalse(CompanionStore.prefs(activity).getBoolean("widget", false));

    shadowOf(widgets).setRequestPinAppWidgetSupported(true);
    answer = Page.companion(activity, "requestWidget", "{}");
    assertTrue(answer.getJSONObject("data").getBoolean("requested"));
    assertTrue(CompanionStore.prefs(activity).getBoolean("widget", false));
  }

  @Test
  public void clearWipesRestDayWidgetRemindersAndUpdates() throws Exception {
    // WorkManager must exist before "configureReminders" with updates: true can enqueue the
    // "fiteletto-updates" work, and the granted notification permission lets the rest timer and
    // reminder notifications post.
    Page.startProviders(activity);
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    int widget = shadowOf(widgets).createWidget(DailyWidget.class, R.layout.daily_widget);
    updateDaily(TODAY, 3, 1, 2);
    Page.companion(activity, "startRest", new JSONObject().put("sessionId", "s1").put("endAt", System.currentTimeMillis() + 60_000).toString());
    Page.companion(activity, "configureReminders", "{rules: [{hour: 9, title: 'Água', body: 'Beba água', type: 'water'}], updates: true}");
    WorkManager work = WorkManager.getInstance(activity);
    assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("fiteletto-updates").get().get(0).getState());

    assertTrue(Page.companion(activity, "clear", "{}").getBoolean("success"));
    // After "clear" no notification or alarm is left, the widget falls back to its default title
    // and tagline, the water flag is gone and the update work is cancelled.
    assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    assertEquals(0, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    assertEquals("SeleFit", text(widget, R.id.widget_title));
    assertEquals("Sua rotina, no seu ritmo", text(widget, R.id.widget_streak));
    assertFalse(ReminderReceiver.completed(activity, "water"));
    assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("fiteletto-updates").get().get(0).getState());
  }
}
