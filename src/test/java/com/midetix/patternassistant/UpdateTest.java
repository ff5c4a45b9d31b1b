/*
 * Runs the update calls against a local HTTPS server. serve() builds a TLS context from the
 * bundled PKCS12 key store, installs it as the HttpsURLConnection default, registers four fixed
 * responses and then starts the app. stop() stops the server and puts back the saved default
 * factory so later tests in the JVM are unaffected. The tests cover fetching the manifest, opening
 * URLs, downloading an APK with progress events and a checksum, and the refusals.
 */
package com.midetix.patternassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The update server is the test's own: HTTPS on 127.0.0.1 with a certificate that it trusts. */
public class UpdateTest extends PluginTestBase {
  /**
   * The manifest body must come back unchanged as "content".
   */
  private static final String MANIFEST = "{\"versionName\":\"2.0\"}";
  private HttpsServer server;
  private SSLSocketFactory systemSocketFactory;
  /**
   * The APK is a ZIP holding AndroidManifest.xml and classes.dex. "/not-an-apk.apk" holds only
   * readme.txt and must be refused.
   */
  private byte[] apk;

  @Before
  public void serve() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = getClass().getResourceAsStream("/https/localhost.p12")) {
      keys.load(input, "changeit".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "changeit".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same key store serves as the trust store, so the server's certificate is trusted.
    trust.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    // The current default is saved before it is replaced, so stop() can restore it.
    systemSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

    apk = zipOf("AndroidManifest.xml", "classes.dex");
    // Port 0 lets the system choose a free port, which url() reads back from the server address.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    serve("/manifest.json", 200, MANIFEST.getBytes(StandardCharsets.UTF_8));
    serve("/broken.json", 500, new byte[0]);
    serve("/app.apk", 200, apk);
    serve("/not-an-apk.apk", 200, zipOf("readme.txt"));
    server.start();
    startApp();
  }

  @After
  public void stop() {
    server.stop(0);
    HttpsURLConnection.setDefaultSSLSocketFactory(systemSocketFactory);
  }

  @Test
  public void updateManifestIsFetchedOverHttpsAndTheUpdatePageOpened() throws Exception {
    assertEquals(MANIFEST, call("fetchUpdateManifest", url("/manifest.json")).data().getString("content"));
    // The server's status code, 500, appears in the rejection message.
    call("fetchUpdateManifest", url("/broken.json")).assertRejected("检查更新失败：更新服务器返回 500");
    // Plain http is refused for the manifest, and below a non-https scheme is refused for
    // openExternalUrl.
    call("fetchUpdateManifest", new JSObject().put("url", "http://127.0.0.1/manifest.json")).assertRejected("更新地址必须使用 HTTPS");

    call("openExternalUrl", new JSObject().put("url", "https://127.0.0.1/download")).data();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://127.0.0.1/download"), view.getData());
    call("openExternalUrl", new JSObject().put("url", "ftp://127.0.0.1/x")).assertRejected("更新地址必须使用 HTTPS");
  }

  @Test
  public void checkedApkIsDownloadedAndHandedToTheInstaller() throws Exception {
    Reply progress = start("addListener", new JSObject().put("eventName", "updateDownloadProgress"));
    // The checksum is lowercased here, and "2.0 beta" must become "2.0_beta" in the saved file
    // name.
    JSObject download = url("/app.apk").put("sha256", sha256(apk).toLowerCase()).put("versionName", "2.0 beta");
    JSObject done = call("downloadAndInstallApk", download).data();
    assertEquals("lumen-pattern-2.0_beta.apk", done.getString("fileName"));
    // Reply collects every event sent to the listener, and the last one must report all bytes and
    // 100 percent.
    JSObject last = progress.resolved.get(progress.resolved.size() - 1);
    assertEquals(apk.length, last.getLong("downloadedBytes"));
    assertEquals(100, last.getInt("percent"));

    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("com.midetix.patternassistant.fileprovider", install.getData().getAuthority());
    // The installer must be granted read access to the FileProvider URI, or it could not open the
    // APK.
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(apk, input.readAllBytes());
    }
  }

  @Test
  public void badDownloadsAreRefusedAndLeaveNoPartialFile() throws Exception {
    // A digest of one zero byte is well formed but cannot match. It is passed in uppercase and
    // fails on the checksum, not on the format.
    JSObject wrongSum = url("/app.apk").put("sha256", sha256(new byte[1]));
    call("downloadAndInstallApk", wrongSum).assertRejected("下载更新失败：安装包校验失败，文件可能未上传完整，请稍后重试");
    call("downloadAndInstallApk", url("/not-an-apk.apk")).assertRejected("下载更新失败：下载内容不是有效的 APK 安装包");
    // "abc" is too short to be a SHA-256 digest and is refused for its format.
    call("downloadAndInstallApk", url("/app.apk").put("sha256", "abc")).assertRejected("APK校验值格式不正确");
    call("downloadAndInstallApk", new JSObject().put("url", "http://127.0.0.1/app.apk")).assertRejected("APK下载地址必须使用 HTTPS");
    // After every failed download, no file ending in ".part" may remain in the updates cache
    // folder.
    for (File file : new File(activity.getCacheDir(), "updates").listFiles()) {
      assertTrue(file.getName(), !file.getName().endsWith(".part"));
    }
  }

  private void serve(String path, int status, byte[] body) {
    server.createContext(path, exchange -> {
      // A length of -1 tells HttpServer that the response has no body, which the empty 500 reply
      // needs.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
  }

  private JSObject url(String path) {
    return new JSObject().put("url", "https://127.0.0.1:" + server.getAddress().getPort() + path);
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // The "%02X" format gives uppercase hex, which the tests either lowercase or pass as is.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02X", value));
    return hex.toString();
  }
}
