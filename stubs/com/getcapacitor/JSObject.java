// Stand-in for Capacitor's JSObject (the Capacitor runtime cannot be had here): a JSON object
// passed between the web page and a plugin, whose put returns itself and throws nothing checked.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, long value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return this;
  }
}
