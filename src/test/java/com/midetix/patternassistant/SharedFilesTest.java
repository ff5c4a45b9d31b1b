/*
 * Shares files to the app as another app would, using ACTION_SEND_MULTIPLE with file URIs, and
 * reads them back through consumeIncoming. A second consumeIncoming gets an empty list. A later
 * share that arrives through controller.newIntent resolves the incomingFiles listener with
 * available true and can then be consumed.
 */
package com.midetix.patternassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SharedFilesTest extends PluginTestBase {
  @Test
  public void sharedFileAndZipComeBackAndANewShareRaisesTheEvent() throws Exception {
    // The PNG signature bytes followed by 1, 2 and 3 must survive the base64 round trip byte for
    // byte.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 1, 2, 3};
    File image = write(new File(folder.getRoot(), "rose.png"), png);
    File zip = write(new File(folder.getRoot(), "set.zip"), zipOf("a.png", "b/c.cmd_"));
    startApp(share(image, zip));

    JSONArray files = call("consumeIncoming", new JSObject()).data().getJSONArray("files");
    assertEquals(2, files.length());
    JSONObject file = files.getJSONObject(0);
    assertEquals("file", file.getString("kind"));
    assertEquals("rose.png", file.getString("fileName"));
    assertArrayEquals(png, Base64.decode(file.getString("base64"), Base64.DEFAULT));
    JSONObject archive = files.getJSONObject(1);
    assertEquals("archive", archive.getString("kind"));
    JSONArray entries = archive.getJSONArray("entries");
    assertEquals(2, entries.length());
    // The entry "b/c.cmd_" is split into the fileName "c.cmd_" and the relativePath "b".
    assertEquals("c.cmd_", entries.getJSONObject(1).getString("fileName"));
    assertEquals("b", entries.getJSONObject(1).getString("relativePath"));
    // A consumed share is not handed out twice.
    assertEquals(0, call("consumeIncoming", new JSObject()).data().getJSONArray("files").length());

    // The listener is registered before newIntent so that the event raised by
    // MainActivity.onNewIntent reaches it.
    Reply listener = start("addListener", new JSObject().put("eventName", "incomingFiles"));
    controller.newIntent(share(image));
    assertEquals(true, listener.await().data().getBoolean("available"));
    files = call("consumeIncoming", new JSObject()).data().getJSONArray("files");
    assertEquals("rose.png", files.getJSONObject(0).getString("fileName"));
  }

  /**
   * Kept static and package-visible so that ShareExample builds the same share intent.
   */
  static Intent share(File... files) {
    ArrayList<Uri> uris = new ArrayList<>();
    for (File file : files) uris.add(Uri.fromFile(file));
    return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
  }
}
