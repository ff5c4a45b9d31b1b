// Stand-in for Capacitor's PluginCall (the Capacitor runtime cannot be had here): the options of
// one call from the web page, and the way its answer goes back there. A call kept by addListener
// is answered once for each event.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
  /** The web page's side of a call: receives each answer, data on success or an error message. */
  public interface Answer {
    void send(JSObject data, String errorMessage, Exception error);
  }

  private final JSObject options;
  private final Answer answer;

  public PluginCall(JSObject options, Answer answer) {
    this.options = options;
    this.answer = answer;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = options.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    Object value = options.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSArray getArray(String name) {
    JSONArray value = options.optJSONArray(name);
    if (value == null) return null;
    JSArray array = new JSArray();
    for (int index = 0; index < value.length(); index += 1) array.put(value.opt(index));
    return array;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    answer.send(data, null, null);
  }

  public void reject(String message) {
    reject(message, null);
  }

  public void reject(String message, Exception error) {
    answer.send(null, message, error);
  }
}
