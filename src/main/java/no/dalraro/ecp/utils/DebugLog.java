package no.dalraro.ecp.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * Appends timestamped lines to a debug file. A null file writes nothing.
 */
public class DebugLog {
    private final File file;

    public DebugLog(File file) {
        this(file, true);
    }

    /**
     * With append false the file is emptied first, so a tool run now and then (EMD) keeps only its
     * last run; a long-running tool (EML) appends.
     */
    public DebugLog(File file, boolean append) {
        this.file = file;
        if (file != null && !append) {
            write("", StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    public void debug(String message) {
        write(LocalDateTime.now().format(Const.localTmsMillisec) + " " + message + "\n", StandardOpenOption.APPEND);
    }

    public void debug(String message, Throwable t) {
        debug(message + " " + t + " " + Div.onelinerStacktrace(t.getStackTrace(), "no.dalraro.ecp"));
    }

    private void write(String text, StandardOpenOption option) {
        if (file == null) {
            return;
        }
        try {
            Files.writeString(file.toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.WRITE, option);
        } catch (IOException e) {
            System.err.println("Cannot write to debug-file " + file + ": " + e.getMessage());
        }
    }
}
