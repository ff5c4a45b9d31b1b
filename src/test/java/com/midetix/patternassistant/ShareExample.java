package com.midetix.patternassistant;

import com.getcapacitor.JSObject;

import java.io.File;

import org.junit.Test;

/**
 * The start: opens MainActivity with the files named in -Dshare (comma-separated paths) shared to
 * it, calls consumeIncoming through the bridge as the web page does, and prints the answer. Run by
 * name only (see README); it is not one of the tests.
 */
public class ShareExample extends PluginTestBase {
  @Test
  public void run() throws Exception {
    String paths = System.getProperty("share", "");
    File[] files = paths.isEmpty() ? new File[0] : new File[paths.split(",").length];
    for (int index = 0; index < files.length; index += 1) {
      files[index] = new File(paths.split(",")[index].trim()).getAbsoluteFile();
    }
    startApp(SharedFilesTest.share(files));
    Reply reply = call("consumeIncoming", new JSObject());
    System.out.println(reply.error != null ? "rejected: " + reply.error : reply.data().toString(2));
  }
}
