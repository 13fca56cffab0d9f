package com.getcapacitor;

import android.os.Bundle;
import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.List;

/** Stands in for the Capacitor runtime: the activity that hosts the bridge and its WebView. */
public class BridgeActivity extends ComponentActivity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  /** Plugins are registered before onCreate builds the bridge. */
  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, initialPlugins);
    setContentView(bridge.getWebView());
  }

  @Override
  public void onDestroy() {
    // Only destroy reaches the plugins; Capacitor's BridgeActivity also forwards start, resume,
    // pause and stop.
    bridge.onDestroy();
    super.onDestroy();
  }

  public Bridge getBridge() {
    return bridge;
  }
}
