/*
 * Answers watch messages under /fiteletto/ and drops any payload over 512 bytes. A request path
 * republishes the current state. A rest path carries JSON with an action, session, end and
 * revision, and applies add, subtract or skip through CompanionStore before republishing.
 */
package com.dramenex.fiteletto;

import android.content.SharedPreferences;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class WearListener extends WearableListenerService {
	@Override public void onMessageReceived(MessageEvent event) {
		if (!event.getPath().startsWith("/fiteletto/") || event.getData().length > 512) return;
		if (event.getPath().equals("/fiteletto/request")) { WearCompanion.publish(this); return; }
		if (!event.getPath().equals("/fiteletto/rest")) return;
		try {
			// Malformed JSON or a missing key throws, and the message is then dropped.
			JSONObject value = new JSONObject(new String(event.getData(), StandardCharsets.UTF_8));
			String action = value.getString("action");
			if (!Arrays.asList("add", "subtract", "skip").contains(action)) return;
			SharedPreferences saved = CompanionStore.prefs(this);
			// Only act on messages that match the current rest state
			if (!saved.getString("session", "").equals(value.getString("session")) || saved.getLong("end", 0) != value.getLong("end") || saved.getLong("revision", 0) != value.getLong("revision")) return;
			CompanionStore.adjust(this, action);
			// Republishing gives the watch the new state, and the watch's next message must match
			// that state.
			WearCompanion.publish(this);
		} catch (Exception ignored) {}
	}
}
