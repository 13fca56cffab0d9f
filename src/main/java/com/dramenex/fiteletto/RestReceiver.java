/*
 * Handles rest-timer broadcasts. The add, subtract and skip actions adjust the rest only when
 * their session extra matches the stored session. Any other action finishes a rest whose end is at
 * most one second ahead or has already passed.
 */
package com.dramenex.fiteletto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) { String action = intent.getAction(); if ("add".equals(action) || "subtract".equals(action) || "skip".equals(action)) { if (CompanionStore.prefs(context).getString("session", "").equals(intent.getStringExtra("session"))) CompanionStore.adjust(context, action); return; } long end = CompanionStore.prefs(context).getLong("end", 0); if (end != 0 && end <= System.currentTimeMillis() + 1000) CompanionStore.finish(context); }
}
