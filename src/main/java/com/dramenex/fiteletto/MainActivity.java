/*
 * Capacitor entry activity that prepares the app's native plugins and registers them.
 */
package com.dramenex.fiteletto;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	/**
	 * Registration has to come before super.onCreate, because that call builds the bridge that
	 * loads the plugins.
	 */
	@Override public void onCreate(Bundle state) { FitelettoHealthPlugin.configure(this); registerPlugin(FitelettoHealthPlugin.class); registerPlugin(FitelettoCompanionPlugin.class); super.onCreate(state); }
}
