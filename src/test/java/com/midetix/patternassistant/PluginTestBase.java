package com.midetix.patternassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity and plays the web page's part: calls through the bridge, answers pickers. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  /**
   * Clears FileProvider's cache before building the activity, so paths resolve against this test's
   * own folders.
   */
  protected void startApp(Intent intent) {
    // Each test is a new app process with its own data folder, but FileProvider keeps the roots it
    // resolved in a static cache that outlives a test.
    try {
      // sCache is a private field found by name. If a library update renames it, this throws and
      // every test fails here.
      Field cache = FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
    } catch (ReflectiveOperationException error) {
      throw new AssertionError(error);
    }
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
    // Expects a screen opened for a result; with none pending, request is null.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(request.intent, resultCode, data);
    return request.intent;
  }

  protected static File write(File file, byte[] bytes) throws IOException {
    // Parent folders are created, so nested paths such as archive-import/old/source.bin can be
    // written in one call.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** A ZIP whose entries hold their own names as text. */
  protected static byte[] zipOf(String... names) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(name.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  /** A 7z (LZMA2) archive whose entries hold their own names as text. */
  protected static File sevenZOf(File file, String... names) throws IOException {
    try (SevenZOutputFile archive = new SevenZOutputFile(file)) {
      for (String name : names) {
        SevenZArchiveEntry entry = new SevenZArchiveEntry();
        entry.setName(name);
        archive.putArchiveEntry(entry);
        archive.write(name.getBytes(StandardCharsets.UTF_8));
        archive.closeArchiveEntry();
      }
    }
    return file;
  }

  /** A ZIP whose one entry is AES-encrypted, as zip4j writes it. */
  protected static File encryptedZip(File file) throws IOException {
    ZipParameters parameters = new ZipParameters();
    parameters.setEncryptFiles(true);
    parameters.setEncryptionMethod(EncryptionMethod.AES);
    parameters.setFileNameInZip("a.png");
    try (ZipFile zip = new ZipFile(file, "secret".toCharArray())) {
      zip.addStream(new ByteArrayInputStream(new byte[] {1}), parameters);
    }
    return file;
  }

  /** Copies one of the RAR samples (archives/ in the test resources) into a folder. */
  protected static File sample(String name, File folder) throws IOException {
    // A missing sample gives a null stream, so a wrong name ends in a NullPointerException at
    // readAllBytes.
    try (InputStream input = PluginTestBase.class.getResourceAsStream("/archives/" + name)) {
      return write(new File(folder, name), input.readAllBytes());
    }
  }

  /** Every answer that the web page receives for one call. */
  protected static final class Reply implements PluginCall.Answer {
    /**
     * Written on whatever thread the plugin answers from and read by await, hence the concurrent
     * list and volatile field.
     */
    final List<JSObject> resolved = new CopyOnWriteArrayList<>();
    volatile String error;

    @Override
    public void send(JSObject data, String errorMessage, Exception cause) {
      // A listener can resolve many times, as with download progress, which is why resolved is a
      // list.
      if (errorMessage != null) error = errorMessage;
      else resolved.add(data);
    }

    Reply await() {
      // Polls for up to 20 seconds, idling the main looper so posted results run, with 5 ms sleeps
      // that let worker threads move on.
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
      // A last idle runs anything the answer itself posted before the test reads it.
      shadowOf(Looper.getMainLooper()).idle();
      return this;
    }

    JSObject data() {
      assertNull("rejected", error);
      // An ordinary call must resolve exactly once; a second answer fails the test.
      assertEquals(1, resolved.size());
      return resolved.get(0);
    }

    void assertRejected(String message) {
      assertEquals(message, error);
      assertTrue(resolved.isEmpty());
    }
  }
}
