package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stands in for the Capacitor runtime: one call from the web page, its options and its answer. */
public class PluginCall {
  private final Bridge bridge;
  private final String callbackId;
  private final JSObject data;

  PluginCall(Bridge bridge, String callbackId, JSObject data) {
    this.bridge = bridge;
    this.callbackId = callbackId;
    this.data = data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    // Any value that is not an Integer, such as 2.0 or "2", gives the default in this stub, unlike
    // Capacitor, which converts such values through JSONObject.getInt.
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public Long getLong(String name) {
    return getLong(name, null);
  }

  public Long getLong(String name, Long defaultValue) {
    Object value = data.opt(name);
    return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSArray getArray(String name) {
    return getArray(name, null);
  }

  public JSArray getArray(String name, JSArray defaultValue) {
    Object value = data.opt(name);
    try {
      return value instanceof JSONArray ? new JSArray(value.toString()) : defaultValue;
    } catch (JSONException e) {
      return defaultValue;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    bridge.answer(new JSObject().put("callbackId", callbackId).put("success", true).put("data", result));
  }

  public void reject(String message) {
    bridge.answer(
        new JSObject()
            .put("callbackId", callbackId)
            .put("success", false)
            .put("error", new JSObject().put("message", message)));
  }
}
