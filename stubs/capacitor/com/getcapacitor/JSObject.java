package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** Stands in for the Capacitor runtime: a JSON object whose puts chain and never throw. */
public class JSObject extends JSONObject {
  public JSObject() {}

  JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException e) {
      // A value org.json rejects, such as NaN, throws here, unlike Capacitor's JSObject, which
      // drops it silently.
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, long value) {
    return put(name, (Object) value);
  }
}
