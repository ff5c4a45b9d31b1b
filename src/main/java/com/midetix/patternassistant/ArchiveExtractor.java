/*
 * Unpacks a ZIP, RAR or 7z file into a cache directory and returns one record per extracted file.
 * It limits archive size, entry count, per-entry size, total unpacked bytes and directory depth.
 * Callers run detect to pick the format from the leading bytes, then pass that type to extract,
 * which creates the directory and hands off to a format-specific loop. Each loop cleans the stored
 * path with archivePath, reserves a display name that is unique within its directory ignoring
 * case, and writes to a fresh UUID-named file. ZIP and 7z data is copied through copyLimited,
 * while RAR data is pushed through LimitedOutputStream, and both advance the running total kept in
 * the shared Result.
 */
package com.midetix.patternassistant;

import com.github.junrar.Archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;

final class ArchiveExtractor {
  /**
   * Not private, unlike the other limits; extract rejects any input file larger than this (500
   * MiB) before opening it.
   */
  static final long MAX_ARCHIVE_BYTES = 500L * 1024L * 1024L;
  /**
   * The per-entry cap is checked against both declared and written sizes, the 1 GiB total covers
   * all entries of one extract call, and at most 1,000 files are accepted.
   */
  private static final long MAX_ENTRY_BYTES = 100L * 1024L * 1024L;
  private static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;
  private static final int MAX_ENTRIES = 1_000;
  private static final int BUFFER_SIZE = 64 * 1024;

  /**
   * detect returns NONE for unrecognized or too-short headers, and extract rejects it.
   */
  enum Type {
    ZIP,
    RAR,
    SEVEN_Z,
    NONE
  }

  /**
   * fileName is the display name made unique within its directory, relativePath is the cleaned
   * folder part ('' at top level), file is the UUID-named cache file, and size is the number of
   * bytes written.
   */
  static final class ExtractedEntry {
    final String id;
    final String fileName;
    final String relativePath;
    final File file;
    final long size;

    ExtractedEntry(String id, String fileName, String relativePath, File file, long size) {
      this.id = id;
      this.fileName = fileName;
      this.relativePath = relativePath;
      this.file = file;
      this.size = size;
    }
  }

  /**
   * Shared across all entries of one extract call; copyLimited and LimitedOutputStream read and
   * advance totalBytes to enforce the 1 GiB total.
   */
  static final class Result {
    final List<ExtractedEntry> entries = new ArrayList<>();
    int skippedCount;
    long totalBytes;
  }

  /**
   * Performs a single read of up to 8 bytes; a short read, or an empty file where count is -1,
   * fails every length check and yields NONE.
   */
  static Type detect(File input) throws IOException {
    byte[] header = new byte[8];
    int count;
    try (InputStream stream = new BufferedInputStream(new FileInputStream(input))) {
      count = stream.read(header);
    }
    // Matches 'PK' followed by one of three two-byte markers.
    if (count >= 4
        && header[0] == 'P'
        && header[1] == 'K'
        && ((header[2] == 3 && header[3] == 4)
            || (header[2] == 5 && header[3] == 6)
            || (header[2] == 7 && header[3] == 8))) {
      return Type.ZIP;
    }
    if (count >= 7
        && header[0] == 'R'
        && header[1] == 'a'
        && header[2] == 'r'
        && header[3] == '!'
        && header[4] == 0x1A
        && header[5] == 0x07) {
      return Type.RAR;
    }
    if (count >= 6
        && header[0] == '7'
        && header[1] == 'z'
        && (header[2] & 0xFF) == 0xBC
        && (header[3] & 0xFF) == 0xAF
        && header[4] == 0x27
        && header[5] == 0x1C) {
      return Type.SEVEN_Z;
    }
    return Type.NONE;
  }

  static Result extract(File input, File outputDirectory, Type type) throws Exception {
    // Checked on the file length before any parsing, so an oversized archive fails before it is
    // opened.
    if (input.length() > MAX_ARCHIVE_BYTES) throw new IOException("压缩包超过 500 MB，暂不支持导入");
    // An existing directory is reused as it is.
    if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
      throw new IOException("无法创建解压缓存目录");
    }

    Result result = new Result();
    switch (type) {
      case ZIP:
        extractZip(input, outputDirectory, result);
        break;
      case RAR:
        extractRar(input, outputDirectory, result);
        break;
      case SEVEN_Z:
        extractSevenZ(input, outputDirectory, result);
        break;
      default:
        throw new IOException("文件内容不是 ZIP、RAR 或 7Z 压缩包");
    }
    return result;
  }

  private static void extractZip(File input, File outputDirectory, Result result) throws Exception {
    try (ZipFile zipFile = new ZipFile(input)) {
      // Rejected here for the whole archive; individual headers are still checked for encryption
      // inside the loop.
      if (zipFile.isSplitArchive()) throw new IOException("暂不支持分卷压缩包");
      if (zipFile.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");

      // Keys are lowercased relative directories, and values are the lowercased names already
      // handed out in that directory.
      Map<String, Set<String>> usedNamesByDirectory = new HashMap<>();
      for (FileHeader header : zipFile.getFileHeaders()) {
        // Directory entries are skipped; folders are recorded only through the relativePath of the
        // files inside them.
        if (header.isDirectory()) continue;
        if (header.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");
        ArchivePath path = archivePath(header.getFileName());
        // The entry stream is closed whether addEntry succeeds or throws.
        try (InputStream stream = zipFile.getInputStream(header)) {
          addEntry(
              stream,
              path,
              header.getUncompressedSize(),
              outputDirectory,
              usedNamesByDirectory,
              result);
        }
      }
    }
  }

  private static void extractRar(File input, File outputDirectory, Result result) throws Exception {
    Map<String, Set<String>> usedNamesByDirectory = new HashMap<>();
    try (Archive archive = new Archive(input)) {
      if (archive.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");
      com.github.junrar.rarfile.FileHeader header;
      // junrar hands out headers one at a time, and extractFile pushes the data into a supplied
      // OutputStream, so the limits are enforced by LimitedOutputStream instead of copyLimited.
      while ((header = archive.nextFileHeader()) != null) {
        if (header.isDirectory()) continue;
        if (header.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");
        // Entries that continue from or into another volume are rejected.
        if (header.isSplitBefore() || header.isSplitAfter()) {
          throw new IOException("暂不支持分卷压缩包");
        }
        ArchivePath path = archivePath(header.getFileName());
        // The count check comes before the name reservation, so an entry rejected here never uses
        // up a name.
        if (result.entries.size() >= MAX_ENTRIES) throw new IOException("压缩包内文件超过 1000 个，暂不支持导入");
        String fileName = uniqueEntryName(path, usedNamesByDirectory);
        File output = nextFile(outputDirectory, cacheFileName(fileName));
        // LimitedOutputStream sets totalBytes to this value plus the bytes this entry has written
        // so far.
        long startTotal = result.totalBytes;
        try (OutputStream target = new FileOutputStream(output, false)) {
          archive.extractFile(header, new LimitedOutputStream(target, result, startTotal));
        } catch (Exception exception) {
          // Only the partial file of the failing entry is deleted; files from earlier entries stay
          // on disk, and the exception propagates.
          output.delete();
          throw exception;
        }
        long size = output.length();
        checkEntrySize(size);
        result.entries.add(
            new ExtractedEntry(
                UUID.randomUUID().toString(), fileName, path.relativePath, output, size));
      }
    }
  }

  private static void extractSevenZ(File input, File outputDirectory, Result result)
      throws Exception {
    Map<String, Set<String>> usedNamesByDirectory = new HashMap<>();
    try (SevenZFile archive =
        SevenZFile.builder().setFile(input).setMaxMemoryLimitKiB(256 * 1024).get()) {
      for (SevenZArchiveEntry entry : archive.getEntries()) {
        if (entry.isDirectory()) continue;
        // Entries whose coder list includes AES are refused before any data is read.
        if (isEncrypted(entry)) throw new IOException("暂不支持有密码的压缩包");
        ArchivePath path = archivePath(entry.getName());
        try (InputStream stream = archive.getInputStream(entry)) {
          addEntry(stream, path, entry.getSize(), outputDirectory, usedNamesByDirectory, result);
        }
      }
    } catch (IOException exception) {
      // Password errors raised by the library while opening or reading are recognized by keyword
      // in the lowercased message and rethrown with the user-facing text. String.valueOf turns a
      // null message into "null", which matches no keyword. Any other IOException passes through
      // unchanged.
      String message = String.valueOf(exception.getMessage()).toLowerCase(Locale.ROOT);
      if (message.contains("password")
          || message.contains("encrypted")
          || message.contains("aes")) {
        throw new IOException("暂不支持有密码的压缩包", exception);
      }
      throw exception;
    }
  }

  /**
   * Returns true if any configured coder is AES256SHA256; an entry with no coder list counts as
   * unencrypted.
   */
  private static boolean isEncrypted(SevenZArchiveEntry entry) {
    Iterable<? extends SevenZMethodConfiguration> methods = entry.getContentMethods();
    if (methods == null) return false;
    for (SevenZMethodConfiguration configuration : methods) {
      if (configuration.getMethod() == SevenZMethod.AES256SHA256) return true;
    }
    return false;
  }

  private static void addEntry(
      InputStream input,
      ArchivePath path,
      long declaredSize,
      File outputDirectory,
      Map<String, Set<String>> usedNamesByDirectory,
      Result result)
      throws Exception {
    // The declared size is checked before anything is written; copyLimited then re-checks the
    // bytes actually read.
    checkEntrySize(declaredSize);
    if (result.entries.size() >= MAX_ENTRIES) {
      throw new IOException("压缩包内文件超过 1000 个，暂不支持导入");
    }
    // The name is reserved before the write, so if the write later fails, the name stays marked as
    // used for the rest of this call.
    String fileName = uniqueEntryName(path, usedNamesByDirectory);
    File output = nextFile(outputDirectory, cacheFileName(fileName));
    long size;
    try (OutputStream stream = new FileOutputStream(output, false)) {
      size = copyLimited(input, stream, result);
    } catch (Exception exception) {
      output.delete();
      throw exception;
    }
    result.entries.add(
        new ExtractedEntry(
            UUID.randomUUID().toString(), fileName, path.relativePath, output, size));
  }

  private static void checkEntrySize(long size) throws IOException {
    if (size > MAX_ENTRY_BYTES) throw new IOException("压缩包内单个花型超过 100 MB");
  }

  /**
   * Rejects the file if its canonical path does not start with the directory's canonical path plus
   * a separator. The separator keeps a sibling such as 'cache2' from matching 'cache'.
   */
  private static File nextFile(File directory, String fileName) throws IOException {
    File output = new File(directory, fileName);
    String root = directory.getCanonicalPath() + File.separator;
    if (!output.getCanonicalPath().startsWith(root)) {
      throw new IOException("压缩包包含不安全的文件路径");
    }
    return output;
  }

  private static long copyLimited(InputStream input, OutputStream output, Result result)
      throws IOException {
    // Each chunk is checked against both limits before it is written, so nothing past a limit
    // reaches the file, and totalBytes grows only after a successful write. Example: with
    // totalBytes at 1 GiB minus 10 bytes, a 64 KiB chunk throws and none of it is written.
    byte[] buffer = new byte[BUFFER_SIZE];
    long entryBytes = 0;
    int count;
    while ((count = input.read(buffer)) != -1) {
      entryBytes += count;
      if (entryBytes > MAX_ENTRY_BYTES) throw new IOException("压缩包内单个花型超过 100 MB");
      if (result.totalBytes + count > MAX_TOTAL_BYTES) throw new IOException("压缩包解压后花型总量超过 1 GB");
      output.write(buffer, 0, count);
      result.totalBytes += count;
    }
    return entryBytes;
  }

  /**
   * Applies the same limits as copyLimited to data pushed in by the caller. It tracks only its own
   * entry's bytes and takes the earlier total from startTotal, which is fixed when it is
   * constructed.
   */
  private static final class LimitedOutputStream extends OutputStream {
    private final OutputStream target;
    private final Result result;
    private final long startTotal;
    private long entryBytes;

    LimitedOutputStream(OutputStream target, Result result, long startTotal) {
      this.target = target;
      this.result = result;
      this.startTotal = startTotal;
    }

    @Override
    public void write(int value) throws IOException {
      // Routes single bytes through the array overload so they are counted too.
      write(new byte[] {(byte) value}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
      // entryBytes advances before the checks, so a rejected write is still counted; the exception
      // ends the entry.
      entryBytes += length;
      if (entryBytes > MAX_ENTRY_BYTES) throw new IOException("压缩包内单个花型超过 100 MB");
      if (startTotal + entryBytes > MAX_TOTAL_BYTES) {
        throw new IOException("压缩包解压后花型总量超过 1 GB");
      }
      target.write(buffer, offset, length);
      // Set absolutely rather than incremented, so totalBytes always equals the earlier total plus
      // everything this entry has written.
      result.totalBytes = startTotal + entryBytes;
    }

    @Override
    public void close() throws IOException {
      target.close();
    }
  }

  /**
   * A cleaned entry path, split into its last segment and its joined directory segments.
   */
  private static final class ArchivePath {
    final String fileName;
    final String relativePath;

    ArchivePath(String fileName, String relativePath) {
      this.fileName = fileName;
      this.relativePath = relativePath;
    }
  }

  /**
   * Backslashes become slashes, empty and '.' segments are dropped, and any '..' aborts. The
   * characters \ / : * ? " < > | become underscores before trimming, and segments that trim to
   * nothing are dropped. Example: 'a\./b//c?.png' gives fileName 'c_.png' and relativePath 'a/b'.
   */
  private static ArchivePath archivePath(String rawPath) throws IOException {
    String[] input = String.valueOf(rawPath).replace('\\', '/').split("/");
    List<String> parts = new ArrayList<>();
    for (String part : input) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..")) throw new IOException("压缩包包含不安全的文件路径");
      String safe = part.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
      if (!safe.isEmpty()) parts.add(safe);
    }
    // A path with no usable segment gets a placeholder name at the top level.
    if (parts.isEmpty()) return new ArchivePath("未命名花型", "");
    // More than 11 segments means more than 10 directories above the file.
    if (parts.size() > 11) throw new IOException("压缩包目录超过 10 层，暂不支持导入");
    String fileName = parts.remove(parts.size() - 1);
    if (fileName.isEmpty()) fileName = "未命名花型";
    return new ArchivePath(fileName, String.join("/", parts));
  }

  private static String uniqueEntryName(
      ArchivePath path, Map<String, Set<String>> usedNamesByDirectory) {
    // Directories are compared ignoring case, so 'Img' and 'img' share one set of used names.
    Set<String> usedNames =
        usedNamesByDirectory.computeIfAbsent(
            path.relativePath.toLowerCase(Locale.ROOT), ignored -> new HashSet<>());
    return uniqueName(path.fileName, usedNames);
  }

  /**
   * Puts the display name's extension on a random UUID; a name with no dot, or with only a leading
   * dot, gets no extension. Example: 'photo.jpg' becomes '<uuid>.jpg', and '.png' becomes
   * '<uuid>'.
   */
  private static String cacheFileName(String displayName) {
    int dot = displayName.lastIndexOf('.');
    String extension = dot > 0 ? displayName.substring(dot) : "";
    return UUID.randomUUID() + extension;
  }

  /**
   * Returns the name unchanged if its lowercase form is new; otherwise it inserts ' (n)' before
   * the extension, starting at n = 2. Example: 'Rose.PNG' after 'rose.png' becomes 'Rose (2).PNG',
   * and the next one becomes 'Rose (3).PNG'. The lowercase form of every returned name is
   * recorded.
   */
  private static String uniqueName(String fileName, Set<String> usedNames) {
    if (usedNames.add(fileName.toLowerCase(Locale.ROOT))) return fileName;
    int dot = fileName.lastIndexOf('.');
    String name = dot > 0 ? fileName.substring(0, dot) : fileName;
    String extension = dot > 0 ? fileName.substring(dot) : "";
    int index = 2;
    while (true) {
      String candidate = name + " (" + index + ")" + extension;
      if (usedNames.add(candidate.toLowerCase(Locale.ROOT))) return candidate;
      index++;
    }
  }
}
