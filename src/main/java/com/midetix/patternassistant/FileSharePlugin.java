/*
 * Bridges the web layer to Android file handling through Capacitor: picking and importing
 * documents, receiving files shared to the app, browsing and writing folders on a USB stick,
 * saving and sharing data, and downloading app updates over HTTPS. Imports are copied into the
 * cache first. Archives are unpacked into a per-import cache folder whose entries are read one at
 * a time. USB, export and archive state lives in in-memory maps keyed by random session ids, which
 * are handed to JavaScript and passed back on later calls. The usual order is pick or open a
 * session, then read, list, search or write against that id, then release it. Update work runs on
 * background threads and reports progress through listener events.
 */
package com.midetix.patternassistant;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Registered under the name the JavaScript side uses to call the plugin methods below and to
 * subscribe to its events.
 */
@CapacitorPlugin(name = "FileShare")
public class FileSharePlugin extends Plugin {
  /**
   * Static so the static notifyIncomingIntent can reach the loaded instance. Weak so the reference
   * does not keep a discarded plugin alive; load replaces it each time the plugin starts.
   */
  private static WeakReference<FileSharePlugin> activePlugin = new WeakReference<>(null);
  /**
   * 100 MiB, that is 104,857,600 bytes: the copy limit for an incoming file whose name is not an
   * archive name, and the size limit for one USB file.
   */
  private static final long MAX_INCOMING_PATTERN_BYTES = 100L * 1024L * 1024L;
  /**
   * 300 MiB (314,572,800 bytes), checked against both the declared Content-Length and the running
   * byte count of an update download.
   */
  private static final long MAX_UPDATE_APK_BYTES = 300L * 1024L * 1024L;
  /**
   * 600,000 ms is 10 minutes of total wall-clock time for one update download. It is checked
   * between reads, so one stalled read is bounded only by the 30 s read timeout.
   */
  private static final long MAX_UPDATE_DOWNLOAD_MILLIS = 600_000L;
  /**
   * Caps both the number of rows one folder listing may hold and the number of search hits
   * collected.
   */
  private static final int MAX_USB_ENTRIES = 2000;
  /**
   * Folder nesting deeper than this marks a USB search as truncated instead of descending further.
   */
  private static final int MAX_USB_SEARCH_DEPTH = 32;
  /**
   * Counts every child row visited during a search, folders included, so a broad tree stops after
   * 20,000 rows even if few names match.
   */
  private static final int MAX_USB_SEARCH_NODES = 20000;
  private static final long MAX_USB_FILE_BYTES = MAX_INCOMING_PATTERN_BYTES;
  /**
   * Archive import id to extracted entries and their cache folder. Filled by readSelection and
   * emptied by releaseArchive. The folders on disk are also wiped on the next load.
   */
  private final Map<String, ArchiveSession> archiveSessions = new HashMap<>();
  /**
   * USB browse sessions. Each one holds every entry seen by scans or searches so that later calls
   * can resolve an entryId back to a document URI.
   */
  private final Map<String, UsbSession> usbSessions = new HashMap<>();
  /**
   * Export sessions only remember the chosen tree URI. Writes resolve paths afresh each time.
   */
  private final Map<String, UsbExportSession> usbExportSessions = new HashMap<>();
  /**
   * Set under synchronized(this) in downloadAndInstallApk and cleared from the worker thread.
   * Volatile makes that clear visible to the next caller's check.
   */
  private volatile boolean updateDownloadInProgress = false;

  @Override
  public void load() {
    // Must run before notifyIncomingIntent can reach this instance.
    activePlugin = new WeakReference<>(this);
    // Archive sessions live only in the maps of one instance, so any extracted folders left from
    // an earlier load can no longer be reached and are removed here.
    cleanupArchiveCache();
  }

  /**
   * Sends only an availability flag, not the files. The web layer is expected to call
   * consumeIncoming to read them. Nothing happens when no plugin instance is loaded or it has been
   * collected.
   */
  static void notifyIncomingIntent() {
    FileSharePlugin plugin = activePlugin.get();
    if (plugin == null) return;
    JSObject event = new JSObject();
    event.put("available", true);
    plugin.notifyListeners("incomingFiles", event);
  }

  @PluginMethod
  public void pick(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    // Multi-select defaults to true when the caller omits the option. Multiple picks come back in
    // ClipData, which pickResult reads first.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, call.getBoolean("multiple", true));
    intent.addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION |
      Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
      Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    );
    startActivityForResult(call, intent, "pickResult");
  }

  @PluginMethod
  public void pickUsbFolder(PluginCall call) {
    // A tree pick grants access to the whole chosen folder. Its tree URI becomes the base for
    // every later child query in the USB session.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION |
      Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
      Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
    );
    startActivityForResult(call, intent, "usbFolderResult");
  }

  @ActivityCallback
  private void usbFolderResult(PluginCall call, ActivityResult result) {
    // The bridge may deliver a null call if the saved call was lost; there is nothing to resolve
    // then.
    if (call == null) return;
    Intent intent = result.getData();
    // A back press or a missing URI resolves with cancelled:true instead of rejecting, so the web
    // side can tell cancellation from failure.
    if (result.getResultCode() != Activity.RESULT_OK || intent == null || intent.getData() == null) {
      JSObject response = new JSObject();
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    try {
      Uri treeUri = intent.getData();
      // Throws before a session exists, so picking internal storage leaves no stale session
      // behind.
      rejectKnownInternalStorage(treeUri);
      UsbSession session = createUsbSession(treeUri);
      UsbScanResult root = scanUsbFolder(session, "root");
      String sessionId = UUID.randomUUID().toString();
      // The session must be stored before usbScanResponse runs. That method looks the session up
      // by id to build each entry's displayPath and would otherwise fall back to the generic root
      // prefix.
      usbSessions.put(sessionId, session);
      JSObject response = usbScanResponse(sessionId, root);
      response.put("cancelled", false);
      call.resolve(response);
    } catch (Exception error) {
      call.reject("读取USB文件夹失败：" + error.getMessage(), error);
    }
  }

  @ActivityCallback
  private void pickResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent intent = result.getData();
    // A single pick may arrive as getData and a multi-pick as ClipData. The result counts as empty
    // only when both are missing.
    if (result.getResultCode() != Activity.RESULT_OK || intent == null || (intent.getData() == null && intent.getClipData() == null)) {
      JSObject response = new JSObject();
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    try {
      ArrayList<Uri> uris = new ArrayList<>();
      ClipData clip = intent.getClipData();
      // ClipData wins when both are set, because multi-select results carry every item there and
      // getData may hold only one of them.
      if (clip != null) {
        for (int i = 0; i < clip.getItemCount(); i += 1) {
          Uri uri = clip.getItemAt(i).getUri();
          if (uri != null) uris.add(uri);
        }
      } else if (intent.getData() != null) {
        uris.add(intent.getData());
      }
      // A URI that fails to read becomes an entry with kind "error" inside files rather than
      // rejecting the call, so the other selected files still import.
      JSArray files = processUris(uris, intent.getFlags());
      JSObject response = new JSObject();
      response.put("cancelled", false);
      response.put("files", files);
      call.resolve(response);
    } catch (Exception error) {
      call.reject("读取文件失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void consumeIncoming(PluginCall call) {
    // Reads the launch intent held by the activity. It stays there until clearIncomingIntent
    // strips it, so repeated calls see the same files.
    Intent intent = getActivity().getIntent();
    ArrayList<Uri> uris = incomingUris(intent);
    if (uris.isEmpty()) {
      JSObject response = new JSObject();
      response.put("files", new JSArray());
      call.resolve(response);
      return;
    }
    try {
      JSArray files = processUris(uris, intent.getFlags());
      // Any per-file failure makes the result retryable.
      boolean retryable = containsReadErrors(files);
      JSObject response = new JSObject();
      response.put("files", files);
      response.put("retryable", retryable);
      // The intent is left intact after a failure so a later call can retry the same shares,
      // unless the caller sets discardOnFailure. A fully successful read always clears it so the
      // files are not imported twice.
      if (!retryable || call.getBoolean("discardOnFailure", false)) {
        clearIncomingIntent(intent);
      }
      call.resolve(response);
    } catch (Exception error) {
      if (call.getBoolean("discardOnFailure", false)) clearIncomingIntent(intent);
      call.reject("接收文件失败：" + error.getMessage(), error);
    }
  }

  /**
   * Scans the array that processUris built for any element whose kind is "error". A missing or
   * non-object element does not count.
   */
  private boolean containsReadErrors(JSArray files) {
    for (int index = 0; index < files.length(); index += 1) {
      JSONObject file = files.optJSONObject(index);
      if (file != null && "error".equals(file.optString("kind"))) return true;
    }
    return false;
  }

  @PluginMethod
  public void readArchiveEntry(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    String entryId = call.getString("entryId", "");
    ArchiveSession session = archiveSessions.get(sessionId);
    // Both a missing session id and an unknown entry id end up as a null entry and take the same
    // expired-cache rejection.
    ArchiveExtractor.ExtractedEntry entry = session == null ? null : session.entries.get(entryId);
    // isFile also catches the case where the cache folder was deleted by releaseArchive or by the
    // cleanup in load while the id was still held by the web side.
    if (entry == null || !entry.file.isFile()) {
      call.reject("压缩包缓存已失效，请重新导入");
      return;
    }
    try {
      JSObject response = new JSObject();
      response.put("fileName", entry.fileName);
      response.put("base64", Base64.encodeToString(readBytes(entry.file), Base64.NO_WRAP));
      call.resolve(response);
    } catch (Exception error) {
      call.reject("读取压缩包内花型失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void releaseArchive(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    ArchiveSession session = archiveSessions.remove(sessionId);
    // An unknown id still resolves, so releasing twice does no harm.
    if (session != null) deleteRecursively(session.directory);
    call.resolve();
  }

  @PluginMethod
  public void readUsbEntry(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    String entryId = call.getString("entryId", "");
    UsbSession session = usbSessions.get(sessionId);
    UsbEntry entry = session == null ? null : session.entries.get(entryId);
    // Folder entries share the map with files, so they are filtered out here.
    if (entry == null || entry.directory) {
      call.reject("USB读取会话已失效，请重新选择U盘文件夹");
      return;
    }
    // The size comes from the provider's row at scan time and is 0 when the provider reports none.
    // The copy inside readFile applies its own streaming limit.
    if (entry.size > MAX_USB_FILE_BYTES) {
      call.reject("单个花型超过 100 MB，已跳过");
      return;
    }
    try {
      // readFile already sets fileName from the provider. It is replaced with the sanitized name
      // recorded at scan time, matching what the listing showed.
      JSObject response = readFile(entry.uri);
      response.put("fileName", entry.fileName);
      call.resolve(response);
    } catch (Exception error) {
      call.reject("读取USB花型失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void openUsbEntryExternally(PluginCall call) {
    UsbSession session = usbSessions.get(call.getString("sessionId", ""));
    UsbEntry entry = session == null ? null : session.entries.get(call.getString("entryId", ""));
    if (entry == null || entry.directory) {
      call.reject("USB文件已失效，请返回目录后刷新");
      return;
    }
    try {
      String mimeType = entry.mimeType;
      // A blank or generic octet-stream type from the scan is upgraded with the resolver's type.
      // Failing that, a wildcard type lets the chooser offer any viewer.
      if (mimeType == null || mimeType.isEmpty() || "application/octet-stream".equals(mimeType)) {
        mimeType = getContext().getContentResolver().getType(entry.uri);
        if (mimeType == null || mimeType.isEmpty()) mimeType = "*/*";
      }
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(entry.uri, mimeType);
      // The ClipData copy of the URI carries the read grant to whichever app the chooser starts,
      // alongside the flag added next.
      intent.setClipData(ClipData.newUri(getContext().getContentResolver(), entry.fileName, entry.uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(intent, "使用其他应用打开"));
      call.resolve();
    } catch (Exception error) {
      call.reject("没有可打开此文件的应用：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void openExternalUrl(PluginCall call) {
    String url = call.getString("url", "");
    if (!url.toLowerCase(Locale.ROOT).startsWith("https://")) {
      call.reject("更新地址必须使用 HTTPS");
      return;
    }
    try {
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      call.resolve();
    } catch (Exception error) {
      call.reject("无法打开更新地址：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void fetchUpdateManifest(PluginCall call) {
    String url = call.getString("url", "");
    if (!isHttpsUrl(url)) {
      call.reject("更新地址必须使用 HTTPS");
      return;
    }
    // Network I/O cannot run on the calling thread. The call is resolved or rejected from this
    // worker thread.
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        connection = openHttpsConnection(url, 10_000, 15_000);
        long declaredSize = connection.getContentLengthLong();
        // 512 KiB is 524,288 bytes. Content-Length is -1 when the server does not send it, so this
        // check only catches declared oversize and the loop below enforces the limit on the actual
        // bytes.
        if (declaredSize > 512L * 1024L) throw new IOException("更新信息文件过大");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
            // Checked after each write, so at most one extra 8 KiB buffer past the limit is held
            // before the error.
            if (output.size() > 512L * 1024L) {
              throw new IOException("更新信息文件过大");
            }
          }
        }
        JSObject response = new JSObject();
        response.put("content", output.toString(StandardCharsets.UTF_8.name()));
        call.resolve(response);
      } catch (Exception error) {
        call.reject(friendlyUpdateError("检查更新", error), error);
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "lumen-update-check").start();
  }

  @PluginMethod
  public void downloadAndInstallApk(PluginCall call) {
    String url = call.getString("url", "");
    // Trimmed and upper-cased so lower-case hex from the caller compares equal to toHex's
    // upper-case output. An empty value skips the checksum comparison entirely.
    String expectedSha256 = call.getString("sha256", "").trim().toUpperCase(Locale.ROOT);
    String versionName = call.getString("versionName", "update");
    if (!isHttpsUrl(url)) {
      call.reject("APK下载地址必须使用 HTTPS");
      return;
    }
    // After normalization a valid value is exactly 64 hex digits, which is the length of a SHA-256
    // digest in hex.
    if (!expectedSha256.isEmpty() && !expectedSha256.matches("[0-9A-F]{64}")) {
      call.reject("APK校验值格式不正确");
      return;
    }
    // The check and the set happen together so two quick calls cannot both start a download. Every
    // path of the worker thread below clears the flag again.
    synchronized (this) {
      if (updateDownloadInProgress) {
        call.reject("新版本正在下载，请勿重复操作");
        return;
      }
      updateDownloadInProgress = true;
    }
    new Thread(() -> {
      File temporaryApk = null;
      try {
        File updateDirectory = new File(getContext().getCacheDir(), "updates");
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
          throw new IOException("无法建立更新缓存目录");
        }
        // Anything other than letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "1.2 beta/x" yields "lumen-pattern-1.2_beta_x.apk" and the name cannot reach into
        // another folder.
        String safeVersion = versionName.replaceAll("[^A-Za-z0-9._-]", "_");
        File apkFile = new File(updateDirectory, "lumen-pattern-" + safeVersion + ".apk");
        // Data is streamed into a .part file and only takes the final name after the download and
        // checksum succeed, so a half-written file never sits under the APK name.
        temporaryApk = new File(updateDirectory, apkFile.getName() + ".part");
        if (temporaryApk.exists() && !temporaryApk.delete()) {
          throw new IOException("无法清理上次未完成的下载");
        }
        if (apkFile.exists() && !apkFile.delete()) {
          throw new IOException("无法替换旧的更新文件");
        }
        downloadUpdateApk(url, temporaryApk, expectedSha256);
        // renameTo can fail, for example on some file systems. The fallback copies the bytes over
        // and then removes the part file, deferring the delete to exit if it refuses.
        if (!temporaryApk.renameTo(apkFile)) {
          try (InputStream input = new FileInputStream(temporaryApk);
               OutputStream output = new FileOutputStream(apkFile)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
          }
          if (!temporaryApk.delete()) temporaryApk.deleteOnExit();
        }
        // Runs after the checksum, so it catches downloads that match no published hash but are
        // still not a zip holding a manifest.
        validateApkArchive(apkFile);
        // Cleared before the installer launches because that step is posted to the UI thread and
        // finishes after this thread ends.
        updateDownloadInProgress = false;
        launchApkInstaller(call, apkFile);
      } catch (Exception error) {
        // Only the part file is removed on failure. An already renamed APK is left where it is.
        if (temporaryApk != null && temporaryApk.exists() && !temporaryApk.delete()) {
          temporaryApk.deleteOnExit();
        }
        updateDownloadInProgress = false;
        call.reject(friendlyUpdateError("下载更新", error), error);
      }
    }, "lumen-update-download").start();
  }

  /**
   * Streams the response into target while hashing the same bytes, sending progress events along
   * the way. It throws on oversize, overtime, an empty body or a checksum mismatch, and always
   * disconnects.
   */
  private void downloadUpdateApk(String url, File target, String expectedSha256) throws Exception {
    long startedAt = System.currentTimeMillis();
    HttpURLConnection connection = null;
    try {
      connection = openHttpsConnection(url, 15_000, 30_000);
      // -1 when the server sends no Content-Length. That value passes this check and is treated
      // later as an unknown total.
      long declaredSize = connection.getContentLengthLong();
      if (declaredSize > MAX_UPDATE_APK_BYTES) throw new IOException("安装包超过 300 MB");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(target)) {
        byte[] buffer = new byte[65536];
        int read;
        long lastProgressAt = 0;
        while ((read = input.read(buffer)) >= 0) {
          // The total-time limit is raised as a SocketTimeoutException so friendlyUpdateError
          // reports it with the same timeout wording as a network timeout.
          if (System.currentTimeMillis() - startedAt > MAX_UPDATE_DOWNLOAD_MILLIS) {
            throw new SocketTimeoutException("下载总时间超过 10 分钟");
          }
          total += read;
          // Checked before writing, so the file on disk never holds more than 300 MiB.
          if (total > MAX_UPDATE_APK_BYTES) throw new IOException("安装包超过 300 MB");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          long now = System.currentTimeMillis();
          // Throttles events to at most one per 250 ms. lastProgressAt starts at 0, so the first
          // chunk always reports.
          if (now - lastProgressAt >= 250) {
            notifyUpdateDownloadProgress(total, declaredSize);
            lastProgressAt = now;
          }
        }
      }
      if (total <= 0) throw new IOException("服务器返回了空安装包");
      // When the size was unknown the final event uses total as the denominator, so the last
      // reported percent is 100 rather than -1.
      notifyUpdateDownloadProgress(total, declaredSize > 0 ? declaredSize : total);
      String actualSha256 = toHex(digest.digest());
      if (!expectedSha256.isEmpty() && !expectedSha256.equals(actualSha256)) {
        throw new SecurityException("安装包校验失败，文件可能未上传完整，请稍后重试");
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Follows redirects by hand, at most 5 hops: attempts 0 through 5, so a sixth redirect response
   * ends the loop. Every hop's URL is re-checked for HTTPS. Returns an open connection with a 2xx
   * status for the caller to read and disconnect.
   */
  private HttpURLConnection openHttpsConnection(String url, int connectTimeout, int readTimeout) throws Exception {
    URL currentUrl = new URL(url);
    for (int redirectCount = 0; redirectCount <= 5; redirectCount += 1) {
      if (!"https".equalsIgnoreCase(currentUrl.getProtocol())) {
        throw new SecurityException("更新服务器只允许 HTTPS");
      }
      HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();
      // Automatic following is turned off so the scheme check above runs on every hop. Otherwise
      // an HTTPS URL could redirect to plain HTTP unseen.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(connectTimeout);
      connection.setReadTimeout(readTimeout);
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive, */*");
      connection.setRequestProperty("User-Agent", "LumenPatternAssistant/Android");
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_MOVED_PERM
          || status == HttpURLConnection.HTTP_MOVED_TEMP
          || status == HttpURLConnection.HTTP_SEE_OTHER
          || status == 307
          || status == 308) {
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null || location.trim().isEmpty()) throw new IOException("更新服务器重定向地址为空");
        // Resolving against the current URL lets relative Location values such as "/files/app.apk"
        // work.
        currentUrl = new URL(currentUrl, location);
        continue;
      }
      // Non-2xx connections are closed here because the caller only receives connections it is
      // meant to read.
      if (status < 200 || status >= 300) {
        connection.disconnect();
        throw new IOException("更新服务器返回 " + status);
      }
      return connection;
    }
    throw new IOException("更新服务器重定向次数过多");
  }

  /**
   * Requires only that the file opens as a zip and has a root AndroidManifest.xml entry, which
   * every APK holds. A non-zip file makes ZipFile throw an IOException.
   */
  private void validateApkArchive(File apkFile) throws IOException {
    try (ZipFile archive = new ZipFile(apkFile)) {
      if (archive.getEntry("AndroidManifest.xml") == null) {
        throw new IOException("下载内容不是有效的 APK 安装包");
      }
    }
  }

  private void launchApkInstaller(PluginCall call, File apkFile) {
    // Starting an activity and resolving the call happen on the UI thread. The download thread has
    // already exited its work by now.
    getActivity().runOnUiThread(() -> {
      try {
        // The authority must match the FileProvider declared in the manifest as package name plus
        // ".fileprovider". share and shareMany rely on the same authority.
        Uri apkUri = FileProvider.getUriForFile(
          getContext(),
          getContext().getPackageName() + ".fileprovider",
          apkFile
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The ClipData mirrors the data URI so the read grant reaches the installer.
        intent.setClipData(ClipData.newUri(getContext().getContentResolver(), apkFile.getName(), apkUri));
        intent.addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION |
          Intent.FLAG_ACTIVITY_NEW_TASK
        );
        getActivity().startActivity(intent);
        JSObject response = new JSObject();
        response.put("downloaded", true);
        response.put("fileName", apkFile.getName());
        call.resolve(response);
      } catch (Exception error) {
        call.reject("安装包已下载，但无法打开系统安装界面：" + error.getMessage(), error);
      }
    });
  }

  /**
   * percent is clamped to 100 and is -1 when the total is unknown (0 or below). For example
   * 157,286,400 of 314,572,800 bytes gives 50. The product is computed in long before dividing, so
   * large byte counts cannot overflow an int.
   */
  private void notifyUpdateDownloadProgress(long downloadedBytes, long totalBytes) {
    JSObject event = new JSObject();
    event.put("downloadedBytes", downloadedBytes);
    event.put("totalBytes", totalBytes);
    event.put("percent", totalBytes > 0 ? Math.min(100, (int) (downloadedBytes * 100 / totalBytes)) : -1);
    // Listeners are notified from the UI thread because this method is called from the download
    // thread.
    getActivity().runOnUiThread(() -> notifyListeners("updateDownloadProgress", event));
  }

  /**
   * Unlike openExternalUrl this parses the URL, so malformed input returns false instead of
   * slipping through a prefix match.
   */
  private boolean isHttpsUrl(String url) {
    try {
      return "https".equalsIgnoreCase(new URL(url).getProtocol());
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Type checks run before the message fallback, so timeouts, DNS failures and TLS failures get
   * fixed wording whatever their own message. Other errors carry their message, or a generic retry
   * hint when it is blank.
   */
  private String friendlyUpdateError(String action, Exception error) {
    if (error instanceof SocketTimeoutException) return action + "超时，请检查网络后重试";
    if (error instanceof UnknownHostException) return "当前网络不可用，无法连接更新服务器";
    if (error instanceof SSLException) return "更新服务器安全连接失败，请检查 HTTPS 证书";
    String message = error.getMessage();
    if (message == null || message.trim().isEmpty()) return action + "失败，请稍后重试";
    return action + "失败：" + message;
  }

  private String toHex(byte[] bytes) {
    StringBuilder output = new StringBuilder(bytes.length * 2);
    // Masking with 0xff turns a signed byte such as -1 into 255 before formatting, giving "FF"
    // rather than a sign-extended value.
    for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02X", value & 0xff));
    return output.toString();
  }

  @PluginMethod
  public void releaseUsb(PluginCall call) {
    // Drops the whole session, entries included. Unknown ids resolve without error.
    usbSessions.remove(call.getString("sessionId", ""));
    call.resolve();
  }

  @PluginMethod
  public void refreshUsbFolder(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    UsbSession session = usbSessions.get(sessionId);
    if (session == null) {
      call.reject("USB读取会话已失效，请重新选择U盘文件夹");
      return;
    }
    try {
      // Same as listUsbFolder apart from the error text. A rescan rewrites the folder's children
      // in the session map under their stable ids.
      UsbScanResult root = scanUsbFolder(session, call.getString("folderId", "root"));
      call.resolve(usbScanResponse(sessionId, root));
    } catch (Exception error) {
      call.reject("刷新USB文件夹失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void listUsbFolder(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    UsbSession session = usbSessions.get(sessionId);
    if (session == null) {
      call.reject("USB读取会话已失效，请重新选择U盘文件夹");
      return;
    }
    try {
      // The folder id must already be in the session, either the seeded "root" or a folder
      // returned by an earlier listing.
      UsbScanResult folder = scanUsbFolder(session, call.getString("folderId", "root"));
      call.resolve(usbScanResponse(sessionId, folder));
    } catch (Exception error) {
      call.reject("读取USB目录失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void searchUsbFiles(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    UsbSession session = usbSessions.get(sessionId);
    if (session == null) {
      call.reject("USB读取会话已失效，请重新选择U盘文件夹");
      return;
    }
    // Matching is a case-insensitive substring test on file names only. Folder names are never
    // matched, but folders are always descended.
    String query = call.getString("query", "").trim().toLowerCase(Locale.ROOT);
    // A blank query returns an empty result without touching the provider, since it would match
    // every file.
    if (query.isEmpty()) {
      JSObject response = new JSObject();
      response.put("entries", new JSArray());
      response.put("truncated", false);
      call.resolve(response);
      return;
    }
    try {
      UsbSearchResult matches = new UsbSearchResult();
      // Starts at the tree's root document with an empty path prefix, so each hit's relativePath
      // is measured from the picked folder.
      searchUsbChildren(session, session.rootDocumentId, "", query, 0, matches);
      JSObject response = new JSObject();
      // Hits were added to the session map during the search, so their ids work with readUsbEntry
      // and overwriteUsbEntry afterwards.
      response.put("entries", usbEntriesJson(session, matches.entries));
      response.put("truncated", matches.truncated);
      call.resolve(response);
    } catch (Exception error) {
      call.reject("搜索USB花型失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void overwriteUsbEntry(PluginCall call) {
    String sessionId = call.getString("sessionId", "");
    String entryId = call.getString("entryId", "");
    UsbSession session = usbSessions.get(sessionId);
    UsbEntry entry = session == null ? null : session.entries.get(entryId);
    if (entry == null) {
      call.reject("USB文件已失效，请返回USB目录后刷新");
      return;
    }
    try {
      // Writes in "wt" mode, replacing the file's contents. Invalid base64 makes decode throw,
      // which lands in the rejection below.
      writeDocumentBytes(entry.uri, Base64.decode(call.getString("base64", ""), Base64.DEFAULT));
      JSObject response = new JSObject();
      response.put("fileName", entry.fileName);
      response.put("overwritten", true);
      call.resolve(response);
    } catch (Exception error) {
      call.reject("覆盖USB花型失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void writeUsbFolderFile(PluginCall call) {
    UsbSession session = usbSessions.get(call.getString("sessionId", ""));
    if (session == null) {
      call.reject("USB读取会话已失效，请重新选择U盘文件夹");
      return;
    }
    // Import sessions may also write, using the same conflict handling as export sessions, rooted
    // at the picked tree.
    writeUsbTreeFileCall(call, session.treeUri);
  }

  @PluginMethod
  public void getUsbStatus(PluginCall call) {
    JSObject response = new JSObject();
    // Reports whether a mass-storage USB device is attached. It does not show whether any folder
    // on it has been picked.
    response.put("connected", hasUsbMassStorage());
    call.resolve(response);
  }

  @PluginMethod
  public void pickUsbExportFolder(PluginCall call) {
    // Export is refused up front when no USB storage is attached, before any system picker opens.
    if (!hasUsbMassStorage()) {
      call.reject("未检测到U盘");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION |
      Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
      Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
    );
    startActivityForResult(call, intent, "usbExportFolderResult");
  }

  @ActivityCallback
  private void usbExportFolderResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent intent = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || intent == null || intent.getData() == null) {
      JSObject response = new JSObject();
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    try {
      Uri treeUri = intent.getData();
      // Same internal-storage guard as the import path, applied before the session is recorded.
      rejectKnownInternalStorage(treeUri);
      String sessionId = UUID.randomUUID().toString();
      usbExportSessions.put(sessionId, new UsbExportSession(treeUri));
      // The tree URI itself names the grant. A document URI for the tree's root is needed to query
      // its display name.
      Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(
        treeUri,
        DocumentsContract.getTreeDocumentId(treeUri)
      );
      JSObject response = new JSObject();
      response.put("cancelled", false);
      response.put("sessionId", sessionId);
      response.put("folderName", documentDisplayName(rootUri, "U盘"));
      call.resolve(response);
    } catch (Exception error) {
      call.reject("选择USB导出目录失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void writeUsbExportFile(PluginCall call) {
    UsbExportSession session = usbExportSessions.get(call.getString("sessionId", ""));
    if (session == null) {
      call.reject("USB导出会话已失效，请重新选择导出目录");
      return;
    }
    writeUsbTreeFileCall(call, session.treeUri);
  }

  @PluginMethod
  public void releaseUsbExport(PluginCall call) {
    usbExportSessions.remove(call.getString("sessionId", ""));
    call.resolve();
  }

  /**
   * The content is not written here. saveResult decodes it from the same call once the user has
   * chosen a location, so the call data must survive the activity round trip.
   */
  @PluginMethod
  public void save(PluginCall call) {
    String suggestedName = safeFileName(call.getString("fileName", "花型文件"));
    String mimeType = call.getString("mimeType", "application/octet-stream");
    String base64 = call.getString("base64");
    // An empty payload is refused before the picker opens rather than creating an empty document.
    if (base64 == null || base64.isEmpty()) {
      call.reject("保存文件内容为空");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(mimeType);
    intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
    intent.addFlags(
      Intent.FLAG_GRANT_READ_URI_PERMISSION |
      Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
      Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
    );
    startActivityForResult(call, intent, "saveResult");
  }

  @ActivityCallback
  private void saveResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent intent = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || intent == null || intent.getData() == null) {
      JSObject response = new JSObject();
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    try {
      Uri targetUri = intent.getData();
      // Keeps the grant on the new document so a later overwrite call can reuse the returned
      // sourceUri.
      persistUriPermission(targetUri, intent.getFlags());
      byte[] data = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
      // "wt" truncates, so picking an existing larger document leaves no trailing old bytes. A
      // null stream means the provider would not open it for writing.
      try (OutputStream output = getContext().getContentResolver().openOutputStream(targetUri, "wt")) {
        if (output == null) {
          call.reject("无法打开所选保存位置");
          return;
        }
        output.write(data);
      }
      // Read-back is opt-in. It compares the full decoded payload with the whole document, which
      // costs a second copy of the data in memory.
      if (call.getBoolean("verifyWrite", false) && !Arrays.equals(data, readUriBytes(targetUri))) {
        call.reject("保存后回读校验失败，文件内容可能未完整写入");
        return;
      }
      JSObject response = new JSObject();
      response.put("cancelled", false);
      response.put("fileName", displayName(targetUri));
      // Returned so the web side can pass it to overwrite or overwriteVerified later without
      // another picker.
      response.put("sourceUri", targetUri.toString());
      call.resolve(response);
    } catch (Exception error) {
      call.reject("保存文件失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void overwrite(PluginCall call) {
    String sourceUri = call.getString("sourceUri");
    String base64 = call.getString("base64");
    if (sourceUri == null || sourceUri.isEmpty() || base64 == null || base64.isEmpty()) {
      call.reject("覆盖保存参数不完整");
      return;
    }
    // Depends on write permission still being held for the URI, for example one persisted when it
    // was picked or saved.
    try (OutputStream output = getContext().getContentResolver().openOutputStream(Uri.parse(sourceUri), "wt")) {
      if (output == null) {
        call.reject("无法写入原文件");
        return;
      }
      output.write(Base64.decode(base64, Base64.DEFAULT));
      call.resolve();
    } catch (Exception error) {
      call.reject("覆盖保存失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void overwriteVerified(PluginCall call) {
    String sourceUri = call.getString("sourceUri");
    String base64 = call.getString("base64");
    if (sourceUri == null || sourceUri.isEmpty() || base64 == null || base64.isEmpty()) {
      call.reject("覆盖保存参数不完整");
      return;
    }
    Uri targetUri = Uri.parse(sourceUri);
    // Decoded before the try, so malformed base64 throws outside the rejection handler below.
    byte[] data = Base64.decode(base64, Base64.DEFAULT);
    try {
      try (OutputStream output = getContext().getContentResolver().openOutputStream(targetUri, "wt")) {
        if (output == null) {
          call.reject("无法写入原文件");
          return;
        }
        output.write(data);
      }
      // A mismatch rejects but leaves whatever was written in place.
      if (!Arrays.equals(data, readUriBytes(targetUri))) {
        call.reject("覆盖后回读校验失败，原文件内容可能未完整写入");
        return;
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("覆盖保存并校验失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void share(PluginCall call) {
    String fileName = safeFileName(call.getString("fileName", "花型文件"));
    String mimeType = call.getString("mimeType", "application/octet-stream");
    String base64 = call.getString("base64");
    if (base64 == null || base64.isEmpty()) {
      call.reject("分享文件内容为空");
      return;
    }
    try {
      // Files land in the cache's shared-files folder under the sanitized name and replace any
      // earlier file with that name, so shares with the same name reuse one file.
      File directory = new File(getContext().getCacheDir(), "shared-files");
      if (!directory.exists() && !directory.mkdirs()) {
        call.reject("无法创建分享缓存目录");
        return;
      }
      File cachedFile = new File(directory, fileName);
      try (FileOutputStream output = new FileOutputStream(cachedFile, false)) {
        output.write(Base64.decode(base64, Base64.DEFAULT));
      }
      Uri contentUri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        cachedFile
      );
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType(mimeType);
      intent.putExtra(Intent.EXTRA_STREAM, contentUri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(intent, "分享花型文件"));
      call.resolve();
    } catch (Exception error) {
      call.reject("系统分享失败：" + error.getMessage(), error);
    }
  }

  @PluginMethod
  public void shareMany(PluginCall call) {
    JSArray names = call.getArray("fileNames");
    JSArray encodedFiles = call.getArray("base64Files");
    // Both arrays must be present, non-empty and of equal length, because index i of one pairs
    // with index i of the other.
    if (names == null || encodedFiles == null || names.length() == 0 || names.length() != encodedFiles.length()) {
      call.reject("批量分享文件内容为空");
      return;
    }
    try {
      File directory = new File(getContext().getCacheDir(), "shared-files");
      if (!directory.exists() && !directory.mkdirs()) {
        call.reject("无法创建分享缓存目录");
        return;
      }
      // Earlier batch zips with this prefix and suffix are removed first so repeated shares do not
      // pile up. A file still locked simply survives, since the delete result is ignored.
      File[] oldFiles = directory.listFiles();
      if (oldFiles != null) {
        for (File oldFile : oldFiles) {
          if (oldFile.isFile() && oldFile.getName().startsWith("花型文件_") && oldFile.getName().endsWith(".zip")) {
            oldFile.delete();
          }
        }
      }
      // Second-resolution timestamp in a fixed locale so the digits are always ASCII. Two batches
      // within one second would reuse the same name, which the false append flag overwrites.
      String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
      File archiveFile = new File(directory, "花型文件_" + timestamp + ".zip");
      HashSet<String> usedNames = new HashSet<>();
      try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(archiveFile, false))) {
        for (int index = 0; index < names.length(); index += 1) {
          // Entry names are sanitized and de-duplicated because a zip may hold duplicate names and
          // many extractors would then overwrite one with another.
          String entryName = uniqueZipEntryName(names.getString(index), usedNames);
          output.putNextEntry(new ZipEntry(entryName));
          output.write(Base64.decode(encodedFiles.getString(index), Base64.DEFAULT));
          output.closeEntry();
        }
      }
      Uri contentUri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        archiveFile
      );
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("application/zip");
      intent.putExtra(Intent.EXTRA_STREAM, contentUri);
      intent.setClipData(ClipData.newUri(getContext().getContentResolver(), archiveFile.getName(), contentUri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getActivity().startActivity(Intent.createChooser(intent, "分享花型压缩包"));
      call.resolve();
    } catch (Exception error) {
      call.reject("批量分享失败：" + error.getMessage(), error);
    }
  }

  /**
   * Sanitizes the name, then appends " (n)" before the extension from 2 upward until the name is
   * unused. Two "a.cmd" give "a.cmd" and "a (2).cmd". A leading-dot name like ".cmd" has its dot
   * at index 0, so the suffix goes at the end: ".cmd (2)". Each returned name is recorded in
   * usedNames.
   */
  private String uniqueZipEntryName(String requestedName, HashSet<String> usedNames) {
    String candidate = safeFileName(requestedName);
    if (usedNames.add(candidate)) return candidate;
    int extensionIndex = candidate.lastIndexOf('.');
    String baseName = extensionIndex > 0 ? candidate.substring(0, extensionIndex) : candidate;
    String extension = extensionIndex > 0 ? candidate.substring(extensionIndex) : "";
    int suffix = 2;
    while (true) {
      String attempt = baseName + " (" + suffix + ")" + extension;
      if (usedNames.add(attempt)) return attempt;
      suffix += 1;
    }
  }

  /**
   * Copies through a private cache folder first, using the fallback chain in copyUri, then encodes
   * the copy. The finally block removes the folder whether encoding succeeds or not.
   */
  private JSObject readFile(Uri uri) throws Exception {
    String readId = UUID.randomUUID().toString();
    File readDirectory = new File(getContext().getCacheDir(), "uri-read/" + readId);
    // A fresh random subfolder per read, so concurrent reads never share source.bin. mkdirs
    // returns false if it already exists, which a new UUID rules out.
    if (!readDirectory.mkdirs()) throw new IllegalStateException("无法创建文件读取缓存目录");
    File copiedFile = new File(readDirectory, "source.bin");
    try {
      copyUri(uri, copiedFile);
      JSObject object = new JSObject();
      object.put("fileName", displayName(uri));
      object.put("mimeType", getContext().getContentResolver().getType(uri));
      object.put("base64", Base64.encodeToString(readBytes(copiedFile), Base64.NO_WRAP));
      object.put("sourceUri", uri.toString());
      return object;
    } finally {
      deleteRecursively(readDirectory);
    }
  }

  /**
   * Takes persistable permission for each URI and reads it, turning any failure into an error
   * element that carries the file name. The array keeps the input order.
   */
  private JSArray processUris(ArrayList<Uri> uris, int flags) {
    JSArray files = new JSArray();
    for (Uri uri : uris) {
      // Resolved before the try so the error element can still name the file that failed.
      String fileName = displayName(uri);
      try {
        persistUriPermission(uri, flags);
        files.put(readSelection(uri, fileName));
      } catch (Exception error) {
        JSObject failure = new JSObject();
        failure.put("kind", "error");
        failure.put("fileName", fileName);
        failure.put("message", error.getMessage() == null ? "导入失败" : error.getMessage());
        files.put(failure);
      }
    }
    return files;
  }

  /**
   * Copies the URI to its own cache folder and sniffs the content. A plain file is returned inline
   * as base64 and its folder deleted. An archive is unpacked beside it and kept as a session for
   * readArchiveEntry.
   */
  private JSObject readSelection(Uri uri, String fileName) throws Exception {
    String sessionId = UUID.randomUUID().toString();
    File cacheDirectory = new File(getContext().getCacheDir(), "archive-import/" + sessionId);
    if (!cacheDirectory.mkdirs()) throw new IllegalStateException("无法创建压缩包缓存目录");
    File sourceFile = new File(cacheDirectory, "source.bin");
    try {
      // The size limit is chosen by name, but the archive decision below is made by content. A
      // renamed archive is still unpacked, though copied under the 100 MiB limit.
      long maxSourceBytes = isArchiveFileName(fileName)
        ? ArchiveExtractor.MAX_ARCHIVE_BYTES
        : MAX_INCOMING_PATTERN_BYTES;
      copyUri(uri, sourceFile, maxSourceBytes);
      ArchiveExtractor.Type archiveType = ArchiveExtractor.detect(sourceFile);
      if (archiveType == ArchiveExtractor.Type.NONE) {
        JSObject object = new JSObject();
        object.put("kind", "file");
        object.put("fileName", fileName);
        object.put("mimeType", getContext().getContentResolver().getType(uri));
        object.put("base64", Base64.encodeToString(readBytes(sourceFile), Base64.NO_WRAP));
        object.put("sourceUri", uri.toString());
        deleteRecursively(cacheDirectory);
        return object;
      }

      ArchiveExtractor.Result extracted = ArchiveExtractor.extract(
        sourceFile,
        new File(cacheDirectory, "entries"),
        archiveType
      );
      // An archive with nothing usable is treated as a failure, so the catch below tears down the
      // folder instead of leaving an empty session.
      if (extracted.entries.isEmpty()) {
        throw new IllegalStateException("压缩包内没有支持的花型文件");
      }
      // Registered before the JSON is built. Any later exception removes it again in the catch, so
      // a half-built session is never left in the map.
      ArchiveSession session = new ArchiveSession(cacheDirectory, extracted.entries);
      archiveSessions.put(sessionId, session);
      JSArray entries = new JSArray();
      for (ArchiveExtractor.ExtractedEntry entry : extracted.entries) {
        JSObject value = new JSObject();
        value.put("entryId", entry.id);
        value.put("fileName", entry.fileName);
        value.put("relativePath", entry.relativePath);
        value.put("size", entry.size);
        entries.put(value);
      }
      JSObject object = new JSObject();
      object.put("kind", "archive");
      object.put("fileName", fileName);
      object.put("sessionId", sessionId);
      object.put("entries", entries);
      object.put("skippedCount", extracted.skippedCount);
      return object;
    } catch (Exception error) {
      archiveSessions.remove(sessionId);
      deleteRecursively(cacheDirectory);
      throw error;
    }
  }

  /**
   * Callers without their own limit, such as readFile, get the archive limit.
   */
  private void copyUri(Uri uri, File target) throws Exception {
    copyUri(uri, target, ArchiveExtractor.MAX_ARCHIVE_BYTES);
  }

  /**
   * Tries four ways of opening the URI, in order: a plain stream, an asset descriptor, a raw file
   * descriptor, then a typed descriptor for each advertised MIME type. It stops at the first that
   * copies successfully. Some sharing apps answer only one of these. The last non-fatal failure
   * becomes the cause of the final error.
   */
  private void copyUri(Uri uri, File target, long maxBytes) throws Exception {
    ContentResolver resolver = getContext().getContentResolver();
    Exception primaryFailure = null;
    try (InputStream input = resolver.openInputStream(uri)) {
      if (input != null) {
        copyInputToFile(input, target, maxBytes);
        return;
      }
    } catch (Exception primaryError) {
      // IllegalStateException is what copyInputToFile throws for an oversized file. Such a file
      // would fail every strategy, so it aborts immediately instead of being retried.
      if (primaryError instanceof IllegalStateException) throw primaryError;
      primaryFailure = primaryError;
    }
    // Each attempt reopens the target with append off, so bytes left by an attempt that failed
    // midway are discarded.
    try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
      if (descriptor != null) {
        try (InputStream input = descriptor.createInputStream()) {
          copyInputToFile(input, target, maxBytes);
          return;
        }
      }
    } catch (Exception descriptorError) {
      if (descriptorError instanceof IllegalStateException) throw descriptorError;
      primaryFailure = descriptorError;
    }
    try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
      if (descriptor != null) {
        try (InputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
          copyInputToFile(input, target, maxBytes);
          return;
        }
      }
    } catch (Exception descriptorError) {
      if (descriptorError instanceof IllegalStateException) throw descriptorError;
      primaryFailure = descriptorError;
    }
    try {
      String[] streamTypes = resolver.getStreamTypes(uri, "*/*");
      if (streamTypes != null) {
        for (String streamType : streamTypes) {
          try (AssetFileDescriptor descriptor = resolver.openTypedAssetFileDescriptor(uri, streamType, null)) {
            if (descriptor == null) continue;
            try (InputStream input = descriptor.createInputStream()) {
              copyInputToFile(input, target, maxBytes);
              return;
            }
          } catch (Exception typedError) {
            if (typedError instanceof IllegalStateException) throw typedError;
            primaryFailure = typedError;
          }
        }
      }
    } catch (Exception streamTypesError) {
      if (streamTypesError instanceof IllegalStateException) throw streamTypesError;
      primaryFailure = streamTypesError;
    }
    // Reached when no strategy worked. Without any exception (every opener returned null) the
    // error has no cause.
    if (primaryFailure != null) {
      throw new IllegalStateException("微信未提供可读文件内容，请先在群聊中完成下载后重试", primaryFailure);
    }
    throw new IllegalStateException("微信未提供可读文件内容，请先在群聊中完成下载后重试");
  }

  /**
   * Checks the running total before writing each chunk, so the target never exceeds maxBytes. The
   * message rounds the limit down to whole MiB with a floor of 1: 104,857,600 bytes reads as 100.
   */
  private void copyInputToFile(InputStream input, File target, long maxBytes) throws Exception {
    try (OutputStream output = new FileOutputStream(target, false)) {
      byte[] buffer = new byte[65536];
      int read;
      long total = 0;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > maxBytes) {
          long maxMegabytes = Math.max(1L, maxBytes / 1024L / 1024L);
          throw new IllegalStateException("文件超过 " + maxMegabytes + " MB，暂不支持导入");
        }
        output.write(buffer, 0, read);
      }
    }
  }

  private byte[] readBytes(File file) throws Exception {
    try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32768];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Unlike readBytes this reads through the content resolver, so it sees what the provider
   * actually stored after a save or overwrite.
   */
  private byte[] readUriBytes(Uri uri) throws Exception {
    try (InputStream input = getContext().getContentResolver().openInputStream(uri);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (input == null) throw new IOException("无法重新读取已保存文件");
      byte[] buffer = new byte[32768];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * Collects URIs from every place a view or send intent may carry them: data, ClipData, a single
   * EXTRA_STREAM and a list EXTRA_STREAM. The linked set drops duplicates, which are common
   * because senders often put the same URI in both ClipData and the extra, while keeping
   * first-seen order.
   */
  private ArrayList<Uri> incomingUris(Intent intent) {
    LinkedHashSet<Uri> uris = new LinkedHashSet<>();
    if (intent == null) return new ArrayList<>();
    if (intent.getData() != null) uris.add(intent.getData());
    ClipData clip = intent.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i += 1) {
        Uri uri = clip.getItemAt(i).getUri();
        if (uri != null) uris.add(uri);
      }
    }
    Uri singleStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (singleStream != null) uris.add(singleStream);
    ArrayList<Uri> multipleStreams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    if (multipleStreams != null) uris.addAll(multipleStreams);
    return new ArrayList<>(uris);
  }

  /**
   * Edits the activity's intent in place. Emptying each source incomingUris reads makes later
   * calls return no files. Switching the action to MAIN keeps it from looking like a share.
   */
  private void clearIncomingIntent(Intent intent) {
    if (intent == null) return;
    intent.setAction(Intent.ACTION_MAIN);
    intent.setData(null);
    intent.setClipData(null);
    intent.removeExtra(Intent.EXTRA_STREAM);
  }

  /**
   * The display path comes from the tree document id, not the folder name, so the listing shows
   * where on the stick the folder sits.
   */
  private UsbSession createUsbSession(Uri treeUri) {
    String rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
    Uri rootDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId);
    String rootName = documentDisplayName(rootDocumentUri, "USB导入");
    return new UsbSession(treeUri, rootDocumentId, rootName, usbDisplayPath(treeUri));
  }

  /**
   * Lists the direct children of one folder already known to the session, registering each child
   * in the session map under a stable id and returning them with folder and file counts. Files
   * whose names have no known extension get a header sniff to set the pattern and archive flags.
   */
  private UsbScanResult scanUsbFolder(UsbSession session, String folderId) throws Exception {
    UsbEntry folder = session.entries.get(folderId);
    if (folder == null || !folder.directory) {
      throw new IllegalArgumentException("USB目录已经失效");
    }
    UsbScanResult result = new UsbScanResult(
      folder.id,
      folder.parentId,
      folder.fileName,
      appendUsbPath(session.rootFolderPath, folder.relativePath)
    );
    Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(session.treeUri, folder.documentId);
    String[] projection = new String[] {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
      DocumentsContract.Document.COLUMN_SIZE
    };
    try (Cursor cursor = getContext().getContentResolver().query(childUri, projection, null, null, null)) {
      // A null cursor returns the folder with no entries rather than failing.
      if (cursor == null) return result;
      int documentIdIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
      int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
      int mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
      int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
      while (cursor.moveToNext()) {
        // Checked before adding, so the 2001st row throws and the whole listing fails instead of
        // returning a partial folder.
        if (result.entries.size() >= MAX_USB_ENTRIES) {
          throw new IllegalStateException("当前目录内容超过 " + MAX_USB_ENTRIES + " 项，请使用搜索或分目录浏览");
        }
        String documentId = documentIdIndex >= 0 ? cursor.getString(documentIdIndex) : null;
        String rawName = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
        String mimeType = mimeIndex >= 0 ? cursor.getString(mimeIndex) : "";
        // The provider may leave size null. Such files are reported as 0 bytes, which also lets
        // them past the size check in readUsbEntry.
        long size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : 0L;
        // A row without an id cannot be addressed later, so it is skipped and not counted.
        if (documentId == null || documentId.isEmpty()) continue;
        Uri entryUri = DocumentsContract.buildDocumentUriUsingTree(session.treeUri, documentId);
        boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
        if (directory) {
          // Ids derive from the provider's document id, so rescans and searches map the same
          // document to the same entryId and replace its entry rather than adding another.
          String folderEntryId = stableUsbEntryId(documentId);
          String fileName = safeFileName(rawName);
          String relativePath = appendRelativePath(folder.relativePath, fileName);
          UsbEntry entry = new UsbEntry(
            folderEntryId,
            entryUri,
            fileName,
            relativePath,
            0L,
            true,
            documentId,
            folder.id,
            DocumentsContract.Document.MIME_TYPE_DIR,
            false,
            false
          );
          session.entries.put(folderEntryId, entry);
          result.entries.add(entry);
          result.folderCount += 1;
        } else {
          String fileName = safeFileName(rawName);
          String entryId = stableUsbEntryId(documentId);
          String relativePath = appendRelativePath(folder.relativePath, fileName);
          boolean supportedExtension = hasSupportedPatternExtension(fileName);
          boolean archiveCandidate = isArchiveFileName(fileName);
          // Sniffing costs an open and a read per file, so it only happens when neither extension
          // check matched.
          if (!supportedExtension && !archiveCandidate) {
            try {
              String detectedHeader = detectFileHeaderType(entryUri);
              archiveCandidate = "archive".equals(detectedHeader);
              // Any non-empty code other than "archive" is one of the pattern or image types, so
              // the file counts as a pattern candidate.
              supportedExtension = !detectedHeader.isEmpty() && !archiveCandidate;
            } catch (Exception ignored) {
              // An unreadable header leaves both flags unset.
            }
          }
          UsbEntry entry = new UsbEntry(
            entryId,
            entryUri,
            fileName,
            relativePath,
            Math.max(0L, size),
            false,
            documentId,
            folder.id,
            mimeType == null ? "" : mimeType,
            supportedExtension,
            archiveCandidate
          );
          session.entries.put(entryId, entry);
          result.entries.add(entry);
          result.fileCount += 1;
        }
      }
    }
    return result;
  }

  /**
   * The session is looked up by id rather than passed in, so it must already be in usbSessions, as
   * usbFolderResult ensures.
   */
  private JSObject usbScanResponse(String sessionId, UsbScanResult scan) {
    JSObject root = new JSObject();
    root.put("sessionId", sessionId);
    root.put("folderId", scan.folderId);
    root.put("parentFolderId", scan.parentFolderId);
    root.put("folderName", scan.folderName);
    root.put("folderPath", scan.folderPath);
    root.put("entries", usbEntriesJson(usbSessions.get(sessionId), scan.entries));
    root.put("folderCount", scan.folderCount);
    root.put("fileCount", scan.fileCount);
    root.put("skippedCount", scan.skippedCount);
    return root;
  }

  private JSArray usbEntriesJson(UsbSession session, List<UsbEntry> entries) {
    JSArray values = new JSArray();
    for (UsbEntry entry : entries) {
      JSObject object = new JSObject();
      object.put("entryId", entry.id);
      object.put("kind", entry.directory ? "folder" : "file");
      object.put("fileName", entry.fileName);
      object.put("relativePath", entry.relativePath);
      // When the session is missing the path falls back to the generic root, giving "U盘/" plus the
      // relative path.
      object.put(
        "displayPath",
        appendUsbPath(session == null ? "U盘/" : session.rootFolderPath, entry.relativePath)
      );
      object.put("size", entry.size);
      object.put("mimeType", entry.mimeType);
      object.put("patternCandidate", entry.patternCandidate);
      object.put("archive", entry.archive);
      values.put(object);
    }
    return values;
  }

  /**
   * Depth-first walk over folder rows that adds matching files to result and sets result.truncated
   * when the depth, node or hit limit is reached. Once truncated, each level returns at once so
   * the walk unwinds without further queries.
   */
  private void searchUsbChildren(
    UsbSession session,
    String documentId,
    String parentPath,
    String query,
    int depth,
    UsbSearchResult result
  ) throws Exception {
    if (result.truncated || depth > MAX_USB_SEARCH_DEPTH) {
      result.truncated = true;
      return;
    }
    // A document already visited is skipped, guarding against providers whose trees loop back on
    // themselves.
    if (!result.visitedDocumentIds.add(documentId)) return;

    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(session.treeUri, documentId);
    String[] projection = new String[] {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
      DocumentsContract.Document.COLUMN_SIZE
    };
    try (Cursor cursor = getContext().getContentResolver().query(childrenUri, projection, null, null, null)) {
      if (cursor == null) return;
      int idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
      int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
      int mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
      int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
      while (cursor.moveToNext()) {
        result.scannedNodes += 1;
        // The node count rises for every row before the check, so the row that pushes it past
        // 20,000 is itself not processed.
        if (result.scannedNodes > MAX_USB_SEARCH_NODES || result.entries.size() >= MAX_USB_ENTRIES) {
          result.truncated = true;
          return;
        }
        String childId = idIndex >= 0 ? cursor.getString(idIndex) : null;
        String rawName = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
        String mimeType = mimeIndex >= 0 ? cursor.getString(mimeIndex) : "";
        long size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : 0L;
        if (childId == null || childId.isEmpty()) continue;
        String childPath = appendRelativePath(parentPath, safeFileName(rawName));
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
          searchUsbChildren(session, childId, childPath, query, depth + 1, result);
          // Checked right after the recursive call so a limit hit deep in the tree stops the
          // current folder too.
          if (result.truncated) return;
          continue;
        }
        String fileName = safeFileName(rawName);
        if (!fileName.toLowerCase(Locale.ROOT).contains(query)) continue;
        Uri childUri = DocumentsContract.buildDocumentUriUsingTree(session.treeUri, childId);
        boolean patternCandidate = hasSupportedPatternExtension(fileName);
        boolean archive = isArchiveFileName(fileName);
        if (!patternCandidate && !archive) {
          try {
            String detectedHeader = detectFileHeaderType(childUri);
            archive = "archive".equals(detectedHeader);
            patternCandidate = !detectedHeader.isEmpty() && !archive;
          } catch (Exception ignored) {
            // An unreadable header leaves both flags unset.
          }
        }
        String entryId = stableUsbEntryId(childId);
        // Search hits get an empty parentId because the walk does not track the folder entry of
        // each parent, unlike scanUsbFolder.
        UsbEntry entry = new UsbEntry(entryId, childUri,
          fileName, childPath, Math.max(0L, size),
          false, childId, "", mimeType == null ? "" : mimeType, patternCandidate, archive);
        session.entries.put(entryId, entry);
        result.entries.add(entry);
      }
    }
  }

  /**
   * Normalizes backslashes to slashes and trims slashes at both ends before joining. For example
   * "/a/" and "b" give "a/b", and an empty side returns the other side alone.
   */
  private String appendRelativePath(String parent, String child) {
    String left = String.valueOf(parent == null ? "" : parent).replace('\\', '/').replaceAll("^/+|/+$", "");
    String right = String.valueOf(child == null ? "" : child).replace('\\', '/').replaceAll("^/+|/+$", "");
    if (left.isEmpty()) return right;
    if (right.isEmpty()) return left;
    return left + "/" + right;
  }

  /**
   * nameUUIDFromBytes is a name-based (type 3) UUID, so the same document id always yields the
   * same string in every session.
   */
  private String stableUsbEntryId(String documentId) {
    return UUID.nameUUIDFromBytes(String.valueOf(documentId).getBytes(StandardCharsets.UTF_8)).toString();
  }

  /**
   * Joins a root label and a relative path, always ending in a slash when the relative part is
   * empty. For example "U盘/" with "x/y" gives "U盘/x/y", and with "" gives "U盘/".
   */
  private String appendUsbPath(String rootName, String relativePath) {
    String left = String.valueOf(rootName == null ? "U盘/" : rootName).replace('\\', '/').replaceAll("/+$", "");
    String right = String.valueOf(relativePath == null ? "" : relativePath).replace('\\', '/').replaceAll("^/+|/+$", "");
    return right.isEmpty() ? left + "/" : left + "/" + right;
  }

  /**
   * Reads at most the first 12 bytes and maps known signatures to an extension-like code,
   * "archive" for zip, RAR or 7z, or "" for anything unknown. read is -1 for an empty stream, and
   * every test requires read to reach its prefix length, so empty files return "".
   */
  private String detectFileHeaderType(Uri uri) throws Exception {
    byte[] header = new byte[12];
    int read;
    try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
      if (input == null) return "";
      // A single read may return fewer bytes than are available. Every test is guarded by read, so
      // a short read can only cause a miss, never a stale-byte match.
      read = input.read(header);
    }
    if (startsWith(header, read, "@CMD")) return ".CMD_";
    if (startsWith(header, read, "@CD")) return ".CD";
    if (startsWith(header, read, "@HDR")) return ".WAC";
    if (startsWith(header, read, "@RMB")) return ".RMB";
    if (read >= 4 && header[0] == 'W' && header[1] == 'T' && header[2] == 'D' && header[3] == 0) return ".WTK";
    if (startsWith(header, read, "BM")) return ".BMP";
    // The eight-byte PNG signature: 0x89, "PNG", CR, LF, 0x1A, LF.
    if (read >= 8
      && (header[0] & 0xff) == 0x89
      && header[1] == 'P' && header[2] == 'N' && header[3] == 'G'
      && header[4] == '\r' && header[5] == '\n' && header[6] == 0x1A && header[7] == '\n') {
      return ".PNG";
    }
    if (read >= 3
      && (header[0] & 0xff) == 0xFF
      && (header[1] & 0xff) == 0xD8
      && (header[2] & 0xff) == 0xFF) {
      return ".JPG";
    }
    // "PK" followed by 3,4 (local file header), 5,6 (empty archive end record) or 7,8 (spanned
    // marker) covers the common starts of a zip.
    if (read >= 4
      && header[0] == 'P' && header[1] == 'K'
      && ((header[2] == 3 && header[3] == 4)
        || (header[2] == 5 && header[3] == 6)
        || (header[2] == 7 && header[3] == 8))) {
      return "archive";
    }
    // Checks six signature bytes but requires seven to have been read, so a six-byte file starting
    // with the RAR marker is not flagged.
    if (read >= 7
      && header[0] == 'R' && header[1] == 'a' && header[2] == 'r'
      && header[3] == '!' && header[4] == 0x1A && header[5] == 0x07) {
      return "archive";
    }
    if (read >= 6
      && header[0] == '7' && header[1] == 'z'
      && (header[2] & 0xff) == 0xBC && (header[3] & 0xff) == 0xAF
      && header[4] == 0x27 && header[5] == 0x1C) {
      return "archive";
    }
    return "";
  }

  /**
   * Compares bytes as unsigned values against the prefix's chars, so it only suits ASCII prefixes.
   * A short read returns false before indexing.
   */
  private boolean startsWith(byte[] bytes, int read, String prefix) {
    if (read < prefix.length()) return false;
    for (int i = 0; i < prefix.length(); i += 1) {
      if ((bytes[i] & 0xff) != prefix.charAt(i)) return false;
    }
    return true;
  }

  /**
   * String.valueOf turns a null name into "null", which matches none of the extensions, instead of
   * throwing.
   */
  private boolean hasSupportedPatternExtension(String fileName) {
    String normalized = String.valueOf(fileName).toLowerCase(Locale.ROOT);
    return normalized.endsWith(".cmd_")
      || normalized.endsWith(".cd")
      || normalized.endsWith(".md")
      || normalized.endsWith(".wac")
      || normalized.endsWith(".rmb")
      || normalized.endsWith(".wtk")
      || normalized.endsWith(".bmp")
      || normalized.endsWith(".png")
      || normalized.endsWith(".jpg")
      || normalized.endsWith(".jpeg");
  }

  private boolean isArchiveFileName(String fileName) {
    String normalized = String.valueOf(fileName).toLowerCase(Locale.ROOT);
    return normalized.endsWith(".zip") || normalized.endsWith(".rar") || normalized.endsWith(".7z");
  }

  /**
   * Returns the sanitized display name of a document, or the fallback when the query fails or
   * gives a blank name. Errors are swallowed because the name is only cosmetic.
   */
  private String documentDisplayName(Uri documentUri, String fallback) {
    try (Cursor cursor = getContext().getContentResolver().query(
      documentUri,
      new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME },
      null,
      null,
      null
    )) {
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        if (index >= 0) {
          String name = cursor.getString(index);
          if (name != null && !name.trim().isEmpty()) return safeFileName(name);
        }
      }
    } catch (Exception ignored) {
    }
    return fallback;
  }

  /**
   * Takes the part of the tree document id after the first colon as the path below the volume. For
   * example "VOL:Patterns/Shop" gives "U盘/Patterns/Shop", while an id with no colon or a volume
   * root gives "U盘/".
   */
  private String usbDisplayPath(Uri treeUri) {
    try {
      String documentId = DocumentsContract.getTreeDocumentId(treeUri);
      int separator = documentId.indexOf(':');
      if (separator >= 0) {
        String relative = documentId.substring(separator + 1)
          .replace('\\', '/')
          .replaceAll("^/+|/+$", "");
        if (relative.isEmpty()) return "U盘/";
        return "U盘/" + relative;
      }
    } catch (Exception ignored) {
    }
    return "U盘/";
  }

  /**
   * Walks the devices attached in USB host mode and returns true on the first interface of the
   * mass-storage class. Any failure, including a missing service, reads as not connected.
   */
  private boolean hasUsbMassStorage() {
    try {
      UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
      if (manager == null) return false;
      for (UsbDevice device : manager.getDeviceList().values()) {
        for (int index = 0; index < device.getInterfaceCount(); index += 1) {
          UsbInterface usbInterface = device.getInterface(index);
          if (usbInterface != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
            return true;
          }
        }
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  private void rejectKnownInternalStorage(Uri treeUri) {
    // The lower-cased tree id is tested for the prefixes this code treats as internal storage. Any
    // other id passes, so this is a check of known names rather than proof that the folder is on
    // USB.
    String documentId = String.valueOf(DocumentsContract.getTreeDocumentId(treeUri)).toLowerCase(Locale.ROOT);
    if (documentId.startsWith("primary:") || documentId.startsWith("home:")) {
      throw new IllegalArgumentException("请选择U盘目录，不要选择手机内部存储");
    }
  }

  private void writeUsbTreeFileCall(PluginCall call, Uri treeUri) {
    String relativePath = call.getString("relativePath", "");
    String fileName = safeFileName(call.getString("fileName", "花型文件"));
    // Defaults to "ask", so a name clash returns conflict:true and writes nothing unless the
    // caller chooses another action.
    String conflictAction = call.getString("conflictAction", "ask").toLowerCase(Locale.ROOT);
    try {
      JSObject result = writeUsbTreeFile(
        treeUri,
        relativePath,
        fileName,
        Base64.decode(call.getString("base64", ""), Base64.DEFAULT),
        conflictAction
      );
      call.resolve(result);
    } catch (Exception error) {
      call.reject("写入USB失败：" + error.getMessage(), error);
    }
  }

  /**
   * Walks relativePath below the tree root one segment at a time, creating missing folders. It
   * then applies conflictAction to the target name and writes the bytes. The result reports
   * conflict, skipped, created or overwritten along with the final name.
   */
  private JSObject writeUsbTreeFile(
    Uri treeUri,
    String relativePath,
    String fileName,
    byte[] bytes,
    String conflictAction
  ) throws Exception {
    ContentResolver resolver = getContext().getContentResolver();
    String currentDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
    for (String segment : String.valueOf(relativePath).replace('\\', '/').split("/")) {
      // Empty segments from leading, trailing or doubled slashes are ignored, so "/a//b/" walks a
      // then b.
      if (segment == null || segment.trim().isEmpty()) continue;
      String safeSegment = safeFileName(segment);
      // Lookup is case-insensitive, so an existing "Folder" is reused for the segment "folder"
      // rather than creating a near-duplicate.
      DocumentChild child = findDocumentChild(treeUri, currentDocumentId, safeSegment);
      if (child != null && !DocumentsContract.Document.MIME_TYPE_DIR.equals(child.mimeType)) {
        throw new IllegalStateException("目标路径中的“" + safeSegment + "”不是文件夹");
      }
      if (child == null) {
        Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, currentDocumentId);
        Uri createdFolder = DocumentsContract.createDocument(
          resolver,
          parentUri,
          DocumentsContract.Document.MIME_TYPE_DIR,
          safeSegment
        );
        if (createdFolder == null) throw new IllegalStateException("无法新建文件夹：" + safeSegment);
        // The id of the new folder is taken from the returned URI so the next segment is created
        // inside it.
        currentDocumentId = DocumentsContract.getDocumentId(createdFolder);
      } else currentDocumentId = child.documentId;
    }

    String targetFileName = safeFileName(fileName);
    DocumentChild existing = findDocumentChild(treeUri, currentDocumentId, targetFileName);
    JSObject result = new JSObject();
    if (existing != null) {
      if ("ask".equals(conflictAction)) {
        result.put("conflict", true);
        result.put("fileName", targetFileName);
        return result;
      }
      if ("skip".equals(conflictAction)) {
        result.put("skipped", true);
        result.put("fileName", targetFileName);
        return result;
      }
      if ("rename".equals(conflictAction)) {
        targetFileName = uniqueDocumentName(treeUri, currentDocumentId, targetFileName);
        existing = null;
      } else if (!"overwrite".equals(conflictAction)) {
        throw new IllegalArgumentException("未知的同名文件处理方式");
      }
    }

    Uri targetUri;
    if (existing != null) {
      // Overwrite cannot target a folder, so a clash with a folder of the same name is an error
      // even under "overwrite".
      if (DocumentsContract.Document.MIME_TYPE_DIR.equals(existing.mimeType)) {
        throw new IllegalStateException("同名项目是文件夹，不能覆盖");
      }
      targetUri = existing.uri;
      result.put("overwritten", true);
    } else {
      Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, currentDocumentId);
      targetUri = DocumentsContract.createDocument(
        resolver,
        parentUri,
        "application/octet-stream",
        targetFileName
      );
      if (targetUri == null) throw new IllegalStateException("无法创建文件：" + targetFileName);
      result.put("created", true);
    }
    // Runs for both the existing and the newly created document with truncating mode, so an
    // overwritten file ends exactly at the new length.
    writeDocumentBytes(targetUri, bytes);
    result.put("fileName", targetFileName);
    return result;
  }

  private void writeDocumentBytes(Uri targetUri, byte[] bytes) throws Exception {
    try (OutputStream output = getContext().getContentResolver().openOutputStream(targetUri, "wt")) {
      if (output == null) throw new IllegalStateException("无法打开USB目标文件");
      output.write(bytes);
      output.flush();
    }
  }

  /**
   * Returns the first child whose display name equals the given name ignoring case. A matching row
   * without an id counts as absent. A failed query also returns null, which writeUsbTreeFile
   * treats as "not found" and answers by creating.
   */
  private DocumentChild findDocumentChild(Uri treeUri, String parentDocumentId, String name) {
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocumentId);
    String[] projection = new String[] {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE
    };
    try (Cursor cursor = getContext().getContentResolver().query(childrenUri, projection, null, null, null)) {
      if (cursor == null) return null;
      int idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
      int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
      int mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
      while (cursor.moveToNext()) {
        String currentName = nameIndex >= 0 ? cursor.getString(nameIndex) : "";
        if (!name.equalsIgnoreCase(String.valueOf(currentName))) continue;
        String documentId = idIndex >= 0 ? cursor.getString(idIndex) : "";
        String mimeType = mimeIndex >= 0 ? cursor.getString(mimeIndex) : "";
        if (documentId == null || documentId.isEmpty()) return null;
        return new DocumentChild(documentId,
          DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId),
          mimeType == null ? "" : mimeType);
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Tries "base (2).ext" up to "base (9999).ext", one child query each. The final fallback inserts
   * the first 8 characters of a random UUID instead. Like uniqueZipEntryName, a name whose only
   * dot is at index 0 keeps it in base.
   */
  private String uniqueDocumentName(Uri treeUri, String parentDocumentId, String requestedName) {
    int extensionIndex = requestedName.lastIndexOf('.');
    String base = extensionIndex > 0 ? requestedName.substring(0, extensionIndex) : requestedName;
    String extension = extensionIndex > 0 ? requestedName.substring(extensionIndex) : "";
    for (int index = 2; index < 10000; index += 1) {
      String candidate = base + " (" + index + ")" + extension;
      if (findDocumentChild(treeUri, parentDocumentId, candidate) == null) return candidate;
    }
    return base + " (" + UUID.randomUUID().toString().substring(0, 8) + ")" + extension;
  }

  private void cleanupArchiveCache() {
    deleteRecursively(new File(getContext().getCacheDir(), "archive-import"));
  }

  /**
   * Children are deleted before their parent because a directory must be empty to delete. Failures
   * are ignored, so the cleanup is best effort.
   */
  private void deleteRecursively(File file) {
    if (file == null || !file.exists()) return;
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) deleteRecursively(child);
    }
    file.delete();
  }

  private void persistUriPermission(Uri uri, int sourceFlags) {
    // Only read and write bits may be persisted. Masking them from the intent's flags means a
    // grant without them takes nothing.
    int takeFlags = sourceFlags & (
      Intent.FLAG_GRANT_READ_URI_PERMISSION |
      Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    );
    if (takeFlags == 0) return;
    try {
      getContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
    } catch (Exception ignored) {
      // Direct shared URIs are still usable for the current operation.
    }
  }

  /**
   * Replaces each of \ / : * ? " < > | with an underscore and trims. For example "a/b:c.cmd"
   * becomes "a_b_c.cmd". A name that is blank after trimming becomes the default pattern-file
   * name.
   */
  private String safeFileName(String value) {
    String clean = value.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    return clean.isEmpty() ? "花型文件" : clean;
  }

  /**
   * Prefers the provider's OpenableColumns name, then the URI's last path segment, then the
   * default name. The cursor is closed in finally because this method does not use
   * try-with-resources.
   */
  private String displayName(Uri uri) {
    Cursor cursor = null;
    try {
      cursor = getContext().getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0) {
          String value = cursor.getString(index);
          if (value != null && !value.trim().isEmpty()) return value;
        }
      }
    } catch (Exception ignored) {
      // Fallback below.
    } finally {
      if (cursor != null) cursor.close();
    }
    String fallback = uri.getLastPathSegment();
    return fallback == null || fallback.trim().isEmpty() ? "花型文件" : fallback;
  }

  /**
   * Owns one import's cache folder and indexes its extracted entries by id for readArchiveEntry.
   * Deleting the folder invalidates every entry in it.
   */
  private static final class ArchiveSession {
    final File directory;
    final Map<String, ArchiveExtractor.ExtractedEntry> entries = new HashMap<>();

    ArchiveSession(File directory, List<ArchiveExtractor.ExtractedEntry> entries) {
      this.directory = directory;
      for (ArchiveExtractor.ExtractedEntry entry : entries) {
        this.entries.put(entry.id, entry);
      }
    }
  }

  /**
   * State for one picked USB tree. The entries map starts with the root under the fixed id "root"
   * and grows with each listing and search until releaseUsb drops the whole session.
   */
  private static final class UsbSession {
    final Uri treeUri;
    final String rootDocumentId;
    final String rootFolderName;
    final String rootFolderPath;
    final String rootEntryId = "root";
    final Map<String, UsbEntry> entries = new HashMap<>();

    UsbSession(Uri treeUri, String rootDocumentId, String rootFolderName, String rootFolderPath) {
      this.treeUri = treeUri;
      this.rootDocumentId = rootDocumentId;
      this.rootFolderName = rootFolderName;
      this.rootFolderPath = rootFolderPath;
      Uri rootDocumentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId);
      // The root is seeded with a null parent and an empty relative path, so the first
      // scanUsbFolder("root") works before anything else has been listed.
      entries.put(rootEntryId, new UsbEntry(
        rootEntryId,
        rootDocumentUri,
        rootFolderName,
        "",
        0L,
        true,
        rootDocumentId,
        null,
        DocumentsContract.Document.MIME_TYPE_DIR,
        false,
        false
      ));
    }
  }

  private static final class UsbExportSession {
    final Uri treeUri;

    UsbExportSession(Uri treeUri) {
      this.treeUri = treeUri;
    }
  }

  /**
   * One row found by findDocumentChild. mimeType is never null, with "" standing in for a missing
   * type, so callers can compare it directly.
   */
  private static final class DocumentChild {
    final String documentId;
    final Uri uri;
    final String mimeType;

    DocumentChild(String documentId, Uri uri, String mimeType) {
      this.documentId = documentId;
      this.uri = uri;
      this.mimeType = mimeType;
    }
  }

  /**
   * One file or folder in a USB session. parentId is null for the root and "" for search hits.
   * patternCandidate and archive come from the extension check or a header sniff and are always
   * false for folders.
   */
  private static final class UsbEntry {
    final String id;
    final Uri uri;
    final String fileName;
    final String relativePath;
    final long size;
    final boolean directory;
    final String documentId;
    final String parentId;
    final String mimeType;
    final boolean patternCandidate;
    final boolean archive;

    UsbEntry(String id, Uri uri, String fileName, String relativePath, long size,
             boolean directory, String documentId, String parentId, String mimeType,
             boolean patternCandidate, boolean archive) {
      this.id = id;
      this.uri = uri;
      this.fileName = fileName;
      this.relativePath = relativePath;
      this.size = size;
      this.directory = directory;
      this.documentId = documentId;
      this.parentId = parentId;
      this.mimeType = mimeType;
      this.patternCandidate = patternCandidate;
      this.archive = archive;
    }
  }

  /**
   * Result of listing one folder. The counts cover only rows with a document id, and folderPath is
   * the display path built from the session's root path.
   */
  private static final class UsbScanResult {
    final List<UsbEntry> entries = new ArrayList<>();
    final String folderId;
    final String parentFolderId;
    final String folderName;
    final String folderPath;
    int folderCount = 0;
    int fileCount = 0;
    int skippedCount = 0;

    UsbScanResult(String folderId, String parentFolderId, String folderName, String folderPath) {
      this.folderId = folderId;
      this.parentFolderId = parentFolderId;
      this.folderName = folderName;
      this.folderPath = folderPath;
    }
  }

  /**
   * State shared across the recursive search calls. The visited set guards against loops, the node
   * count enforces MAX_USB_SEARCH_NODES, and once truncated is set every level stops.
   */
  private static final class UsbSearchResult {
    final List<UsbEntry> entries = new ArrayList<>();
    final HashSet<String> visitedDocumentIds = new HashSet<>();
    int scannedNodes = 0;
    boolean truncated = false;
  }
}
