/*
 * Background job that runs only when the updates flag is set in the reminder store. It fetches a
 * small JSON version file and compares its release id with the last saved one. A changed id posts
 * a notice under key 99 (notification id 8099) unless quiet hours apply, while the first run only
 * records the id. Network errors, parse errors and non-200 replies retry; an oversized body or
 * malformed id fails.
 */
package com.dramenex.fiteletto;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UpdateWorker extends Worker {
	public UpdateWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
	@Override public Result doWork() {
		Context context = getApplicationContext();
		if (!context.getSharedPreferences(ReminderReceiver.STORE, Context.MODE_PRIVATE).getBoolean("updates", false)) return Result.success();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("https://fitness-app.example/version.json").openConnection();
			connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
			// Redirects are not followed, so a 3xx reply leads to a retry.
			if (connection.getResponseCode() != 200) return Result.retry();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The limit is checked before each write. For example, 4000 bytes already held plus a
			// 1024-byte read gives 5024, which is over 4096, so the job fails.
			try (InputStream input = connection.getInputStream()) { byte[] bytes = new byte[1024]; for (int size; (size = input.read(bytes)) != -1;) { if (output.size() + size > 4096) return Result.failure(); output.write(bytes, 0, size); } }
			JSONObject version = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			String release = version.getString("release");
			if (!release.matches("[a-f0-9]{16}")) return Result.failure();
			SharedPreferences store = context.getSharedPreferences(ReminderReceiver.STORE, Context.MODE_PRIVATE);
			String known = store.getString("release", "");
			// Returning during quiet hours skips saving the id, so the next run sees the change
			// again and can notify then.
			if (!known.isEmpty() && !known.equals(release)) { if (ReminderReceiver.quiet(context)) return Result.success(); ReminderReceiver.show(context, 99, "SeleFit atualizado", "Uma nova versão está pronta. Abra o aplicativo para atualizar seus recursos."); }
			context.getSharedPreferences(ReminderReceiver.STORE, Context.MODE_PRIVATE).edit().putString("release", release).apply();
			return Result.success();
		} catch (Exception error) { return Result.retry(); } finally { if (connection != null) connection.disconnect(); }
	}
}
