/*
 * Startup checks for files and directories that print an error line and end the process with exit
 * code 1 when a check fails, plus log-line prefixes. The e, w, i and d helpers all go through
 * prefix, which stamps the current local time with milliseconds and a level padded to five
 * characters, so messages line up after ERROR, WARN, INFO and DEBUG.
 */
package no.dalraro.ecp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Utils {
    public static final DateTimeFormatter fullTimestampWithMS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    public static final DateTimeFormatter fullTimestampNoMS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * With write false the file must exist and be readable. With write true the file is created if
     * missing, and write access is tested without changing its content.
     */
    public static File checkFile(String fileName, boolean write) {
        File file = new File(fileName);
        if (write) {
            try {
                if (file.exists()) {
                    // Appending an empty string opens the file for writing but adds nothing, so
                    // only a write-permission problem makes it throw.
                    Files.writeString(file.toPath(), "", StandardOpenOption.APPEND);
                } else {
                    // The default options create the file, so later appends to the summary file
                    // find it present.
                    Files.writeString(file.toPath(), "");
                }
                return file;
            } catch (IOException e) {
                System.out.println(Utils.e() + "Cannot write to " + fileName + " (exception: " + e.getMessage() + ")");
                System.exit(1);
            }
        } else if (!file.exists()) {
            System.out.println(Utils.e() + "Did not find file " + file.getAbsolutePath());
            System.exit(1);
        } else if (!file.canRead()) {
            System.out.println(Utils.e() + "No read-permission for file " + file.getAbsolutePath());
            System.exit(1);
        }
        return file;
    }

    /**
     * Returns the directory when it passes, otherwise prints why and exits. canExecute on a
     * directory tests whether it may be entered.
     */
    public static File checkDirectory(String directoryName, boolean write) {
        File directory = new File(directoryName);
        if (!directory.exists())
            System.out.println(Utils.e() + "Directory " + directoryName + " does not exist");
        else if (!directory.canExecute())
            System.out.println(Utils.e() + "Directory " + directoryName + " is not possible to read from");
        else if (write) {
            // Write access is probed by creating and then deleting a new file, with a unique name
            // starting with "testfile", inside the directory; a file already there is not touched.
            try {
                Path testFile = Files.createTempFile(directory.toPath(), "testfile", null);
                Files.delete(testFile);
                return directory;
            } catch (IOException e) {
                System.err.println(Utils.prefix("ERROR") + "Cannot write to directory " + directoryName + " (exception: " + e.getMessage() + ")");
                System.exit(1);
            }
        } else return directory;
        // Reached after one of the two messages above was printed.
        System.exit(1);
        return null;
    }

    public static String e() {
        return Utils.prefix("ERROR");
    }

    public static String w() {
        return Utils.prefix("WARN");
    }

    public static String i() {
        return Utils.prefix("INFO");
    }

    public static String d() {
        return Utils.prefix("DEBUG");
    }

    private static String prefix(String type) {
        return LocalDateTime.now().format(fullTimestampWithMS) + " " + String.format("%-5s", type) + " ";
    }


}
