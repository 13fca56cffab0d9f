/*
 * Runs daily reminders from a JSON rule list kept in private preferences. Each rule index gets one
 * one-shot alarm at that rule's hour in a saved time zone. When an alarm fires, onReceive reads
 * the rules back, posts the rule's notice unless quiet hours apply or today's task is done, and
 * then re-arms the alarm. On boot it also settles any recorded rest timer and re-arms every rule.
 */
package com.dramenex.fiteletto;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
	static final String STORE = "fiteletto-reminders";
	static final String CHANNEL = "fiteletto-daily";
	/**
	 * Arms the next top of the given hour. For example, with hour 9 at 10:30 in that zone the
	 * alarm moves to 09:00 tomorrow, and an exact match also rolls over to the next day. Request
	 * code 7000 plus key lets each key replace its own earlier alarm.
	 */
	static void schedule(Context context, int key, int hour, String timezone) {
		Calendar due = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		due.set(Calendar.HOUR_OF_DAY, hour); due.set(Calendar.MINUTE, 0); due.set(Calendar.SECOND, 0); due.set(Calendar.MILLISECOND, 0);
		if (due.getTimeInMillis() <= System.currentTimeMillis()) due.add(Calendar.DAY_OF_YEAR, 1);
		Intent intent = new Intent(context, ReminderReceiver.class).putExtra("key", key);
		// Alarm request codes start at 7000, notification ids at 8000
		PendingIntent pending = PendingIntent.getBroadcast(context, 7000 + key, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due.getTimeInMillis(), pending);
	}
	static void cancel(Context context) {
		// Probes request codes 7000 to 7031. FLAG_NO_CREATE returns null where no alarm exists.
		// Extras take no part in intent matching, so the bare intent still finds alarms that were
		// armed with a key.
		for (int key = 0; key < 32; key++) {
			PendingIntent pending = PendingIntent.getBroadcast(context, 7000 + key, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (pending != null) { context.getSystemService(AlarmManager.class).cancel(pending); pending.cancel(); }
		}
	}
	/**
	 * Cancels first so that keys dropped from a shorter list stop firing. A rule without an hour
	 * gets 0, which is midnight.
	 */
	static void configure(Context context, JSONArray rules, String timezone) { cancel(context); context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString("rules", rules.toString()).putString("zone", timezone).apply(); for (int key = 0; key < rules.length(); key++) schedule(context, key, rules.optJSONObject(key).optInt("hour"), timezone); }
	/**
	 * True when the current hour in the saved zone falls in [start, end), wrapping past midnight.
	 * With the defaults 22 and 7, hours 22, 23 and 0 to 6 are quiet. Equal bounds mean there is no
	 * quiet window.
	 */
	static boolean quiet(Context context) { SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE); int start = store.getInt("quietStart", 22), end = store.getInt("quietEnd", 7); Calendar now = Calendar.getInstance(TimeZone.getTimeZone(store.getString("zone", "America/Sao_Paulo"))); int hour = now.get(Calendar.HOUR_OF_DAY); return start != end && (start < end ? hour >= start && hour < end : hour >= start || hour < end); }
	/**
	 * Only water and training reminders can be suppressed. This happens only when the stored done
	 * date equals today's yyyy-MM-dd in the saved zone, so flags left over from an earlier day
	 * count as not done.
	 */
	static boolean completed(Context context, String type) { if (!type.equals("water") && !type.equals("training")) return false; SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE); SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US); format.setTimeZone(TimeZone.getTimeZone(store.getString("zone", "America/Sao_Paulo"))); return format.format(new Date()).equals(store.getString("doneDate", "")) && store.getBoolean(type + "Done", false); }
	static void show(Context context, int key, String title, String body) {
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Lembretes escolhidos", NotificationManager.IMPORTANCE_DEFAULT));
		Intent open = new Intent(context, MainActivity.class);
		// The request code and notification id are both 8000 plus key, so a later reminder with
		// the same key replaces the earlier one.
		PendingIntent action = PendingIntent.getActivity(context, 8000 + key, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try { notifications.notify(8000 + key, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_companion).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(action).setAutoCancel(true).build()); } catch (SecurityException ignored) {}
	}
	@Override public void onReceive(Context context, Intent intent) {
		try {
			JSONArray rules = new JSONArray(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("rules", "[]")); String timezone = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("zone", "America/Sao_Paulo");
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				// A stored end of 0 means no rest is recorded, and then none of the branches below
				// runs.
				SharedPreferences rest = CompanionStore.prefs(context); long restEnd = rest.getLong("end", 0), now = System.currentTimeMillis();
				// Resume a running rest, finish one that ended within the last five minutes, drop older ones
				if (restEnd > now && !rest.getBoolean("finished", false)) CompanionStore.start(context, rest.getString("session", ""), restEnd, rest.getLong("started", now), rest.getString("label", ""), rest.getString("exercise", "Treino"), rest.getString("image", ""));
				else if (restEnd > 0 && restEnd > now - 300000 && !rest.getBoolean("finished", false)) CompanionStore.finish(context);
				else if (restEnd > 0 && restEnd < now - 300000) CompanionStore.stop(context);
				// Alarms do not survive a reboot, so every rule is re-armed here. The return keeps
				// the boot broadcast from being handled as a reminder.
				for (int key = 0; key < rules.length(); key++) schedule(context, key, rules.getJSONObject(key).getInt("hour"), timezone); return;
			}
			int key = intent.getIntExtra("key", -1);
			// An intent with no key, or with an index past the saved list, does nothing and is not
			// re-armed.
			if (key < 0 || key >= rules.length()) return;
			JSONObject rule = rules.getJSONObject(key);
			if (!quiet(context) && !completed(context, rule.optString("type", ""))) show(context, key, rule.getString("title"), rule.getString("body"));
			// The alarm is re-armed even when the notice was suppressed. Since this hour has now
			// passed, schedule picks the next day.
			schedule(context, key, rule.getInt("hour"), timezone);
		} catch (Exception ignored) {}
	}
}
