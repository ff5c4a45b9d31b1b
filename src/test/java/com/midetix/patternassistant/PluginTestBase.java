package com.midetix.patternassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity and plays the web page's part: calls through the bridge, answers pickers. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  protected void startApp(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  protected void startApp() {
    startApp(new Intent(Intent.ACTION_MAIN));
  }

  /** Calls a plugin method without waiting, as for one that opens a system screen. */
  protected Reply start(String method, JSObject options) {
    Reply reply = new Reply();
    activity.getBridge().callPluginMethod("FileShare", method, new PluginCall(options, reply));
    return reply;
  }

  protected Reply call(String method, JSObject options) {
    return start(method, options).await();
  }

  /** Answers the last screen opened for a result, as the system screen would. */
  protected Intent answer(int resultCode, Intent data) {
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(request.intent, resultCode, data);
    return request.intent;
  }

  protected static File write(File file, byte[] bytes) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** Every answer that the web page receives for one call. */
  protected static final class Reply implements PluginCall.Answer {
    final List<JSObject> resolved = new CopyOnWriteArrayList<>();
    volatile String error;

    @Override
    public void send(JSObject data, String errorMessage, Exception cause) {
      if (errorMessage != null) error = errorMessage;
      else resolved.add(data);
    }

    Reply await() {
      long end = System.currentTimeMillis() + 20_000;
      while (error == null && resolved.isEmpty() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
          Thread.sleep(5);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      return this;
    }

    JSObject data() {
      assertNull("rejected", error);
      assertEquals(1, resolved.size());
      return resolved.get(0);
    }

    void assertRejected(String message) {
      assertEquals(message, error);
      assertTrue(resolved.isEmpty());
    }
  }
}
