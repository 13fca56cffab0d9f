package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

/** Stands in for the Capacitor runtime: a JSON array that also reads as a list. */
public class JSArray extends JSONArray {
  public JSArray() {}

  JSArray(String json) throws JSONException {
    super(json);
  }

  @SuppressWarnings("unchecked")
  public <E> List<E> toList() {
    List<E> items = new ArrayList<>();
    for (int i = 0; i < length(); i++) items.add((E) opt(i));
    return items;
  }
}
