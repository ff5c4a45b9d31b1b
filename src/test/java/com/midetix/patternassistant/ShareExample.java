package com.midetix.patternassistant;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start: opens MainActivity with the files named in -Dshare (comma-separated paths) shared to
 * it, calls consumeIncoming through the bridge as the web page does, and prints the answer. Run by
 * name only (see README); it is not one of the tests.
 */
public class ShareExample extends PluginTestBase {
  @Test
  public void run() throws Exception {
    List<File> files = new ArrayList<>();
    // Blank pieces are skipped, so an unset -Dshare or a trailing comma adds nothing. Paths are
    // made absolute against the working folder.
    for (String path : System.getProperty("share", "").split(",")) {
      if (!path.trim().isEmpty()) files.add(new File(path.trim()).getAbsoluteFile());
    }
    startApp(SharedFilesTest.share(files.toArray(new File[0])));
    Reply reply = call("consumeIncoming", new JSObject());
    System.out.println(reply.error != null ? "rejected: " + reply.error : reply.data().toString(2));
  }
}
