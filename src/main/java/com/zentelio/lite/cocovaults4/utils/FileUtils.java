package com.zentelio.lite.cocovaults4.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File helpers for vault and config files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the text to a temporary file of its own beside the target, then moves it over the
     * target in one step, so a reader or a crash never sees a half-written file and concurrent
     * writes of one file each land whole.
     */
    public static void writeAtomic(File file, String content) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        // The temporary file sits in the target's own folder, so the move stays on one file system
        // as ATOMIC_MOVE requires.
        File temp = File.createTempFile(file.getName() + ".", ".tmp", folder);
        try {
            Files.writeString(temp.toPath(), content, StandardCharsets.UTF_8);
            // Where the file system can't move atomically this throws and the target keeps its old
            // content.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * Moves the file into "errors" beside it, named with the current time, and returns the moved
     * file; the original path is free afterwards.
     */
    public static File moveToErrorFolder(File file) throws IOException {
        File target = timestamped(new File(file.getParentFile(), "errors"), file.getName(), null);
        // No REPLACE_EXISTING: timestamped has already picked a name that does not exist.
        Files.move(file.toPath(), target.toPath());
        return target;
    }

    /**
     * Copies the file into the named folder beside it, the version and the current time in the
     * copy's name, and returns the copy; the original stays in place.
     */
    public static File backupFile(File file, String folder, String version) throws IOException {
        File target = timestamped(new File(file.getParentFile(), folder), file.getName(), version);
        Files.copy(file.toPath(), target.toPath());
        return target;
    }

    private static File timestamped(File folder, String fileName, String version) {
        folder.mkdirs();
        // dot > 0 keeps a leading-dot name like ".hidden" whole as the base. "vault_1.json" with
        // version "2" becomes "vault_1-v2-<yyyy-MM-dd_HH-mm-ss>.json".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        String stamp = (version != null ? "-v" + version : "") + "-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File target = new File(folder, base + stamp + extension);
        // The stamp has one-second resolution; a second file in the same second gets "-2", then
        // "-3", before the extension.
        for (int i = 2; target.exists(); i++) {
            target = new File(folder, base + stamp + "-" + i + extension);
        }
        return target;
    }
}
