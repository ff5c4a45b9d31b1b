// Stand-in for Capacitor's Plugin (the Capacitor runtime cannot be had here): the base of a native
// plugin, with its host activity, its listeners and activity results routed back to it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
  private final Map<String, List<PluginCall>> listeners = new HashMap<>();
  private Bridge bridge;

  void setBridge(Bridge bridge) {
    this.bridge = bridge;
  }

  public void load() {}

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  /** Keeps the call and answers it with each event of the name given in its eventName option. */
  @PluginMethod
  public void addListener(PluginCall call) {
    synchronized (listeners) {
      listeners.computeIfAbsent(call.getString("eventName", ""), name -> new ArrayList<>()).add(call);
    }
  }

  protected void notifyListeners(String eventName, JSObject data) {
    List<PluginCall> calls;
    synchronized (listeners) {
      calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
    }
    for (PluginCall call : calls) call.resolve(data);
  }

  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startActivityForResult(this, call, intent, callbackName);
  }
}
