/*
 * Keeps one rest countdown in private SharedPreferences and mirrors it into a notification, an
 * exact wake-up alarm and a WearCompanion.publish call. start stores the countdown, posts the
 * running notification under TIMER and arms the alarm for the end time. It may also fetch a small
 * exercise image on a single background thread, applying it on the main thread only if the same
 * session and image are still stored. adjust shifts, ends or skips the countdown and records each
 * change under separate keys with a rising revision. finish replaces the running notification with
 * a FINISHED one, and stop and clear remove the countdown.
 */
package com.dramenex.fiteletto;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared rest-timer notification and widget persistence state. */
final class CompanionStore {
  static final String PREFS = "fiteletto_companion";
  static final String CHANNEL = "rest_timer";
  /**
   * Separate notification ids for the running and finished states, so each state replaces only its
   * own notification and can be cancelled on its own.
   */
  static final int TIMER = 710, FINISHED = 711;
  /**
   * A single worker thread, so image downloads run one at a time in the order they were submitted.
   */
  private static final ExecutorService images = Executors.newSingleThreadExecutor();
  /**
   * Last decoded thumbnail, kept for the life of the process; show uses it only while photoPath
   * still equals the stored "image" value.
   */
  private static Bitmap photo;
  private static String photoPath = "";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, shared by
   * the notification and the widget; SINGLE_TOP reuses a MainActivity already on top instead of
   * stacking a new one.
   */
  static PendingIntent open(Context c) {
    return PendingIntent.getActivity(
        c,
        0,
        new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * The same request code and intent on every call let the PendingIntent given to cancel match the
   * one given to setAndAllowWhileIdle, so arming replaces the alarm instead of adding a second
   * one.
   */
  static PendingIntent alarm(Context c) {
    return PendingIntent.getBroadcast(
        c,
        0,
        new Intent(c, RestReceiver.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Creating a channel with an existing id does not add a duplicate, so callers run this before
   * every post.
   */
  static void channels(Context c) {
    NotificationChannel ch =
        new NotificationChannel(
            CHANNEL, "Descanso do treino", NotificationManager.IMPORTANCE_DEFAULT);
    ch.setDescription("Contagem e aviso de descanso iniciado por você");
    c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
  }

  /**
   * The action's hashCode is the request code, so "subtract", "add" and "skip" get distinct
   * PendingIntents instead of overwriting one another; the session stored at build time travels as
   * an extra.
   */
  static PendingIntent control(Context c, String action) {
    return PendingIntent.getBroadcast(
        c,
        action.hashCode(),
        new Intent(c, RestReceiver.class)
            .setAction(action)
            .putExtra("session", prefs(c).getString("session", "")),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  static void start(
      Context c,
      String session,
      long end,
      long started,
      String label,
      String exercise,
      String image) {
    // Cancels the previous alarm before the prefs are rewritten, so an alarm armed for an older
    // end time cannot fire.
    c.getSystemService(AlarmManager.class).cancel(alarm(c));
    // started is clamped to at least one second before end, so show's total never drops under 1000
    // ms; e.g. started equal to end is stored as end - 1000. Resetting finished lets finish run
    // again for this rest.
    prefs(c)
        .edit()
        .putString("session", session)
        .putLong("end", end)
        .putLong("started", Math.min(started, end - 1000))
        .putString("label", label)
        .putString("exercise", exercise)
        .putString("image", image)
        .putBoolean("finished", false)
        .apply();
    channels(c);
    // Without this, a finished card from an earlier rest would stay next to the new running one.
    c.getSystemService(NotificationManager.class).cancel(FINISHED);
    show(c, false);
    AlarmManager manager = c.getSystemService(AlarmManager.class);
    // RTC_WAKEUP measures wall-clock milliseconds, like end; setAndAllowWhileIdle can fire during
    // Doze, though the system may delay it.
    manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end, alarm(c));
    WearCompanion.publish(c);
    // Matches the whole path: "/assets/exercises/squat.png" is fetched, while
    // "/assets/exercises/a/b.png" is not, because the last segment allows no slash. A path that is
    // already decoded is not fetched again.
    if (!image.isEmpty()
        && image.matches("/assets/exercises[-\\w]*/[\\w.-]+")
        && !image.equals(photoPath)) {
      images.execute(
          () -> {
            HttpURLConnection connection = null;
            try {
              connection =
                  (HttpURLConnection)
                      new URL(BuildConfig.TRUSTED_ORIGIN + image).openConnection();
              connection.setInstanceFollowRedirects(false);
              connection.setConnectTimeout(4000);
              connection.setReadTimeout(4000);
              // An unknown length reads as -1 and passes, so the read loop below also enforces the
              // 512 KiB cap.
              if (connection.getResponseCode() != 200
                  || connection.getContentLengthLong() > 512 * 1024) return;
              byte[] bytes;
              try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                  // Stops before the buffer would pass 524288 bytes, whatever length the server
                  // declared.
                  if (output.size() + count > 512 * 1024) return;
                  output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
              }
              if (bytes.length > 512 * 1024) return;
              BitmapFactory.Options options = new BitmapFactory.Options();
              // A bounds-only decode reads the dimensions without allocating pixels; bytes with no
              // readable size, or a side over 4096, are dropped.
              options.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
              if (options.outWidth < 1
                  || options.outHeight < 1
                  || options.outWidth > 4096
                  || options.outHeight > 4096) return;
              options.inJustDecodeBounds = false;
              // The sample factor is the longer side divided by 128, with a minimum of 1; e.g.
              // 1000×600 gives 1000/128 = 7, and BitmapFactory may round it down to a power of
              // two.
              options.inSampleSize =
                  Math.max(
                      1,
                      Math.max(options.outWidth, options.outHeight) / 128);
              Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
              if (bitmap == null) return;
              new Handler(Looper.getMainLooper())
                  .post(
                      () -> {
                        // The download can outlive this rest; if a later start or stop changed the
                        // stored session or image, the result is discarded. photo and photoPath
                        // are written only here on the main thread.
                        if (!session.equals(prefs(c).getString("session", ""))
                            || !image.equals(prefs(c).getString("image", ""))) return;
                        photo = bitmap;
                        photoPath = image;
                        show(c, prefs(c).getBoolean("finished", false));
                      });
            } catch (Exception ignore) {
            } finally {
              if (connection != null) connection.disconnect();
            }
          });
    }
  }

  /**
   * Builds everything from the stored prefs, so it can be re-run at any time, e.g. when an image
   * arrives or the rest finishes; it does nothing when no end is stored.
   */
  static void show(Context c, boolean finished) {
    SharedPreferences p = prefs(c);
    long end = p.getLong("end", 0), now = System.currentTimeMillis();
    if (end == 0) return;
    RemoteViews card = new RemoteViews(c.getPackageName(), R.layout.rest_notification);
    card.setTextViewText(
        R.id.rest_title, finished ? "Descanso concluído" : "Treino · SeleFit");
    card.setTextViewText(R.id.rest_exercise, p.getString("exercise", "Próxima série"));
    card.setTextViewText(R.id.rest_next, p.getString("label", "Quando estiver pronto, continue"));
    // The base converts the remaining wall-clock time into the elapsed-realtime clock the
    // chronometer uses, with the remainder clamped at 0; counting stops once the rest is finished.
    card.setChronometer(
        R.id.rest_time,
        SystemClock.elapsedRealtime() + Math.max(0, end - now),
        null,
        !finished);
    card.setChronometerCountDown(R.id.rest_time, true);
    // Shows zero on the finished card instead of the chronometer's own text.
    if (finished) card.setTextViewText(R.id.rest_time, "00:00");
    // Full rest length, at least 1000 ms; if no start is stored, it assumes the rest began 90 s
    // before end.
    long total =
        Math.max(
            1000,
            end - p.getLong("started", end - 90000L));
    // Remaining share of total, clamped to 0–100; e.g. 30 s left of a 90 s rest gives
    // 30000*100/90000 = 33.
    card.setProgressBar(
        R.id.rest_progress,
        100,
        (int)
            Math.min(
                100,
                Math.max(0, (end - now) * 100 / total)),
        false);
    if (photo != null && photoPath.equals(p.getString("image", ""))) {
      card.setImageViewBitmap(R.id.rest_photo, photo);
    }
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_companion)
            .setColor(0xffa4cdb2)
            .setContentTitle(
                finished ? "Descanso concluído" : p.getString("exercise", "Descanso · SeleFit"))
            .setContentText(
                finished
                    ? "Quando estiver pronto, siga para a próxima série."
                    : p.getString("label", "Próxima série"))
            .setContentIntent(open(c))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCustomBigContentView(card)
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setOnlyAlertOnce(true);
    // The finished card dismisses on tap; the running one is ongoing, silent, shows the system
    // countdown to end and carries the three control actions.
    if (finished) {
      b.setAutoCancel(true);
    } else {
      b.setWhen(end)
          .setShowWhen(true)
          .setUsesChronometer(true)
          .setChronometerCountDown(true)
          .setOngoing(true)
          .setSilent(true)
          .addAction(
              0,
              "\u221215s",
              control(c, "subtract"))
          .addAction(
              0,
              "+15s",
              control(c, "add"))
          .addAction(0, "Pular", control(c, "skip"));
    }
    // A SecurityException from notify is swallowed, so callers still reach their later steps such
    // as publishing.
    try {
      c.getSystemService(NotificationManager.class)
          .notify(finished ? FINISHED : TIMER, b.build());
    } catch (SecurityException ignore) {
    }
  }

  /**
   * Runs only for a stored rest that has not yet finished, so repeated alarm and web calls post
   * the finished card just once.
   */
  static void finish(Context c) {
    SharedPreferences p = prefs(c);
    if (p.getLong("end", 0) == 0 || p.getBoolean("finished", false)) return;
    c.getSystemService(AlarmManager.class).cancel(alarm(c));
    c.getSystemService(NotificationManager.class).cancel(TIMER);
    p.edit().putBoolean("finished", true).apply();
    channels(c);
    show(c, true);
    WearCompanion.publish(c);
  }

  /**
   * changed is 0 for "skip"; otherwise it is end ±15 s, clamped between now and now + 30 min. E.g.
   * with 10 s left, "subtract" gives a time 5 s in the past, which is clamped to now and finishes
   * the rest.
   */
  static void adjust(Context c, String action) {
    SharedPreferences p = prefs(c);
    long end = p.getLong("end", 0);
    if (end == 0 || p.getBoolean("finished", false)) return;
    long changed =
        action.equals("skip")
            ? 0
            : Math.max(
                System.currentTimeMillis(),
                Math.min(
                    System.currentTimeMillis() + (30 * 60 * 1000L),
                    end + (action.equals("add") ? (15 * 1000) : -(15 * 1000))));
    String session = p.getString("session", ""), label = p.getString("label", "");
    String exercise = p.getString("exercise", ""), image = p.getString("image", "");
    long started = p.getLong("started", System.currentTimeMillis());
    // Records the change under separate keys with a revision one higher, so the page can read it
    // through getRestState and acknowledge only the revision it saw.
    p.edit()
        .putString("changed_session", session)
        .putLong("changed_end", changed)
        .putLong("revision", p.getLong("revision", 0) + 1)
        .putBoolean("changed", true)
        .apply();
    // 0 means skip and stops the rest; a time not after now is stored as end and finished; any
    // later time restarts the rest with the original started, so the progress total stretches or
    // shrinks.
    if (changed == 0) stop(c);
    else if (changed <= System.currentTimeMillis()) {
      p.edit().putLong("end", changed).apply();
      finish(c);
    } else start(c, session, changed, started, label, exercise, image);
  }

  /**
   * Cancels the alarm and both notifications and removes the per-rest keys. "started", the change
   * record, the revision and the daily and widget keys are kept.
   */
  static void stop(Context c) {
    c.getSystemService(AlarmManager.class).cancel(alarm(c));
    c.getSystemService(NotificationManager.class).cancel(TIMER);
    c.getSystemService(NotificationManager.class).cancel(FINISHED);
    prefs(c)
        .edit()
        .remove("session")
        .remove("end")
        .remove("label")
        .remove("exercise")
        .remove("image")
        .remove("finished")
        .apply();
    photo = null;
    photoPath = "";
    WearCompanion.publish(c);
  }

  /**
   * Wipes the whole store, including the widget flag and the daily summary, then redraws the
   * widgets, which show the generic text because "widget" now reads false.
   */
  static void clear(Context c) {
    stop(c);
    c.getSystemService(NotificationManager.class).cancel(FINISHED);
    prefs(c).edit().clear().apply();
    DailyWidget.refresh(c);
  }
}
