/*
 * Covers the save, overwrite, share and shareMany calls. save opens the create-document screen and
 * writes the decoded bytes to the URI in the answer. overwrite writes straight to the given
 * sourceUri. The share calls start a chooser around an ACTION_SEND whose stream is a FileProvider
 * URI. open() starts a fresh app before each test.
 */
package com.midetix.patternassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

public class SaveShareTest extends PluginTestBase {
  @Before
  public void open() {
    startApp();
  }

  @Test
  public void saveWritesWhereTheCreateDocumentScreenPointsAndReadsItBack() throws Exception {
    // Empty content is rejected before any screen is opened, as the next assertion confirms.
    call("save", new JSObject().put("fileName", "x.cmd_")).assertRejected("保存文件内容为空");
    assertNull("nothing started for empty content", shadowOf(activity).getNextStartedActivityForResult());

    // The target starts with four bytes of 9, so the later check proves the file was replaced down
    // to three bytes and not only written over at its start.
    File target = write(new File(folder.getRoot(), "saved.cmd_"), new byte[] {9, 9, 9, 9});
    Reply reply = start("save", new JSObject().put("fileName", "a/b.cmd_").put("mimeType", "text/plain")
        .put("base64", "AQID").put("verifyWrite", true));
    Intent request = answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
    assertEquals("text/plain", request.getType());
    // The slash in the requested name "a/b.cmd_" becomes an underscore in the suggested title.
    assertEquals("a_b.cmd_", request.getStringExtra(Intent.EXTRA_TITLE));
    JSObject saved = reply.await().data();
    assertFalse(saved.getBoolean("cancelled"));
    // The returned fileName comes from the chosen URI, "saved.cmd_", and not from the requested
    // name.
    assertEquals("saved.cmd_", saved.getString("fileName"));
    assertEquals(Uri.fromFile(target).toString(), saved.getString("sourceUri"));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));

    // With no fileName at all the screen still opens, and a cancel resolves with cancelled true.
    Reply cancelled = start("save", new JSObject().put("base64", "AQID"));
    answer(Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.await().data().getBoolean("cancelled"));
  }

  @Test
  public void overwriteReplacesTheOriginalsBytes() throws Exception {
    File original = write(new File(folder.getRoot(), "rose.cmd_"), new byte[] {9, 9, 9, 9});
    JSObject options = new JSObject().put("sourceUri", Uri.fromFile(original).toString()).put("base64", "AQI=");
    call("overwrite", options).data();
    // "AQI=" decodes to the bytes 1 and 2. The four-byte original must end up exactly two bytes
    // long.
    assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(original.toPath()));
    // put() returns the same object, so sourceUri carries over and only base64 changes, to the
    // single byte 3.
    call("overwriteVerified", options.put("base64", "Aw==")).data();
    assertArrayEquals(new byte[] {3}, Files.readAllBytes(original.toPath()));
    // Missing either sourceUri or base64 gives the same rejection, for both methods.
    call("overwrite", new JSObject().put("base64", "Aw==")).assertRejected("覆盖保存参数不完整");
    call("overwriteVerified", new JSObject().put("sourceUri", "file:///x")).assertRejected("覆盖保存参数不完整");
  }

  @Test
  public void shareSendsOneFileOrAZipThroughTheFileProvider() throws Exception {
    call("share", new JSObject().put("fileName", "rose.png").put("mimeType", "image/png").put("base64", "AQID")).data();
    Intent send = sharedIntent();
    assertEquals("image/png", send.getType());
    // Opening EXTRA_STREAM through the content resolver proves the FileProvider URI resolves to
    // the written bytes.
    try (InputStream input = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
      assertArrayEquals(new byte[] {1, 2, 3}, input.readAllBytes());
    }

    JSArray names = new JSArray();
    // The repeated "a.png" must become "a (2).png" inside the ZIP. Each entry holds one byte, so
    // zip.read() shows which content went with which name.
    names.put("a.png").put("a.png").put("b.cmd_");
    JSArray contents = new JSArray();
    contents.put("AQ==").put("Ag==").put("Aw==");
    call("shareMany", new JSObject().put("fileNames", names).put("base64Files", contents)).data();
    send = sharedIntent();
    assertEquals("application/zip", send.getType());
    StringBuilder entries = new StringBuilder();
    try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
      for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        entries.append(entry.getName()).append('=').append(zip.read()).append(' ');
      }
    }
    assertEquals("a.png=1 a (2).png=2 b.cmd_=3 ", entries.toString());

    // Removing "Aw==" leaves three names against two contents. That mismatch, and two empty
    // arrays, are both rejected with the same message.
    contents.remove(2);
    call("shareMany", new JSObject().put("fileNames", names).put("base64Files", contents)).assertRejected("批量分享文件内容为空");
    call("shareMany", new JSObject().put("fileNames", new JSArray()).put("base64Files", new JSArray())).assertRejected("批量分享文件内容为空");
  }

  private Intent sharedIntent() {
    // getNextStartedActivity consumes the started intent, so each call sees the next chooser in
    // order.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.midetix.patternassistant.fileprovider", uri.getAuthority());
    return send;
  }
}
