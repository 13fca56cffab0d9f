package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** Stands in for the Capacitor runtime: the base of a native plugin that the bridge creates and calls. */
public class Plugin {
  private static final AtomicInteger requests = new AtomicInteger();
  Bridge bridge;

  public Bridge getBridge() {
    return bridge;
  }

  public Context getContext() {
    return bridge.getActivity();
  }

  public BridgeActivity getActivity() {
    return bridge.getActivity();
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions())
      if (permission.alias().equals(alias)) return permission.strings();
    // An alias missing from the annotation throws here, whereas Capacitor's getPermissionState
    // gives null for it.
    throw new IllegalArgumentException("Unknown permission alias " + alias);
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias))
      if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED)
        return PermissionState.PROMPT;
    return PermissionState.GRANTED;
  }

  /** Asks Android for the alias's permissions, then hands the call to the named @PermissionCallback method. */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
    launcher[0] =
        getActivity()
            .getActivityResultRegistry()
            .register(
                "capacitor-permissions-" + requests.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                  launcher[0].unregister();
                  try {
                    Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                    callback.setAccessible(true);
                    callback.invoke(this, call);
                  } catch (ReflectiveOperationException e) {
                    call.reject(e.toString());
                  }
                });
    @SuppressWarnings("unchecked")
    ActivityResultLauncher<String[]> ask = (ActivityResultLauncher<String[]>) launcher[0];
    ask.launch(permissions(alias));
  }

  protected void handleOnDestroy() {}
}
