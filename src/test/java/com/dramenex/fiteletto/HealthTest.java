/*
 * Exercises the "FitelettoHealth" plugin against Health Connect: capability detection, the
 * permission request flow, the seven-day read and the intents Health Connect sends to show the
 * app's privacy notice. Calls go through Page.call; a call that waits on the permission screen or
 * on Health Connect returns null there, and its answer arrives later, which the authorize test
 * reads with Page.last and read polls for. HealthConnectService.start runs before each activity is
 * built, and records and failures are fed in with insert and fail.
 */
package com.dramenex.fiteletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthPermissions;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stub.HealthConnectService;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
  /**
   * Kept so the authorize test can pause, stop and destroy the activity while a request is still
   * open.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void start() {
    HealthConnectService.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private JSONObject health(String method, String options) throws Exception {
    return Page.call(activity, "FitelettoHealth", method, options);
  }

  @Test
  public void capabilitiesSeesHealthConnect() throws Exception {
    JSONObject data = health("capabilities", "{}").getJSONObject("data");
    assertEquals("healthconnect", data.getString("provider"));
    assertTrue(data.getBoolean("available"));
  }

  @Test
  public void authorizeAsksForTheKnownTypesOneRequestAtATime() throws Exception {
    // 'pulse' is not a known type, so a list holding only unknown types asks for nothing and is
    // rejected.
    assertEquals("Escolha os dados", Page.error(health("authorize", "{permissions: ['pulse']}")));

    // Unknown types are dropped and the known ones become READ_STEPS and READ_SLEEP; the answer
    // waits for the permission screen, so the call returns null.
    assertNull(health("authorize", "{permissions: ['steps', 'sleep', 'pulse']}"));
    // Only one request may be open at a time, so a second authorize is rejected at once.
    assertEquals("Autorização em andamento", Page.error(health("authorize", "{permissions: ['weight']}")));
    assertEquals(List.of(HealthPermissions.READ_STEPS, HealthPermissions.READ_SLEEP), Page.answerPermissions(activity, HealthPermissions.READ_STEPS));
    // Only steps was granted, and the waiting call's answer lists just the granted types.
    assertEquals("[\"steps\"]", Page.last(activity).getJSONObject("data").getJSONArray("permissions").toString());

    assertNull(health("authorize", "{permissions: ['weight']}"));
    // Destroying the activity while a request is still open rejects that request.
    controller.pause().stop().destroy();
    assertEquals("Aplicativo fechado", Page.error(Page.last(activity)));
  }

  /** The read answers later, once the client's requests come back: the first new answer is its. */
  private JSONObject read(String options) throws Exception {
    JSONObject before = Page.last(activity), answer = health("read", options);
    // Waits up to 100 rounds of 20 ms, about two seconds, idling the main looper so posted answers
    // reach the page; an answer counts as new when its callbackId differs from the last one seen
    // before the call, or when there was none.
    for (int wait = 0; wait < 100 && answer == null; wait++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      JSONObject last = Page.last(activity);
      if (last != null && (before == null || !last.getString("callbackId").equals(before.getString("callbackId")))) answer = last;
    }
    return answer;
  }

  @Test
  public void readGivesTheWeekOfTheGrantedTypes() throws Exception {
    // READ_DISTANCE is not granted, so the 'distance' asked for below has to be left out of the
    // days.
    Page.grant(activity, HealthPermissions.READ_STEPS, HealthPermissions.READ_SLEEP, HealthPermissions.READ_WEIGHT, HealthPermissions.READ_EXERCISE);
    ZoneId zone = ZoneId.systemDefault();
    // twoDaysAgo is local midnight two days back, so records placed after it fall on the day at
    // index 4 of the seven, index 6 being today.
    Instant now = Instant.now(), twoDaysAgo = LocalDate.now(zone).minusDays(2).atStartOfDay(zone).toInstant();
    Metadata metadata =
        new Metadata.Builder().setId("r1").setDataOrigin(new DataOrigin.Builder().setPackageName("com.example.watch").build()).build();
    // Steps 1200 + 300 = 1500 today; sleep from 01:00 for 450 minutes is 7.5 hours; 72,500 grams
    // is 72.5 kg; the run lasts 37,800 − 36,000 = 1,800 seconds, 30 minutes, and its title becomes
    // the modality.
    HealthConnectService.insert(
        new StepsRecord.Builder(metadata, now.minusSeconds(120), now.minusSeconds(60), 1200).build(),
        new StepsRecord.Builder(metadata, now.minusSeconds(60), now.minusSeconds(30), 300).build(),
        new SleepSessionRecord.Builder(metadata, twoDaysAgo.plusSeconds(3600), twoDaysAgo.plusSeconds(3600 + 450 * 60)).build(),
        new WeightRecord.Builder(metadata, twoDaysAgo, Mass.fromGrams(72_500)).build(),
        new ExerciseSessionRecord.Builder(metadata, twoDaysAgo.plusSeconds(36_000), twoDaysAgo.plusSeconds(37_800), ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING)
            .setTitle("Corrida").build());

    JSONObject data = read("{permissions: ['steps', 'distance', 'sleep', 'weight', 'workouts']}").getJSONObject("data");
    JSONArray days = data.getJSONArray("days");
    assertEquals(7, days.length());
    JSONObject today = days.getJSONObject(6), sleptDay = days.getJSONObject(4);
    assertEquals(LocalDate.now(zone).toString(), today.getString("date"));
    assertEquals(1500, today.getLong("steps"));
    // Neither distance nor activeCalories is reported: the first lacks its permission and the
    // second was not asked for.
    assertFalse(today.has("distance"));
    assertFalse(today.has("activeCalories"));
    assertTrue(today.isNull("sleep"));
    assertEquals(7.5, sleptDay.getDouble("sleep"), 0.001);
    assertEquals(72.5, data.getJSONArray("weights").getJSONObject(0).getDouble("weight"), 0.001);
    JSONObject workout = data.getJSONArray("workouts").getJSONObject(0);
    assertEquals("Corrida", workout.getString("modality"));
    assertEquals(30.0, workout.getDouble("minutes"), 0.001);

    // Any read failure from Health Connect is turned into one fixed message for the page.
    HealthConnectService.fail(new HealthConnectException(HealthConnectException.ERROR_INTERNAL, "indisponível"));
    assertEquals(
        "Não foi possível ler os dados autorizados. Confira o Health Connect.",
        Page.error(read("{permissions: ['steps']}")));
  }

  @Test
  public void healthConnectOpensThePrivacyNotice() {
    // Both the rationale action and the permission-usage view in the health category must reach
    // the notice.
    for (Intent sent :
        new Intent[] {
          new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
          new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).addCategory("android.intent.category.HEALTH_PERMISSIONS")
        }) {
      sent.setPackage(activity.getPackageName());
      var found = activity.getPackageManager().resolveActivity(sent, 0).activityInfo;
      // A match through an activity-alias names the alias and carries the real class in
      // targetActivity, so either form is accepted.
      assertEquals(HealthPrivacyActivity.class.getName(), found.targetActivity == null ? found.name : found.targetActivity);
      HealthPrivacyActivity notice =
          Robolectric.buildActivity(HealthPrivacyActivity.class, sent.setClassName(activity, found.name)).setup().get();
      TextView text = (TextView) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
      assertTrue(text.getText().toString().contains("Dados de saúde"));
    }
  }
}
