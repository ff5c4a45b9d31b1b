/*
 * Unpacks ZIP, RAR and 7z archives into a destination directory while enforcing limits on archive
 * size, per-entry size, total unpacked bytes, file count and folder depth. detect picks a Type
 * from the first bytes of the file, and extract checks its inputs and hands off to one per-format
 * routine that walks the entries. Each entry name goes through archivePath, which rejects absolute
 * and parent paths and cleans each segment. Directories then go to ensureDirectory, and files are
 * streamed into a target chosen by destinationForFile. One Result and one map from lowercased
 * canonical directory paths to lowercased names in use are shared by every helper during a single
 * extract call.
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

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;

final class ProjectArchiveExtractor {
    /**
     * Format chosen by detect from leading bytes; NONE makes extract fail.
     */
    enum Type {
        ZIP,
        RAR,
        SEVEN_Z,
        NONE
    }

    /**
     * Running totals shared by all helpers of one extract call; totalBytes is checked against
     * MAX_TOTAL_BYTES as bytes are written.
     */
    static final class Result {
        int directoryCount;
        int fileCount;
        long totalBytes;
    }

    /**
     * 500 MiB is 524,288,000 bytes; the archive file itself is compared against this before any
     * entry is read.
     */
    static final long MAX_ARCHIVE_BYTES = 500L * 1024L * 1024L;
    static final long MAX_ENTRY_BYTES = 500L * 1024L * 1024L;
    static final long MAX_TOTAL_BYTES = 1024L * 1024L * 1024L;
    static final int MAX_ENTRIES = 5000;
    static final int MAX_DEPTH = 10;
    private static final int BUFFER_SIZE = 64 * 1024;

    private ProjectArchiveExtractor() {}

    /**
     * Reads at most eight bytes; on an empty file read returns -1, every length guard fails and
     * NONE is returned.
     */
    static Type detect(File file) throws IOException {
        byte[] header = new byte[8];
        int length;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            length = input.read(header);
        }
        // ZIP signatures: "PK" followed by 3 4, 5 6 or 7 8.
        if (length >= 4 && header[0] == 'P' && header[1] == 'K' &&
            ((header[2] == 3 && header[3] == 4) || (header[2] == 5 && header[3] == 6) ||
             (header[2] == 7 && header[3] == 8))) return Type.ZIP;
        if (length >= 7 && header[0] == 'R' && header[1] == 'a' && header[2] == 'r' &&
            header[3] == '!' && header[4] == 0x1a && header[5] == 7) return Type.RAR;
        // Bytes above 0x7f are masked with 0xff because Java bytes are signed, so 0xbc would
        // otherwise compare as negative.
        if (length >= 6 && header[0] == '7' && header[1] == 'z' &&
            (header[2] & 0xff) == 0xbc && (header[3] & 0xff) == 0xaf &&
            header[4] == 0x27 && header[5] == 0x1c) return Type.SEVEN_Z;
        return Type.NONE;
    }

    static Result extract(File archive, File destinationParent, Type type) throws Exception {
        if (!archive.isFile()) throw new IOException("压缩包不存在");
        if (archive.length() > MAX_ARCHIVE_BYTES) throw new IOException("压缩包超过 500 MB，暂不支持导入");
        // An existing destination is reused as is; mkdirs also creates any missing ancestors.
        if (!destinationParent.exists() && !destinationParent.mkdirs()) throw new IOException("无法创建解压目录");

        Result result = new Result();
        // Keys are lowercased canonical directory paths and values are lowercased names already
        // taken there, so two entries that differ only in case get distinct names.
        Map<String, Set<String>> usedNamesByDirectory = new HashMap<>();
        switch (type) {
            case ZIP:
                extractZip(archive, destinationParent, usedNamesByDirectory, result);
                break;
            case RAR:
                extractRar(archive, destinationParent, usedNamesByDirectory, result);
                break;
            case SEVEN_Z:
                extractSevenZ(archive, destinationParent, usedNamesByDirectory, result);
                break;
            default:
                throw new IOException("文件内容不是 ZIP、RAR 或 7Z 压缩包");
        }
        // An archive holding only directories still fails here, even though those directories have
        // already been created.
        if (result.fileCount == 0) throw new IOException("压缩包内没有文件");
        return result;
    }

    private static void extractZip(File archive, File destinationParent,
                                   Map<String, Set<String>> usedNamesByDirectory,
                                   Result result) throws Exception {
        try (ZipFile zipFile = new ZipFile(archive)) {
            if (zipFile.isSplitArchive()) throw new IOException("暂不支持分卷压缩包");
            if (zipFile.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");
            // Encryption is checked per entry as well as for the whole file, and an encrypted
            // entry stops the walk even after earlier entries were written.
            for (FileHeader header : zipFile.getFileHeaders()) {
                if (header.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");
                ArchivePath path = archivePath(header.getFileName(), header.isDirectory());
                if (header.isDirectory()) {
                    ensureDirectory(destinationParent, path, usedNamesByDirectory, result);
                    continue;
                }
                try (InputStream input = zipFile.getInputStream(header)) {
                    addFile(input, path, header.getUncompressedSize(), destinationParent,
                        usedNamesByDirectory, result);
                }
            }
        }
    }

    private static void extractRar(File archive, File destinationParent,
                                   Map<String, Set<String>> usedNamesByDirectory,
                                   Result result) throws Exception {
        // junrar streams entries one by one through nextFileHeader, so the size check and writing
        // happen inside this loop rather than over a prebuilt list.
        try (Archive rar = new Archive(archive)) {
            if (rar.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");
            com.github.junrar.rarfile.FileHeader header;
            while ((header = rar.nextFileHeader()) != null) {
                if (header.isEncrypted()) throw new IOException("暂不支持有密码的压缩包");
                // An entry continued from or into another volume means a multi-volume set, which
                // is rejected.
                if (header.isSplitBefore() || header.isSplitAfter()) throw new IOException("暂不支持分卷压缩包");
                ArchivePath path = archivePath(header.getFileName(), header.isDirectory());
                if (header.isDirectory()) {
                    ensureDirectory(destinationParent, path, usedNamesByDirectory, result);
                    continue;
                }
                // The declared unpacked size is checked first; LimitedOutputStream enforces the
                // same limits on the bytes actually produced.
                checkEntrySize(header.getFullUnpackSize());
                File target = destinationForFile(destinationParent, path, usedNamesByDirectory, result);
                // Remembered so LimitedOutputStream can add this entry's bytes on top of the total
                // from earlier entries.
                long startTotal = result.totalBytes;
                try (OutputStream output = new FileOutputStream(target, false)) {
                    rar.extractFile(header, new LimitedOutputStream(output, result, startTotal));
                } catch (Exception error) {
                    // Only the partly written file is removed; files and directories from earlier
                    // entries stay in place.
                    target.delete();
                    throw error;
                }
                // Counting after writing means the limit trips on the entry that brings fileCount
                // to 5001, once that entry is on disk.
                result.fileCount++;
                checkCounts(result);
            }
        }
    }

    private static void extractSevenZ(File archive, File destinationParent,
                                      Map<String, Set<String>> usedNamesByDirectory,
                                      Result result) throws Exception {
        // Caps the decoder's memory at 256 MiB (given in KiB) so large dictionaries fail with an
        // exception.
        try (SevenZFile sevenZ = SevenZFile.builder()
            .setFile(archive)
            .setMaxMemoryLimitKiB(256 * 1024)
            .get()) {
            for (SevenZArchiveEntry header : sevenZ.getEntries()) {
                if (isEncrypted(header)) throw new IOException("暂不支持有密码的压缩包");
                ArchivePath path = archivePath(header.getName(), header.isDirectory());
                if (header.isDirectory()) {
                    ensureDirectory(destinationParent, path, usedNamesByDirectory, result);
                    continue;
                }
                try (InputStream input = sevenZ.getInputStream(header)) {
                    addFile(input, path, header.getSize(), destinationParent,
                        usedNamesByDirectory, result);
                }
            }
        } catch (IOException error) {
            // valueOf turns a null message into the text "null". Errors whose text mentions
            // password, encrypted or aes are re-thrown as the unsupported-password error, and all
            // others pass through unchanged.
            String message = String.valueOf(error.getMessage()).toLowerCase(Locale.ROOT);
            if (message.contains("password") || message.contains("encrypted") || message.contains("aes")) {
                throw new IOException("暂不支持有密码的压缩包", error);
            }
            throw error;
        }
    }

    /**
     * An entry counts as encrypted when any of its content methods is AES-256 with SHA-256 key
     * derivation; a null method list counts as not encrypted.
     */
    private static boolean isEncrypted(SevenZArchiveEntry header) {
        Iterable<? extends SevenZMethodConfiguration> methods = header.getContentMethods();
        if (methods == null) return false;
        for (SevenZMethodConfiguration method : methods) {
            if (method.getMethod() == SevenZMethod.AES256SHA256) return true;
        }
        return false;
    }

    /**
     * The declared size is checked before the file is created, and the byte limits are checked
     * again while streaming, because the declared size can understate the real content.
     */
    private static void addFile(InputStream input, ArchivePath path, long unpackedSize, File destinationParent,
                                Map<String, Set<String>> usedNamesByDirectory, Result result)
        throws Exception {
        checkEntrySize(unpackedSize);
        File target = destinationForFile(destinationParent, path, usedNamesByDirectory, result);
        try (OutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            long entryBytes = 0;
            while ((read = input.read(buffer)) != -1) {
                entryBytes += read;
                if (entryBytes > MAX_ENTRY_BYTES) throw new IOException("压缩包内单个文件超过 500 MB");
                // The check comes before the write, so the bytes that would cross 1 GiB never
                // reach disk.
                if (result.totalBytes + read > MAX_TOTAL_BYTES) throw new IOException("压缩包解压后总量超过 1 GB");
                output.write(buffer, 0, read);
                result.totalBytes += read;
            }
        } catch (Exception error) {
            // On any failure the partly written target is deleted before the error is re-thrown.
            target.delete();
            throw error;
        }
        result.fileCount++;
        checkCounts(result);
    }

    /**
     * Missing parent folders are created first, then a collision-free name is picked in the final
     * folder, and the result must resolve under parent.
     */
    private static File destinationForFile(File parent, ArchivePath path,
                                           Map<String, Set<String>> usedNamesByDirectory,
                                           Result result) throws Exception {
        File directory = directoryFor(parent, path.folders, result);
        String fileName = uniqueName(directory, path.name, usedNamesByDirectory);
        File target = new File(directory, fileName);
        // Canonical resolution also follows symbolic links already present on disk, which a name
        // check alone would miss.
        ensureInside(parent, target);
        return target;
    }

    /**
     * For a directory entry, archivePath moved the last segment into name, so it is appended back
     * here to build the full folder chain.
     */
    private static void ensureDirectory(File parent, ArchivePath path,
                                        Map<String, Set<String>> usedNamesByDirectory,
                                        Result result) throws Exception {
        List<String> names = new ArrayList<>(path.folders);
        if (!path.name.isEmpty()) names.add(path.name);

        File current = parent;
        for (String name : names) {
            // A folder that already exists with different case is reused instead of gaining a
            // numbered twin.
            File existing = childIgnoreCase(current, name);
            if (existing != null && existing.isDirectory()) {
                current = existing;
                continue;
            }
            // Reached when no directory matches, for example when a file already holds that name;
            // the new folder then gets a suffixed name such as "docs (2)".
            String uniqueName = uniqueName(current, name, usedNamesByDirectory);
            File next = new File(current, uniqueName);
            ensureInside(parent, next);
            if (!next.exists()) {
                if (!next.mkdir()) throw new IOException("无法创建压缩包目录");
                result.directoryCount++;
            }
            current = next;
        }
    }

    /**
     * Returns the first child whose name matches regardless of case, or null when the directory
     * cannot be listed.
     */
    private static File childIgnoreCase(File parent, String name) {
        File[] children = parent.listFiles();
        if (children == null) return null;
        for (File child : children) {
            if (child.getName().equalsIgnoreCase(name)) return child;
        }
        return null;
    }

    /**
     * Creates each missing folder one level at a time and counts it. The names are used exactly as
     * given, so a file with the same name as a folder fails the isDirectory check.
     */
    private static File directoryFor(File parent, List<String> folders, Result result) throws Exception {
        File current = parent;
        for (String folder : folders) {
            current = new File(current, folder);
            ensureInside(parent, current);
            if (!current.exists()) {
                if (!current.mkdir()) throw new IOException("无法创建压缩包目录");
                result.directoryCount++;
            }
            if (!current.isDirectory()) {
                throw new IOException("压缩包存在同名文件和文件夹");
            }
        }
        return current;
    }

    /**
     * Splits an entry name into cleaned folder segments and a final name. For example,
     * "dir\./a:b.txt" becomes folders ["dir"] and name "a_b.txt", and "../x" is rejected.
     */
    private static ArchivePath archivePath(String rawName, boolean directory) throws IOException {
        String normalizedName = String.valueOf(rawName).replace('\\', '/');
        // Covers Unix roots and Windows drive forms such as "C:" or "C:\x".
        if (normalizedName.startsWith("/") || normalizedName.matches("^[A-Za-z]:.*")) {
            throw new IOException("压缩包包含不安全的绝对路径");
        }
        String[] parsed = normalizedName.split("/");
        List<String> parts = new ArrayList<>();
        for (String part : parsed) {
            // Empty segments from doubled or trailing slashes and "." segments are dropped.
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) throw new IOException("压缩包包含不安全的上级路径");
            // Characters not allowed in Windows file names become underscores; a segment left
            // empty after trimming is dropped.
            String clean = part.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            if (!clean.isEmpty()) parts.add(clean);
        }
        if (parts.isEmpty()) return new ArchivePath(new ArrayList<>(), "");
        // Allows up to 10 folders plus the final name; 12 segments fail.
        if (parts.size() > MAX_DEPTH + 1) throw new IOException("压缩包目录超过 10 层，暂不支持导入");
        String fileName = parts.remove(parts.size() - 1);
        return new ArchivePath(parts, fileName);
    }

    /**
     * Returns fileName when its lowercase form is still free in directory, otherwise inserts "
     * (n)" before the extension from 2 upward. For example, a second "a.txt" becomes "a (2).txt",
     * and ".bashrc" (dot at index 0) becomes ".bashrc (2)".
     */
    private static String uniqueName(File directory, String fileName,
                                     Map<String, Set<String>> usedNamesByDirectory)
        throws IOException {
        String key = directory.getCanonicalPath().toLowerCase(Locale.ROOT);
        // The first request for a directory seeds its set with the names already on disk, so
        // existing files are never overwritten.
        Set<String> used = usedNamesByDirectory.computeIfAbsent(key, ignored -> {
            Set<String> names = new HashSet<>();
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    names.add(child.getName().toLowerCase(Locale.ROOT));
                }
            }
            return names;
        });
        // An empty name, such as a root-only entry, is written under a fixed placeholder name.
        String safe = fileName.isEmpty() ? "未命名" : fileName;
        if (used.add(safe.toLowerCase(Locale.ROOT))) return safe;

        int dot = safe.lastIndexOf('.');
        String base = dot > 0 ? safe.substring(0, dot) : safe;
        String extension = dot > 0 ? safe.substring(dot) : "";
        int number = 2;
        while (true) {
            String candidate = base + " (" + number + ")" + extension;
            if (used.add(candidate.toLowerCase(Locale.ROOT))) return candidate;
            number++;
        }
    }

    /**
     * Appending the separator stops a sibling like "/out2" from matching the prefix "/out".
     */
    private static void ensureInside(File parent, File target) throws IOException {
        String parentPath = parent.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(parentPath)) {
            throw new IOException("压缩包包含不安全的文件路径");
        }
    }

    private static void checkEntrySize(long size) throws IOException {
        if (size > MAX_ENTRY_BYTES) throw new IOException("压缩包内单个文件超过 500 MB");
    }

    private static void checkCounts(Result result) throws IOException {
        if (result.fileCount > MAX_ENTRIES) throw new IOException("压缩包内文件超过 5000 个，暂不支持导入");
    }

    /**
     * Folder segments in order plus the last segment; for a directory entry, name is that
     * directory's own name.
     */
    private static final class ArchivePath {
        final List<String> folders;
        final String name;

        ArchivePath(List<String> folders, String name) {
            this.folders = folders;
            this.name = name;
        }
    }

    /**
     * Wraps the RAR output so the same per-entry and total limits apply while junrar writes.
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

        @Override public void write(int value) throws IOException {
            write(new byte[]{(byte) value}, 0, 1);
        }

        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            // The limits are checked before delegating, so no chunk that would exceed them is
            // written.
            entryBytes += length;
            if (entryBytes > MAX_ENTRY_BYTES) throw new IOException("压缩包内单个文件超过 500 MB");
            if (startTotal + entryBytes > MAX_TOTAL_BYTES) throw new IOException("压缩包解压后总量超过 1 GB");
            target.write(buffer, offset, length);
            // The total is recomputed from the start value rather than incremented, which keeps it
            // exact across many small writes.
            result.totalBytes = startTotal + entryBytes;
        }

        /**
         * Closing closes the wrapped file stream too, which the surrounding try-with-resources
         * also closes.
         */
        @Override public void close() throws IOException {
            target.close();
        }
    }
}
