/*
 * Copies the rest timer and daily progress values from CompanionStore's preferences into one data
 * item at a fixed path and sends it to connected wearables. Missing keys are sent as empty, 0 or
 * false.
 */
package com.dramenex.fiteletto;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

final class WearCompanion {
	static void publish(Context context) {
		SharedPreferences saved = CompanionStore.prefs(context);
		PutDataMapRequest request = PutDataMapRequest.create("/fiteletto/state");
		DataMap state = request.getDataMap();
		// A fresh timestamp makes each put differ from the last one, since the data layer only
		// delivers items whose content changed.
		state.putLong("updated", System.currentTimeMillis());
		state.putString("session", saved.getString("session", ""));
		state.putString("exercise", saved.getString("exercise", ""));
		state.putString("label", saved.getString("label", ""));
		state.putLong("end", saved.getLong("end", 0));
		state.putLong("revision", saved.getLong("revision", 0));
		state.putBoolean("finished", saved.getBoolean("finished", false));
		state.putBoolean("widget", saved.getBoolean("widget", false));
		state.putString("date", saved.getString("date", ""));
		state.putInt("streak", saved.getInt("streak", 0));
		state.putInt("completed", saved.getInt("completed", 0));
		state.putInt("total", saved.getInt("total", 0));
		// Urgent requests are sent at once instead of being batched, and failures are dropped.
		Wearable.getDataClient(context).putDataItem(request.asPutDataRequest().setUrgent()).addOnFailureListener(error -> {});
	}
}
