/*
 * Drives the pick flow from end to end. The test starts the app, calls pick, answers the document
 * picker with five files, and checks how each one comes back in the files array. It then reads
 * every RAR entry through readArchiveEntry by session id and entry id, and releases the session.
 * The order matters because entry ids are only good until releaseArchive, after which a read must
 * be rejected.
 */
package com.midetix.patternassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImportTest extends PluginTestBase {
  @Test
  public void pickedFilesAndArchivesAreImportedAndReleased() throws Exception {
    // A leftover under the cache folder archive-import is planted before startApp, so its absence
    // afterwards shows that load() clears old caches.
    File stale = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "archive-import/old/source.bin"), new byte[1]);
    startApp();
    assertFalse("load() clears old archive caches", stale.exists());

    Reply reply = start("pick", new JSObject().put("multiple", true));
    File root = folder.getRoot();
    // The answer order fixes the indices checked below: 0 is the plain file, 1 the ZIP, 2 the 7z,
    // 3 the RAR and 4 the ZIP that holds only folders.
    Intent picked = pickerAnswer(
        write(new File(root, "rose.png"), new byte[] {1, 2, 3}),
        write(new File(root, "set.zip"), zipOf("a.png")),
        sevenZOf(new File(root, "set.7z"), "x/b.cmd_", "c.png"),
        sample("rar5-solid.rar", root),
        write(new File(root, "folders-only.zip"), zipOf("empty/")));
    Intent request = answer(Activity.RESULT_OK, picked);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    JSONArray files = reply.await().data().getJSONArray("files");
    assertEquals("file", files.getJSONObject(0).getString("kind"));
    // "AQID" is the base64 of the bytes 1, 2 and 3 written to rose.png.
    assertEquals("AQID", files.getJSONObject(0).getString("base64"));
    assertEquals("a.png", files.getJSONObject(1).getJSONArray("entries").getJSONObject(0).getString("fileName"));
    JSONArray sevenZ = files.getJSONObject(2).getJSONArray("entries");
    // The 7z entry "x/b.cmd_" comes back with relativePath "x".
    assertEquals("x", sevenZ.getJSONObject(0).getString("relativePath"));
    assertEquals("c.png", sevenZ.getJSONObject(1).getString("fileName"));
    // An archive with nothing usable becomes an error item in the list rather than failing the
    // whole pick.
    JSONObject error = files.getJSONObject(4);
    assertEquals("error", error.getString("kind"));
    assertEquals("压缩包内没有支持的花型文件", error.getString("message"));

    // RAR5 entries come through the project's Unpack5.
    JSONObject rar = files.getJSONObject(3);
    assertEquals("archive", rar.getString("kind"));
    JSONArray entries = rar.getJSONArray("entries");
    assertEquals(9, entries.length());
    // Entry n of the solid RAR sample is named "file(n).txt" and holds "file(n)" plus a newline,
    // for example "file1\n".
    for (int index = 0; index < 9; index += 1) {
      JSObject entry = new JSObject()
          .put("sessionId", rar.getString("sessionId"))
          .put("entryId", entries.getJSONObject(index).getString("entryId"));
      JSObject read = call("readArchiveEntry", entry).data();
      assertEquals("file" + (index + 1) + ".txt", read.getString("fileName"));
      assertArrayEquals(("file" + (index + 1) + "\n").getBytes("UTF-8"), Base64.decode(read.getString("base64"), Base64.DEFAULT));
    }

    JSObject first = new JSObject()
        .put("sessionId", rar.getString("sessionId"))
        .put("entryId", entries.getJSONObject(0).getString("entryId"));
    call("releaseArchive", new JSObject().put("sessionId", rar.getString("sessionId"))).data();
    // Once releaseArchive has run, the same entry id from the same session is rejected.
    call("readArchiveEntry", first).assertRejected("压缩包缓存已失效，请重新导入");

    // Without "multiple", a cancelled picker resolves with cancelled true instead of rejecting.
    Reply cancelled = start("pick", new JSObject());
    answer(Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.await().data().getBoolean("cancelled"));
  }

  private static Intent pickerAnswer(File... files) {
    // The first file goes into ClipData with an empty label, and each remaining file is added as a
    // further item. The read grant flag mirrors what a real picker answer carries.
    ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
    for (int index = 1; index < files.length; index += 1) clip.addItem(new ClipData.Item(Uri.fromFile(files[index])));
    Intent data = new Intent();
    data.setClipData(clip);
    return data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }
}
