package com.midetix.patternassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import usbdrive.UsbDocumentsProvider;

@Config(shadows = DocumentsQueryShadow.class)
public class UsbTest extends PluginTestBase {
  private File drive;

  @Before
  public void plugInDrive() throws Exception {
    ProviderInfo info = new ProviderInfo();
    info.authority = UsbDocumentsProvider.AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    drive = Robolectric.buildContentProvider(UsbDocumentsProvider.class).create(info).get().folder();
    write(new File(drive, "patterns/rose.png"), new byte[] {7});
    write(new File(drive, "patterns/box"), zipOf("a.png"));
    write(new File(drive, "patterns/notes.txt"), "notes".getBytes(StandardCharsets.UTF_8));
    write(new File(drive, "patterns/sub/deep.cmd_"), "deep".getBytes(StandardCharsets.UTF_8));
    write(new File(drive, "patterns/sub/headed"), "@CMD pattern".getBytes(StandardCharsets.UTF_8));
    startApp();
  }

  @Test
  public void pickedUsbFolderIsListedSearchedReadOpenedAndReleased() throws Exception {
    JSObject root = pickFolder("pickUsbFolder", "usb:patterns");
    assertEquals("patterns", root.getString("folderName"));
    assertEquals("U盘/patterns/", root.getString("folderPath"));
    JSONArray entries = root.getJSONArray("entries");
    assertEquals(4, entries.length());
    JSONObject box = entries.getJSONObject(0);
    assertEquals("box", box.getString("fileName"));
    assertTrue(box.getBoolean("archive"));
    assertFalse(entries.getJSONObject(1).getBoolean("patternCandidate"));
    assertTrue(entries.getJSONObject(2).getBoolean("patternCandidate"));
    JSONObject sub = entries.getJSONObject(3);
    assertEquals("folder", sub.getString("kind"));

    String sessionId = root.getString("sessionId");
    JSObject folderCall = new JSObject().put("sessionId", sessionId).put("folderId", sub.getString("entryId"));
    JSObject listed = call("listUsbFolder", folderCall).data();
    assertEquals("U盘/patterns/sub", listed.getString("folderPath"));
    JSONObject headed = listed.getJSONArray("entries").getJSONObject(1);
    assertEquals("sub/headed", headed.getString("relativePath"));
    assertTrue("told by its first bytes", headed.getBoolean("patternCandidate"));
    assertEquals(listed.toString(), call("refreshUsbFolder", folderCall).data().toString());

    JSONArray found = call("searchUsbFiles", new JSObject().put("sessionId", sessionId).put("query", "DEEP"))
        .data().getJSONArray("entries");
    assertEquals(1, found.length());
    assertEquals("sub/deep.cmd_", found.getJSONObject(0).getString("relativePath"));
    JSObject read = call("readUsbEntry", entry(sessionId, found.getJSONObject(0))).data();
    assertEquals("deep.cmd_", read.getString("fileName"));
    assertEquals("deep", new String(Base64.decode(read.getString("base64"), Base64.DEFAULT), StandardCharsets.UTF_8));

    call("openUsbEntryExternally", entry(sessionId, box)).data();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(treeUri("usb:patterns"), "usb:patterns/box"), view.getData());

    call("releaseUsb", new JSObject().put("sessionId", sessionId)).data();
    call("listUsbFolder", folderCall).assertRejected("USB读取会话已失效，请重新选择U盘文件夹");
  }

  @Test
  public void usbFolderRulesRefuseInternalStorageFoldersAndEmptySearches() throws Exception {
    Reply internal = start("pickUsbFolder", new JSObject());
    answer(Activity.RESULT_OK, new Intent().setData(treeUri("primary:Download")));
    internal.await().assertRejected("读取USB文件夹失败：请选择U盘目录，不要选择手机内部存储");

    Reply cancelled = start("pickUsbFolder", new JSObject());
    answer(Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.await().data().getBoolean("cancelled"));

    JSObject root = pickFolder("pickUsbFolder", "usb:patterns");
    String sessionId = root.getString("sessionId");
    JSObject search = new JSObject().put("sessionId", sessionId).put("query", "  ");
    assertEquals(0, call("searchUsbFiles", search).data().getJSONArray("entries").length());
    call("readUsbEntry", entry(sessionId, root.getJSONArray("entries").getJSONObject(3)))
        .assertRejected("USB读取会话已失效，请重新选择U盘文件夹");
  }

  @Test
  public void filesAreWrittenIntoTheUsbFolderWithEachConflictAction() throws Exception {
    JSObject root = pickFolder("pickUsbFolder", "usb:patterns");
    String sessionId = root.getString("sessionId");
    JSObject rose = entry(sessionId, root.getJSONArray("entries").getJSONObject(2)).put("base64", "AQI=");
    assertTrue(call("overwriteUsbEntry", rose).data().getBoolean("overwritten"));
    assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(drive, "patterns/rose.png").toPath()));

    JSObject write = new JSObject().put("sessionId", sessionId).put("relativePath", "new/inner")
        .put("fileName", "rose.png").put("base64", "Aw==");
    assertTrue(call("writeUsbFolderFile", write).data().getBoolean("created"));
    File written = new File(drive, "patterns/new/inner/rose.png");
    assertArrayEquals(new byte[] {3}, Files.readAllBytes(written.toPath()));

    write.put("base64", "BA==");
    assertTrue(call("writeUsbFolderFile", write).data().getBoolean("conflict"));
    assertTrue(call("writeUsbFolderFile", write.put("conflictAction", "skip")).data().getBoolean("skipped"));
    assertArrayEquals(new byte[] {3}, Files.readAllBytes(written.toPath()));
    assertEquals("rose (2).png", call("writeUsbFolderFile", write.put("conflictAction", "rename")).data().getString("fileName"));
    assertArrayEquals(new byte[] {4}, Files.readAllBytes(new File(written.getParentFile(), "rose (2).png").toPath()));
    assertTrue(call("writeUsbFolderFile", write.put("conflictAction", "overwrite")).data().getBoolean("overwritten"));
    assertArrayEquals(new byte[] {4}, Files.readAllBytes(written.toPath()));
  }

  @Test
  public void usbExportNeedsADriveAndWritesIntoThePickedFolder() throws Exception {
    assertFalse(call("getUsbStatus", new JSObject()).data().getBoolean("connected"));
    call("pickUsbExportFolder", new JSObject()).assertRejected("未检测到U盘");

    UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 100);
    configuration.setInterfaces(new UsbInterface[] {storage});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "Maker", "Drive", "1.0",
        new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return "1";
          }
        });
    UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    shadowOf(manager).addOrUpdateUsbDevice(device, true);
    assertTrue(call("getUsbStatus", new JSObject()).data().getBoolean("connected"));

    JSObject export = pickFolder("pickUsbExportFolder", "usb:");
    assertEquals("USB", export.getString("folderName"));
    JSObject write = new JSObject().put("sessionId", export.getString("sessionId"))
        .put("relativePath", "export").put("fileName", "a:b.png").put("base64", "BQ==");
    assertEquals("a_b.png", call("writeUsbExportFile", write).data().getString("fileName"));
    assertArrayEquals(new byte[] {5}, Files.readAllBytes(new File(drive, "export/a_b.png").toPath()));
    call("releaseUsbExport", new JSObject().put("sessionId", export.getString("sessionId"))).data();
    call("writeUsbExportFile", write).assertRejected("USB导出会话已失效，请重新选择导出目录");
  }

  private JSObject pickFolder(String method, String documentId) {
    Reply reply = start(method, new JSObject());
    Intent request = answer(Activity.RESULT_OK, new Intent().setData(treeUri(documentId)));
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
    JSObject data = reply.await().data();
    assertFalse(data.optBoolean("cancelled", true));
    return data;
  }

  private static Uri treeUri(String documentId) {
    return DocumentsContract.buildTreeDocumentUri(UsbDocumentsProvider.AUTHORITY, documentId);
  }

  private static JSObject entry(String sessionId, JSONObject entry) throws Exception {
    return new JSObject().put("sessionId", sessionId).put("entryId", entry.getString("entryId"));
  }
}
