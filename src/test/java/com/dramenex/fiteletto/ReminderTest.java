/*
 * Covers scheduled reminders, quiet hours, recovery after boot and the update check.
 * configureReminders turns a list of rules into one alarm per rule plus, with updates on, the
 * unique "fiteletto-updates" work; each alarm carries its rule's index as the "key" extra, and
 * ReminderReceiver shows that rule's notification (id 8000 plus the key in these tests) and sets
 * the next alarm. The zone and quiet hours are stored with the configuration and applied when an
 * alarm fires, so tests move the zone with zoneAt instead of the clock. UpdateWorker reads
 * version.json from the files under WebServer.ROOT and keeps the last release in
 * ReminderReceiver.STORE.
 */
package com.dramenex.fiteletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import androidx.work.ListenableWorker.Result;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import stub.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  /**
   * Index 0 is the 9 o'clock water rule and index 1 the 18 o'clock training rule; ring(0) and
   * ring(1) fire them.
   */
  private static final String RULES =
      "[{hour: 9, title: 'Água', body: 'Beba água', type: 'water'}, {hour: 18, title: 'Treino', body: 'Hora do treino', type: 'training'}]";
  private MainActivity activity;
  private NotificationManager notifications;
  private AlarmManager alarms;

  @Before
  public void start() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    notifications = activity.getSystemService(NotificationManager.class);
    alarms = activity.getSystemService(AlarmManager.class);
    // WorkManager must be initialised before configure can enqueue the update work, and the web
    // server serves what publish writes.
    Page.startProviders(activity);
    WebServer.start();
  }

  /** A time zone whose hour is now the given one. */
  private static String zoneAt(int hour) {
    // Shifts the current UTC hour to the wanted one and folds the offset into −12..11; at 10 UTC,
    // hour 23 gives floorMod(23 − 10 + 12, 24) − 12 = −11, so "GMT-11:00", where it is 23.
    int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
    // %+03d always prints a sign and two digits, as in "GMT+05:00", a form TimeZone accepts as a
    // zone id.
    return String.format("GMT%+03d:00", offset);
  }

  private JSONObject configure(String rules, String zone, boolean updates, int quietStart, int quietEnd) throws Exception {
    return Page.companion(
        activity,
        "configureReminders",
        "{rules: " + rules + ", timezone: '" + zone + "', updates: " + updates
            + ", quietStart: " + quietStart + ", quietEnd: " + quietEnd + "}");
  }

  /** Android delivers the alarm of the rule with this key, which then is no longer set. */
  private void ring(int key) throws Exception {
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
      if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("key", -1) == key) {
        // A delivered alarm no longer counts as set, so it is cancelled first; any alarm for the
        // key seen afterwards was set by the receiver.
        alarms.cancel(alarm.operation);
        alarm.operation.send();
      }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void configureRemindersSchedulesEachRuleAndTheHourlyCheck() throws Exception {
    // A first configuration with a 3 o'clock rule; finding exactly two alarms afterwards shows
    // that the new rules replace it.
    configure("[{hour: 3, title: 'a', body: 'b'}]", "UTC", false, 22, 7);
    assertTrue(configure(RULES, "America/Sao_Paulo", true, 22, 7).getBoolean("success"));
    List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
    assertEquals(2, scheduled.size());
    for (ScheduledAlarm alarm : scheduled) {
      Calendar due = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"));
      due.setTimeInMillis(alarm.getTriggerAtMs());
      // Each trigger is a whole 9:00 or 18:00 in the given zone and falls within the next 24
      // hours.
      assertTrue(due.get(Calendar.HOUR_OF_DAY) == 9 || due.get(Calendar.HOUR_OF_DAY) == 18);
      assertEquals(0, due.get(Calendar.MINUTE));
      assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
      assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600_000L);
    }
    WorkInfo work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("fiteletto-updates").get().get(0);
    assertEquals(WorkInfo.State.ENQUEUED, work.getState());
    // The update work runs only when a connected network is present.
    assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());

    // Turning updates off cancels the unique work.
    configure(RULES, "America/Sao_Paulo", false, 22, 7);
    assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("fiteletto-updates").get().get(0).getState());
  }

  @Test
  public void configureRemindersRejectsTooManyOrInvalidRules() throws Exception {
    // 33 rules are more than allowed and are rejected as a whole.
    String many = "[" + "{hour: 8, title: 't', body: 'b'},".repeat(33) + "]";
    assertEquals("Muitos lembretes", Page.error(configure(many, "UTC", false, 22, 7)));
    // Each list breaks one rule: hour 24, an 81-character title, a 201-character body, a missing
    // body.
    for (String rules :
        new String[] {
          "[{hour: 24, title: 't', body: 'b'}]",
          "[{hour: 8, title: '" + "t".repeat(81) + "', body: 'b'}]",
          "[{hour: 8, title: 't', body: '" + "b".repeat(201) + "'}]",
          "[{hour: 8, title: 't'}]"
        })
      assertEquals("Lembretes inválidos", Page.error(configure(rules, "UTC", false, 22, 7)));
    // No rejected configuration leaves an alarm behind.
    assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
  }

  @Test
  public void aReminderAlarmShowsItsRuleOutsideQuietHoursUnlessDoneAndSetsTheNext() throws Exception {
    // Noon in that zone, outside quiet hours 22 to 7.
    String zone = zoneAt(12);
    configure(RULES, zone, false, 22, 7);
    ring(0);
    Notification shown = shadowOf(notifications).getNotification(8000);
    assertEquals("Água", shown.extras.getString(Notification.EXTRA_TITLE));
    // ring cancelled the fired alarm, so two alarms mean the receiver set the next one for the
    // same rule.
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

    // Water marked done today: no reminder, but the next alarm is set all the same.
    notifications.cancelAll();
    // %tF prints yyyy-MM-dd from the zone's calendar, so the summary counts as today in the
    // configured zone.
    String today = String.format("%tF", Calendar.getInstance(TimeZone.getTimeZone(zone)));
    Page.companion(activity, "updateDaily", "{date: '" + today + "', total: 2, waterDone: true}");
    ring(0);
    assertNull(shadowOf(notifications).getNotification(8000));
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    ring(1);
    assertNotNull(shadowOf(notifications).getNotification(8001));

    // A key outside the rules is ignored.
    notifications.cancelAll();
    activity.sendBroadcast(new Intent(activity, ReminderReceiver.class).putExtra("key", 5));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void quietHoursWrapAroundMidnight() throws Exception {
    // From 22 to 7: 23 and 6 are quiet, 7 and 21 are not.
    for (int hour : new int[] {23, 6, 7, 21}) {
      notifications.cancelAll();
      // Each pass reconfigures with a zone where it is now that hour, then fires rule 1; one
      // notification is expected outside quiet hours and none inside.
      configure(RULES, zoneAt(hour), false, 22, 7);
      ring(1);
      assertEquals("hour " + hour, hour == 7 || hour == 21 ? 1 : 0, shadowOf(notifications).size());
    }
    // Equal start and end turn quiet hours off.
    configure(RULES, zoneAt(23), false, 5, 5);
    ring(1);
    assertEquals(1, shadowOf(notifications).size());
  }

  /** The device restarts: no alarm or notification is left, then BOOT_COMPLETED arrives. */
  private void reboot() {
    notifications.cancelAll();
    // Cancelling every alarm plays the restart clearing them, so counts after BOOT_COMPLETED show
    // only what the app set again.
    for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void bootResumesFinishesOrDropsTheRestAndReschedulesEveryRule() throws Exception {
    // Equal start and end, so quiet hours hold nothing back.
    configure(RULES, "UTC", false, 5, 5);
    Page.companion(activity, "startRest", new JSONObject().put("sessionId", "s1").put("endAt", System.currentTimeMillis() + 60_000).toString());
    reboot();
    assertNotNull(shadowOf(notifications).getNotification(CompanionStore.TIMER));
    // Three alarms: one per rule plus the rest's end alarm.
    assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

    // The rest ended a minute ago, while the device was off.
    CompanionStore.prefs(activity).edit().putLong("end", System.currentTimeMillis() - 60_000).apply();
    reboot();
    // A rest that ended a minute ago is finished on boot: the finished alert shows and only the
    // rule alarms are set.
    assertNotNull(shadowOf(notifications).getNotification(CompanionStore.FINISHED));
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

    // Ten minutes past its end, with finished reset so this boot judges the rest by its age alone,
    // the rest is dropped: no alert, and the session is cleared.
    CompanionStore.prefs(activity).edit().putLong("end", System.currentTimeMillis() - 600_000).putBoolean("finished", false).apply();
    reboot();
    assertEquals(0, shadowOf(notifications).size());
    assertEquals("", CompanionStore.prefs(activity).getString("session", ""));
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
  }

  @Test
  public void testAlertsShowsTheTestReminder() throws Exception {
    assertTrue(Page.companion(activity, "testAlerts", "{}").getBoolean("success"));
    // The test reminder posts as notification 8098.
    assertEquals("SeleFit", shadowOf(notifications).getNotification(8098).extras.getString(Notification.EXTRA_TITLE));
  }

  private static void publish(String release) throws Exception {
    Files.createDirectories(WebServer.ROOT);
    // A null release removes the file, so the check finds nothing published.
    if (release == null) Files.deleteIfExists(WebServer.ROOT.resolve("version.json"));
    else Files.writeString(WebServer.ROOT.resolve("version.json"), "{\"release\": \"" + release + "\"}");
  }

  private Result check() {
    // doWork runs the worker once on the calling thread and returns its result, outside
    // WorkManager's scheduling.
    return TestWorkerBuilder.from(activity, UpdateWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
  }

  @Test
  public void theHourlyCheckStoresTheFirstReleaseUnderWorkManager() throws Exception {
    publish("0123456789abcdef");
    // The device is online.
    ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
    // Both the network info and the active network's capabilities must show a validated internet
    // connection so WorkManager's connected constraint is met.
    shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
    configure("[]", "UTC", true, 5, 5);
    SharedPreferences store = activity.getSharedPreferences(ReminderReceiver.STORE, 0);
    // Polls up to 200 rounds of 50 ms, about ten seconds, while WorkManager runs the enqueued work
    // on its own threads.
    for (int wait = 0; wait < 200 && store.getString("release", "").isEmpty(); wait++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("0123456789abcdef", store.getString("release", ""));
    // The first release seen is only stored; no update notice is posted.
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void theUpdateCheckNotifiesAChangedReleaseOutsideQuietHours() throws Exception {
    SharedPreferences store = activity.getSharedPreferences(ReminderReceiver.STORE, 0);
    publish(null);
    // With updates never configured, a missing file still gives success.
    assertEquals(Result.success(), check());
    configure("[]", "UTC", true, 5, 5);
    // With updates on, a missing version.json asks WorkManager to retry.
    assertEquals(Result.retry(), check());
    publish("NOT-A-RELEASE");
    // A release not in the expected form is a failure, which is not retried.
    assertEquals(Result.failure(), check());

    store.edit().putString("release", "0123456789abcdef").apply();
    publish("fedcba9876543210");
    configure("[]", zoneAt(23), true, 22, 7);
    // At 23, inside quiet hours, the check succeeds but neither notifies nor stores the new
    // release, so it still counts as changed on a later check.
    assertEquals(Result.success(), check());
    assertEquals(0, shadowOf(notifications).size());
    assertEquals("0123456789abcdef", store.getString("release", ""));

    configure("[]", zoneAt(12), true, 22, 7);
    assertEquals(Result.success(), check());
    // Outside quiet hours the changed release is announced as notification 8099 and only then
    // stored.
    assertEquals("SeleFit atualizado", shadowOf(notifications).getNotification(8099).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("fedcba9876543210", store.getString("release", ""));
  }
}
