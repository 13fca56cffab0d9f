/*
 * Covers the rest timer: startRest posts the CompanionStore.TIMER notification with three actions,
 * sets an alarm at the rest's end, and keeps the session, end and a revision counter in
 * CompanionStore. Each change made from a notification button or a watch message bumps the
 * revision, and getRestState reports changed until the page acknowledges that revision with
 * ackRest. The end alarm, finishRest and a button press that runs the time out replace the timer
 * with the CompanionStore.FINISHED alert, and stopRest leaves no notification.
 */
package com.dramenex.fiteletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.wearable.MessageEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stub.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RestTest {
  private MainActivity activity;
  private NotificationManager notifications;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    notifications = activity.getSystemService(NotificationManager.class);
  }

  /**
   * Always sends a label, an exercise name and a start time; only the session, end and image vary.
   */
  private JSONObject startRest(String session, long end, String image) throws Exception {
    return Page.companion(
        activity,
        "startRest",
        new JSONObject().put("sessionId", session).put("endAt", end).put("startedAt", System.currentTimeMillis())
            .put("label", "Série 2 de 4").put("exerciseName", "Supino").put("imagePath", image).toString());
  }

  private Notification running() {
    return shadowOf(notifications).getNotification(CompanionStore.TIMER);
  }

  private long end() {
    // 0 when no rest is stored.
    return CompanionStore.prefs(activity).getLong("end", 0);
  }

  private void press(int action) throws Exception {
    // As the tests show, action 0 takes 15 seconds off, 1 adds 15 seconds and 2 stops the rest.
    running().actions[action].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JSONObject restState() throws Exception {
    return Page.companion(activity, "getRestState", "{}").getJSONObject("data");
  }

  @Test
  public void requestAlertsAnswersWhatTheUserChose() throws Exception {
    // The call waits on the permission screen, so it returns null until that is answered.
    assertNull(Page.companion(activity, "requestAlerts", "{}"));
    // With nothing granted, the waiting call answers granted false.
    Page.answerPermissions(activity);
    assertFalse(Page.last(activity).getJSONObject("data").getBoolean("granted"));
    assertNull(Page.companion(activity, "requestAlerts", "{}"));
    Page.answerPermissions(activity, Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(Page.last(activity).getJSONObject("data").getBoolean("granted"));
  }

  @Test
  public void startRestShowsTheCountDownWithItsControlsAlarmAndImage() throws Exception {
    WebServer.start();
    Path image = WebServer.ROOT.resolve("assets/exercises/supino.png");
    Files.createDirectories(image.getParent());
    // A 256×128 PNG under WebServer.ROOT is what the app fetches for
    // "/assets/exercises/supino.png".
    ImageIO.write(new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    long end = System.currentTimeMillis() + 60_000;

    assertTrue(startRest("s1", end, "/assets/exercises/supino.png").getBoolean("success"));
    assertEquals("Supino", running().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("+15s", running().actions[1].title.toString());
    // The end alarm is set for the exact end time.
    assertEquals(end, shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());

    // The image comes from the trusted origin off the main thread, then the card is redrawn with it.
    Drawable photo = null;
    // Polls up to 100 rounds of 50 ms; each round inflates the expanded view anew, since the
    // notification is posted again once the image arrives, and every version must carry the label.
    for (int wait = 0; wait < 100 && !(photo instanceof BitmapDrawable); wait++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      View card = running().bigContentView.apply(activity, null);
      assertEquals("Série 2 de 4", ((TextView) card.findViewById(R.id.rest_next)).getText().toString());
      photo = ((ImageView) card.findViewById(R.id.rest_photo)).getDrawable();
    }
    // The 256-pixel-wide source arrives 128 wide, so it is scaled down before being drawn.
    assertEquals(128, ((BitmapDrawable) photo).getBitmap().getWidth());
  }

  @Test
  public void startRestRejectsABadRestOrMissingAlerts() throws Exception {
    long now = System.currentTimeMillis();
    // The notification permission is checked before the rest itself.
    assertEquals("Ative alertas de descanso nas configurações", Page.error(startRest("s1", now + 60_000, "")));
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    // An end not after now, an end over 30 minutes away, an empty session id and a 101-character
    // one are each rejected.
    assertEquals("Descanso inválido", Page.error(startRest("s1", now, "")));
    assertEquals("Descanso inválido", Page.error(startRest("s1", now + 30 * 60_000 + 5_000, "")));
    assertEquals("Descanso inválido", Page.error(startRest("", now + 60_000, "")));
    assertEquals("Descanso inválido", Page.error(startRest("s".repeat(101), now + 60_000, "")));
    // No rejected rest posts the timer.
    assertNull(running());
  }

  @Test
  public void buttonsMoveTheEndAndAreReportedUntilAcknowledged() throws Exception {
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    long now = System.currentTimeMillis();
    startRest("s1", now + 60_000, "");

    press(1);
    // 60,000 + 15,000 = 75,000 ms after start; the stored end and the reported state agree.
    assertEquals(now + 75_000, end());
    JSONObject state = restState();
    assertTrue(state.getBoolean("changed"));
    assertEquals("s1", state.getString("sessionId"));
    assertEquals(now + 75_000, state.getLong("endAt"));
    assertEquals(1, state.getLong("revision"));

    press(0);
    assertEquals(now + 60_000, end());
    // Acknowledging revision 1 while the state is at 2 leaves it marked changed; only the current
    // revision clears it.
    Page.companion(activity, "ackRest", "{revision: 1}");
    assertTrue(restState().getBoolean("changed"));
    Page.companion(activity, "ackRest", "{revision: 2}");
    assertFalse(restState().getBoolean("changed"));

    // A button of an earlier session's notification does nothing.
    activity.sendBroadcast(new Intent(activity, RestReceiver.class).setAction("add").putExtra("session", "s0"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(now + 60_000, end());

    press(2);
    // Stopping resets the stored end to 0 and removes the timer notification.
    assertEquals(0, end());
    assertNull(running());
    assertEquals(0, restState().getLong("endAt"));
  }

  @Test
  public void buttonsKeepTheEndWithinThirtyMinutesAndFinishWhenTimeRunsOut() throws Exception {
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    long now = System.currentTimeMillis();
    startRest("s1", now + 30 * 60_000, "");
    press(1);
    // Adding 15 seconds to an end 30 minutes away is capped at 30 minutes from the moment of the
    // press.
    assertTrue(end() >= now + 30 * 60_000 && end() <= System.currentTimeMillis() + 30 * 60_000);

    startRest("s2", System.currentTimeMillis() + 10_000, "");
    press(0);
    // Ten seconds left minus 15 puts the end in the past, which finishes the rest at once.
    assertTrue(end() <= System.currentTimeMillis());
    assertNull(running());
    assertNotNull(shadowOf(notifications).getNotification(CompanionStore.FINISHED));
  }

  @Test
  public void theEndAlarmAndFinishRestShowTheFinishedAlertAndStopRestRemovesIt() throws Exception {
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    // The alarm finishes a rest whose end is at most a second away.
    startRest("s1", System.currentTimeMillis() + 900, "");
    // Sending the alarm's pending intent delivers it as Android would at the end time.
    shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(running());
    Notification finished = shadowOf(notifications).getNotification(CompanionStore.FINISHED);
    assertEquals("Descanso concluído", finished.extras.getString(Notification.EXTRA_TITLE));

    // stopRest removes the finished alert as well.
    assertTrue(Page.companion(activity, "stopRest", "{}").getBoolean("success"));
    assertEquals(0, shadowOf(notifications).size());

    // finishRest acts only on the current session and end.
    long end = System.currentTimeMillis() + 500;
    startRest("s2", end, "");
    for (String session : new String[] {"s1", "s2"}) {
      // A wrong session and a wrong end are each ignored: "s1" is no longer current, and end + 1
      // is not the stored end.
      Page.companion(activity, "finishRest", new JSONObject().put("sessionId", session).put("endAt", end + 1).toString());
      assertNotNull(running());
    }
    Page.companion(activity, "finishRest", new JSONObject().put("sessionId", "s2").put("endAt", end).toString());
    assertNull(running());
    assertNotNull(shadowOf(notifications).getNotification(CompanionStore.FINISHED));
  }

  /**
   * A message as the Wearable API delivers it, with its payload as UTF-8 bytes and a fixed source
   * node.
   */
  private static MessageEvent message(String path, String data) {
    return new MessageEvent() {
      @Override public int getRequestId() { return 1; }
      @Override public String getPath() { return path; }
      @Override public byte[] getData() { return data.getBytes(StandardCharsets.UTF_8); }
      @Override public String getSourceNodeId() { return "watch"; }
    };
  }

  @Test
  public void watchMessagesAdjustOnlyTheCurrentRest() throws Exception {
    Page.grant(activity, Manifest.permission.POST_NOTIFICATIONS);
    long end = System.currentTimeMillis() + 60_000;
    startRest("s1", end, "");
    WearListener listener = Robolectric.setupService(WearListener.class);
    // Revision 0 and this end match the state right after startRest.
    String add = new JSONObject().put("action", "add").put("session", "s1").put("end", end).put("revision", 0).toString();

    listener.onMessageReceived(message("/other/rest", add));
    listener.onMessageReceived(message("/fiteletto/rest", "{action: 'add'"));
    listener.onMessageReceived(message("/fiteletto/rest", add.replace("\"revision\":0", "\"revision\":5")));
    // A foreign path, malformed JSON and a revision the state has not reached all leave the end
    // unchanged.
    assertEquals(end, end());

    listener.onMessageReceived(message("/fiteletto/rest", add));
    assertEquals(end + 15_000, end());
    // An accepted message adds 15 seconds and bumps the revision to 1.
    assertEquals(1, restState().getLong("revision"));
    // The same message again is stale: the end and revision moved on.
    listener.onMessageReceived(message("/fiteletto/rest", add));
    assertEquals(end + 15_000, end());

    // The state goes to the watch through Play services, absent here: that fails quietly.
    listener.onMessageReceived(message("/fiteletto/request", ""));
    // Passes as long as no exception escapes the listener or the looper.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
