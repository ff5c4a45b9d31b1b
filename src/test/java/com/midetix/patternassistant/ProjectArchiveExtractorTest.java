/*
 * Exercises ProjectArchiveExtractor, which unpacks a whole archive into a destination folder while
 * keeping its folder tree. The tests check detect(), the counts in Result, the numbering of
 * repeated names and the refusal messages. Archives are written by name under the temporary root,
 * file contents are read back with read(), and refusals must throw an IOException with exact text.
 */
package com.midetix.patternassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectArchiveExtractorTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void detectReadsTheContentNotTheName() throws Exception {
    // Detection goes by content: a ZIP named .rar is a ZIP, a 7z named .zip is SEVEN_Z, and the
    // four bytes "Rar!" alone in a .7z file give NONE.
    assertEquals(ProjectArchiveExtractor.Type.ZIP, ProjectArchiveExtractor.detect(zip("x.rar", "a.txt")));
    assertEquals(ProjectArchiveExtractor.Type.SEVEN_Z,
        ProjectArchiveExtractor.detect(PluginTestBase.sevenZOf(new File(folder.getRoot(), "x.zip"), "a.txt")));
    assertEquals(ProjectArchiveExtractor.Type.RAR, ProjectArchiveExtractor.detect(PluginTestBase.sample("rar5-solid.rar", folder.getRoot())));
    assertEquals(ProjectArchiveExtractor.Type.NONE,
        ProjectArchiveExtractor.detect(PluginTestBase.write(new File(folder.getRoot(), "x.7z"), "Rar!".getBytes(StandardCharsets.UTF_8))));
  }

  @Test
  public void extractKeepsTheFolderTreeWithEmptyFoldersAndCountsIt() throws Exception {
    File destination = folder.newFolder();
    ProjectArchiveExtractor.Result result = extract(PluginTestBase.sample("rar4-folders.rar", folder.getRoot()), destination);
    // The empty folder is still created and counted. totalBytes is 14, which is "foobar" (6) plus
    // "hogehoge" (8).
    assertEquals(3, result.directoryCount);
    assertEquals(2, result.fileCount);
    assertEquals(14, result.totalBytes);
    assertEquals("foobar", read(new File(destination, "example/foo/bar.txt")));
    assertEquals("hogehoge", read(new File(destination, "example/hoge.txt")));
    assertTrue(new File(destination, "example/empty").isDirectory());
  }

  @Test
  public void repeatedNamesAreNumberedAndRepeatedFoldersReused() throws Exception {
    File destination = folder.newFolder();
    // zipOf stores each entry's name as its content, so every read below shows which entry landed
    // where.
    PluginTestBase.write(new File(destination, "a.txt"), new byte[] {1});
    ProjectArchiveExtractor.Result result = extract(zip("set.zip", "a.txt", "dir/", "Dir/", "dir/b.txt", "dir/B.txt"), destination);
    // The entries "dir/" and "Dir/" collapse into one directory. The existing a.txt pushes the
    // archive's copy to "a (2).txt", and "B.txt" clashes with "b.txt" regardless of case.
    assertEquals(1, result.directoryCount);
    assertEquals("a.txt", read(new File(destination, "a (2).txt")));
    assertEquals("dir/b.txt", read(new File(destination, "dir/b.txt")));
    assertEquals("dir/B.txt", read(new File(destination, "dir/B (2).txt")));
  }

  @Test
  public void unsafeLockedAndEmptyArchivesAreRefused() throws Exception {
    // The file does not exist, so assertRefused passes Type.ZIP instead of calling detect().
    assertRefused("压缩包不存在", new File(folder.getRoot(), "missing.zip"));
    assertRefused("文件内容不是 ZIP、RAR 或 7Z 压缩包", PluginTestBase.write(new File(folder.getRoot(), "plain.zip"), new byte[] {1, 2, 3}));
    // A leading slash and a drive letter both count as absolute paths.
    assertRefused("压缩包包含不安全的绝对路径", zip("abs.zip", "/etc/a.txt"));
    assertRefused("压缩包包含不安全的绝对路径", zip("drive.zip", "C:\\a.txt"));
    assertRefused("压缩包包含不安全的上级路径", zip("up.zip", "a/../../b.txt"));
    assertRefused("压缩包目录超过 10 层，暂不支持导入", zip("deep.zip", "1/2/3/4/5/6/7/8/9/10/11/a.txt"));
    // A file named "a" and a folder "a/" in the same archive are refused.
    assertRefused("压缩包存在同名文件和文件夹", zip("clash.zip", "a", "a/b.txt"));
    assertRefused("暂不支持有密码的压缩包", PluginTestBase.encryptedZip(new File(folder.getRoot(), "locked.zip")));
    assertRefused("暂不支持有密码的压缩包", PluginTestBase.sample("rar5-password.rar", folder.getRoot()));
    assertRefused("暂不支持有密码的压缩包", PluginTestBase.sample("rar4-encrypted.rar", folder.getRoot()));
    // A ZIP of folders alone is refused here, whereas ArchiveExtractor returns zero entries for
    // one.
    assertRefused("压缩包内没有文件", zip("folders.zip", "only/", "only/empty/"));
  }

  private File zip(String name, String... entries) throws Exception {
    return PluginTestBase.write(new File(folder.getRoot(), name), PluginTestBase.zipOf(entries));
  }

  private static ProjectArchiveExtractor.Result extract(File archive, File destination) throws Exception {
    return ProjectArchiveExtractor.extract(archive, destination, ProjectArchiveExtractor.detect(archive));
  }

  private void assertRefused(String message, File archive) {
    // detect() only runs on an existing file; for a missing one the type is fixed so extract()
    // itself reports it.
    Exception error = assertThrows(IOException.class, () -> ProjectArchiveExtractor.extract(archive, folder.newFolder(),
        archive.isFile() ? ProjectArchiveExtractor.detect(archive) : ProjectArchiveExtractor.Type.ZIP));
    assertEquals(message, error.getMessage());
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
