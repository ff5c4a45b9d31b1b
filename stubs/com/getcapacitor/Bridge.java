// Stand-in for Capacitor's Bridge (the Capacitor runtime cannot be had here): creates the
// registered plugins, runs a call from the web page on the plugin method it names, and hands an
// activity result to the @ActivityCallback method that the plugin asked for.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  private final Activity activity;
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<Integer, PendingResult> pendingResults = new HashMap<>();
  private int nextRequestCode = 1;

  public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.setBridge(this);
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  /** What a call from the web page reaches: the @PluginMethod methodName of plugin pluginName. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin == null ? null : findMethod(plugin.getClass(), methodName, PluginMethod.class);
    if (method == null) {
      call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
      return;
    }
    invoke(method, plugin, call);
  }

  void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
    int requestCode = nextRequestCode++;
    pendingResults.put(requestCode, new PendingResult(plugin, call, callbackName));
    activity.startActivityForResult(intent, requestCode);
  }

  /** Routed here by BridgeActivity. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    PendingResult pending = pendingResults.remove(requestCode);
    if (pending == null) return;
    Method callback = findMethod(pending.plugin.getClass(), pending.callbackName, ActivityCallback.class);
    if (callback == null) {
      pending.call.reject("No activity callback named " + pending.callbackName);
      return;
    }
    invoke(callback, pending.plugin, pending.call, new ActivityResult(resultCode, data));
  }

  private static Method findMethod(Class<?> type, String name, Class<? extends java.lang.annotation.Annotation> marker) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Method method : current.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.isAnnotationPresent(marker)) return method;
      }
    }
    return null;
  }

  private static void invoke(Method method, Plugin plugin, PluginCall call, Object... extra) {
    Object[] arguments = new Object[extra.length + 1];
    arguments[0] = call;
    System.arraycopy(extra, 0, arguments, 1, extra.length);
    try {
      method.setAccessible(true);
      method.invoke(plugin, arguments);
    } catch (InvocationTargetException error) {
      Throwable cause = error.getCause();
      call.reject(String.valueOf(cause.getMessage()), cause instanceof Exception ? (Exception) cause : error);
    } catch (IllegalAccessException error) {
      call.reject(error.getMessage(), error);
    }
  }

  private static final class PendingResult {
    final Plugin plugin;
    final PluginCall call;
    final String callbackName;

    PendingResult(Plugin plugin, PluginCall call, String callbackName) {
      this.plugin = plugin;
      this.call = call;
      this.callbackName = callbackName;
    }
  }
}
