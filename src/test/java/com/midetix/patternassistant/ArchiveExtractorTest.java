/*
 * Checks ArchiveExtractor against archives that are built on the fly or copied from the RAR
 * samples. Each case detects the archive type, extracts into a fresh temporary folder, and then
 * inspects either the returned entries or the exact IOException message. The helpers chain: zip()
 * writes a file, extract() runs detect() and then extract(), and assertRefused() expects the
 * refusal text word for word.
 */
package com.midetix.patternassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveExtractorTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void rar5DecoderUnpacksTheE8FilterAndAWrappingWindow() throws Exception {
    // Each RAR5 sample must unpack to exactly one entry of the given byte size whose SHA-256
    // matches, so any wrong byte after the E8 filter or the wrapped window shows up as a different
    // digest.
    assertEquals("65b41504002936b8c0fc5c389ff5d9a191e8d1d7f584458fe0198e442a1397fd", sha256OfOnlyEntry("rar5-e8.rar", 196608));
    assertEquals("ae9df0480568cad2c176c7a0cb228a0676ce927a3fbc7df80ae324edc7bf24b0", sha256OfOnlyEntry("rar5-window-wrap.rar", 307200));
  }

  @Test
  public void passwordProtectedArchivesAreRefused() throws Exception {
    // An AES ZIP, a RAR5 with a password and an encrypted RAR4 must all be refused with the same
    // message.
    assertRefused("暂不支持有密码的压缩包", PluginTestBase.encryptedZip(new File(folder.getRoot(), "locked.zip")));
    assertRefused("暂不支持有密码的压缩包", PluginTestBase.sample("rar5-password.rar", folder.getRoot()));
    assertRefused("暂不支持有密码的压缩包", PluginTestBase.sample("rar4-encrypted.rar", folder.getRoot()));
  }

  @Test
  public void unsafeTooDeepAndTooManyEntriesAreRefused() throws Exception {
    assertRefused("压缩包包含不安全的文件路径", zip("a/../../b.png"));
    // Ten folder levels still pass. relativePath holds only the folder part, so "1/.../10/a.png"
    // yields "1/2/3/4/5/6/7/8/9/10".
    assertEquals("1/2/3/4/5/6/7/8/9/10", extract(zip("1/2/3/4/5/6/7/8/9/10/a.png")).entries.get(0).relativePath);
    assertRefused("压缩包目录超过 10 层，暂不支持导入", zip("1/2/3/4/5/6/7/8/9/10/11/a.png"));
    List<String> names = new ArrayList<>();
    // The index runs from 0 to 1000 inclusive, which gives 1001 entries, one more than the limit.
    for (int index = 0; index <= 1000; index += 1) names.add(index + ".png");
    assertRefused("压缩包内文件超过 1000 个，暂不支持导入", zip(names.toArray(new String[0])));
  }

  @Test
  public void duplicateNamesInOneFolderAreNumberedAndFoldersAreSkipped() throws Exception {
    // Numbering is per folder and ignores case. "x/rose.png" sits in another folder and keeps its
    // name, "ROSE.png" clashes with "rose.png" and becomes "(2)", the second "rose.png" becomes
    // "(3)", and "./rose" ends with an empty relativePath.
    File sevenZ = PluginTestBase.sevenZOf(folder.newFile("set.7z"), "rose.png", "x/rose.png", "ROSE.png", "rose.png", "./rose");
    List<ArchiveExtractor.ExtractedEntry> entries = extract(sevenZ).entries;
    assertEquals("rose.png", entries.get(0).fileName);
    assertEquals("rose.png", entries.get(1).fileName);
    assertEquals("ROSE (2).png", entries.get(2).fileName);
    assertEquals("rose (3).png", entries.get(3).fileName);
    assertEquals("rose", entries.get(4).fileName);
    assertEquals("", entries.get(4).relativePath);
    // A ZIP of folder entries alone yields zero entries rather than an IOException.
    assertEquals(0, extract(zip("only/", "folders/")).entries.size());
  }

  private File zip(String... names) throws Exception {
    // The file name comes from the count and the hash of the first name, so names must not be
    // empty. Two calls in one test with the same count and first name would write to the same
    // file.
    return PluginTestBase.write(new File(folder.getRoot(), names.length + "-" + names[0].hashCode() + ".zip"), PluginTestBase.zipOf(names));
  }

  private ArchiveExtractor.Result extract(File archive) throws Exception {
    // Every extraction gets its own new folder, so earlier outputs never collide with later ones.
    return ArchiveExtractor.extract(archive, folder.newFolder(), ArchiveExtractor.detect(archive));
  }

  private void assertRefused(String message, File archive) {
    Exception error = assertThrows(IOException.class, () -> extract(archive));
    assertEquals(message, error.getMessage());
  }

  private String sha256OfOnlyEntry(String sample, long size) throws Exception {
    List<ArchiveExtractor.ExtractedEntry> entries = extract(PluginTestBase.sample(sample, folder.getRoot())).entries;
    assertEquals(1, entries.size());
    assertEquals(size, entries.get(0).size);
    StringBuilder hex = new StringBuilder();
    // The "%02x" format gives lowercase hex, which matches the form of the expected digests.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(entries.get(0).file.toPath()))) {
      hex.append(String.format("%02x", value));
    }
    return hex.toString();
  }
}
