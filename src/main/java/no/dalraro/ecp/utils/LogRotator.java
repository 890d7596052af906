package no.dalraro.ecp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class LogRotator {
    // Log prefix with full timestamp - ISO DATE FORMAT (YYYY-MM-DDTHH:MM:SS.SSS)
    public static final String FULLTMSREGEXP = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}.*";

    private final File logFile;
    private final Predicate<String> lineFilter;
    private final Function<String, String> timestampExtractor;
    private final DateTimeFormatter timestampFormat;
    private final ZonedDateTime newest;
    private final int noOfDaysDelayRotation;
    private final DebugLog debugLog;
    private final boolean utc;

    // Constructor for logs with a "yyyy-MM-dd HH:mm:ss" timestamp at position 16-35 (local time)
    public LogRotator(File logFile, ZonedDateTime newest, int noOfDaysDelayRotation) {
        // Link logFile references - no new files created
        this.logFile = logFile;

        // Set default params for general use
        lineFilter = (s) -> s.length() > 35 && s.substring(16, 35).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
        // Characters 16 to 34 hold the 19-char "yyyy-MM-dd HH:mm:ss" timestamp, and the length
        // check keeps substring in range. A line without it there, such as a stack trace line,
        // is not a log line.
        timestampExtractor = (s) -> s.substring(16, 35);

        // Set params containing instance information for rotation/deletion
        this.newest = newest;
        this.noOfDaysDelayRotation = noOfDaysDelayRotation;
        this.debugLog = new DebugLog(null);
        timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        utc = false;
    }
    // Constructor for logs with an ISO timestamp as line prefix (UTC)
    public LogRotator(File logFile, ZonedDateTime newest, int noOfDaysDelayRotation,DebugLog debugLog) {
        // Link logFile references - no new files created
        this.logFile = logFile;

        // Set params containing special information about log-format (ISO date-format with timestamp as prefix)
        lineFilter = (s) -> s.length() > 23 && s.matches(FULLTMSREGEXP);
        // The first 23 chars are an ISO local date-time with milliseconds, which getZDT parses
        // without an explicit formatter.
        timestampExtractor = (s) -> s.substring(0, 23);
        timestampFormat = null;

        // Set params containing instance information for rotation/deletion
        this.newest = newest;
        this.noOfDaysDelayRotation = noOfDaysDelayRotation;
        this.debugLog = debugLog;
        this.utc = true;
    }

    public void deleteExcessLogs(int maxNoOfLogFiles) {
        File[] rotatedLogFiles = getRotatedLogFiles();
        // With 7 rotated files and a limit of 5, the 2 files with the oldest modification time are
        // deleted. A limit at or above the count deletes nothing.
        int numberOfFilesToDelete = rotatedLogFiles.length - maxNoOfLogFiles;
        if (numberOfFilesToDelete > 0) {
            List<File> files = new ArrayList<>(List.of(rotatedLogFiles));
            files.sort(Comparator.comparingLong(File::lastModified));
            for (int i=0; i<numberOfFilesToDelete; i++) {
                try {
                    Files.delete(files.get(i).toPath());
                    debug("Log-file "+files.get(i).getName()+" deleted since it's an excess log-file (limit is "+ maxNoOfLogFiles +")");                }
                catch (IOException e) {
                    debug("Error occurred during deletion of log-file "+files.get(i).getName()+": "+e.getMessage());
                }
            }
        }
    }
    public void compress() {
        File[] rotatedLogFiles = getRotatedLogFiles();
        for (File rotatedLogFile: rotatedLogFiles) {
            // Already compressed files match the same prefix and are skipped here.
            if (!rotatedLogFile.getName().endsWith(".gz")) {
                gzip(rotatedLogFile);
            }
        }
    }
    private void gzip(File sourceFile) {
        // The archive sits next to the source, with .gz appended to the full name.
        File gzipFile = new File(sourceFile.getAbsolutePath()+".gz");
        try (FileInputStream fis = new FileInputStream(sourceFile);
             FileOutputStream fos = new FileOutputStream(gzipFile);
             GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // The source is kept, so no log content is lost; the next compress run tries again.
            debug("Error occurred during compression of log-file "+sourceFile.getName()+": "+e.getMessage());
            return;
        }
        try {
            Files.delete(sourceFile.toPath());
            debug("Log-file "+sourceFile.getName()+" compressed to "+gzipFile.getName()+" and then deleted");
        }
        catch (IOException e) {
            debug("Error occurred during deletion of log-file (excess log-file) "+sourceFile.getName()+": "+e.getMessage());
        }

    }

    private File[] getRotatedLogFiles() {
        //The start of all names of rotated (backup) log files will always be like ecp-2... or EcpRunner-2...
        // - since year is always 20 something
        int dotPos = logFile.getName().indexOf(".");
        // The log file name must contain a dot. For a name like ecp.log the prefix is ecp-2, which
        // matches both plain and .gz rotated files.
        String prefix = logFile.getName().substring(0, dotPos) + "-2";
        // Find all rotated log files belonging to this logging instance
        File directory = logFile.getParentFile(); // Find directory contents
        if (directory == null) {
            directory = new File(".");
        }
        if (!directory.exists() || !directory.isDirectory()) {
            return new File[0];
        }
        return directory.listFiles((dir, name) -> (name.startsWith(prefix)));
    }
    private ZonedDateTime getZDT(String timestamp, DateTimeFormatter format) {
        if (format == null) {
            // A null format marks the ISO prefix layout. utc selects UTC, otherwise the system
            // zone is used.
            return LocalDateTime.parse(timestamp).atZone(utc ? ZoneOffset.UTC : ZoneId.systemDefault());
        }
        else {
            return LocalDateTime.parse(timestamp, format).atZone(utc ? ZoneOffset.UTC : ZoneId.systemDefault());
        }
    }
    public void rotateLogs(String rotationType) {
        ZonedDateTime firstTmsZDT = findFirstTimestampInLogFile(logFile, lineFilter, timestampExtractor, timestampFormat);
        // Null means no line passed the filter or the file could not be read.
        if (firstTmsZDT == null) {
            // File contains no timestamps - no rotation will be done
            return;
        }
        // Use start of the minute of 'newest' as end time for log file, moved back by the rotation delay
        ZonedDateTime endLoggingMinuteZDT = newest.truncatedTo(ChronoUnit.MINUTES);
        // With a delay of 2 the limit lies two days before the minute of newest.
        endLoggingMinuteZDT = endLoggingMinuteZDT.minusDays(noOfDaysDelayRotation);
        if (endLoggingMinuteZDT.isBefore(firstTmsZDT)) {
            // Date-limit for finished logs is before date of FIRST log entry, i.e. to less time has passed for this rotation-type
            debug("No rotation needed for log-file "+logFile.getName()+" since endLoggingMinuteZDT - "+noOfDaysDelayRotation+" days is "+endLoggingMinuteZDT+" and is before firstTmsZDT ("+firstTmsZDT+")");
            return;
        }
        String timeFormat = getTimeFormat(rotationType);

        // The same fixed locale as for each line below, so week ids are counted alike.
        String startTimeId = firstTmsZDT.format(DateTimeFormatter.ofPattern(timeFormat, new Locale("no", "NO")));
        String endTimeId = endLoggingMinuteZDT.format(DateTimeFormatter.ofPattern(timeFormat, new Locale("no", "NO")));

        // The first entry and the end limit fall in the same period, so no period is finished yet
        // and nothing is rotated.
        if (!startTimeId.equals(endTimeId)) {
            // Do rotation
            // Read all lines in the log file - this pattern is the easiest way to handle huge log-files with limited memory available for the jvm
            try (Stream<String> lines = Files.lines(logFile.toPath())) {
                File rotationFile = createFile(logFile, startTimeId, endTimeId);
                String previousTimeId = null;
                StringBuilder buffer = new StringBuilder();
                for (String line : (Iterable<String>) lines::iterator) {
                    if (lineFilter.test(line)) {
                        // The fixed locale decides how the 'ww' week number is counted, so week
                        // ids do not follow the JVM default locale.
                        String currentTimeId = getZDT(timestampExtractor.apply(line), timestampFormat).format(DateTimeFormatter.ofPattern(timeFormat, new Locale("no", "NO")));
                        // Once lines go to the .tmp file they belong to the end period or a later
                        // one, which stays in the live log, so no further switching happens.
                        // Otherwise a change of period id flushes the current rotation file and
                        // opens the next one.
                        if (!rotationFile.getName().endsWith(".tmp") && previousTimeId != null && !currentTimeId.equals(previousTimeId)) {
                            if (buffer.length() > 0) {
                                Files.writeString(rotationFile.toPath(), buffer.toString(), StandardOpenOption.APPEND);
                                buffer.setLength(0);
                                debug("Rotation of  log-file " + rotationFile.getName() + " completed, since currentTimeId ("+currentTimeId+") is different from previousTimeId ("+previousTimeId+") based on timestamp "+timestampExtractor.apply(line));
                            }
                            // createFile deletes any existing file of that name first, so a rerun
                            // after a failed attempt rewrites that period from scratch. When
                            // currentTimeId is at or after endTimeId the new file is the .tmp file.
                            rotationFile = createFile(logFile, currentTimeId, endTimeId);
                        }
                        buffer.append(line).append("\n");
                        // Flushing at about one million chars keeps memory bounded however large
                        // the log is.
                        if (buffer.length() > 1_000_000) {
                            Files.writeString(rotationFile.toPath(), buffer.toString(), StandardOpenOption.APPEND);
                            buffer.setLength(0);
                        }
                        previousTimeId = currentTimeId;
                    }
                }
                // The stream keeps the log file open, so it has to be closed before the log file
                // is deleted below; when a write or a timestamp fails, the try closes it.
                lines.close();
                if (buffer.length() > 0) {
                    Files.writeString(rotationFile.toPath(), buffer.toString(), StandardOpenOption.APPEND);
                    buffer.setLength(0);
                    debug("Rotation of  log-file " + rotationFile.getName()+ " completed");
                }
                // Remove rest of original log-file - new rotation files should already exist at this point
                try {
                    // Clear original log-file and rename rotation file to it
                    Files.delete(logFile.toPath());
                    // A .tmp file holds the lines of the still-open end period and becomes the new
                    // live log. If none was created, every line was rotated and the log restarts
                    // empty.
                    if (rotationFile.getName().endsWith(".tmp")) {
                        Files.move(rotationFile.toPath(), logFile.toPath());
                    }
                    else {
                        Files.createFile(logFile.toPath());
                    }
                }
                catch (Throwable t) {
                    debug("Error occurred during delete or renameing of log-file " + rotationFile.getName() + " to " + logFile.getName() + " - the process will run once more next minute: " + t.getMessage());
                }
            } catch (IOException e) {
                debug("Error occurred during rotation of log-file " + logFile.getName() + ", a new attempt will begun next minute: " + e.getMessage());
            }
        }
    }
    private ZonedDateTime findFirstTimestampInLogFile(File logFile, Predicate<String> lineFilter, Function<String, String> timestampExtractor, DateTimeFormatter format) {
        try (Stream<String> logLines = Files.lines(logFile.toPath(), StandardCharsets.UTF_8)) {
            String firstLoglineWithTms = logLines.filter(lineFilter).findFirst().orElse(null);
            if (firstLoglineWithTms != null) {
                return getZDT(timestampExtractor.apply(firstLoglineWithTms), format);
            } else {
                debug("No timestamp found in log-file " + logFile.getName() + " - will not rotate log-file");
            }
        } catch (IOException e) {
            debug("Error occurred during reading of log-file during findFirstTimestampInLogFile()" + logFile.getName() + " - will not rotate log-file: " + e.getMessage());
        }
        return null;
    }
    private String getTimeFormat(String rotationType) {
        // To be used inside rotateLog()
        String timeFormat = "yyyyMMdd"; // Default rotation format used if other type not specified
        // Any type other than week or month rotates daily. rotationType must not be null.
        if (rotationType.equals("week")) {
            // W is a literal, so a week id is the week-based year followed by W and the two-digit
            // week number; the days around New Year belong to the year of their week.
            timeFormat = "YYYY'W'ww";
        } else if (rotationType.equals("month")) {
            timeFormat = "yyyyMM";
        }
        return timeFormat;
    }
    private File createFile(File mainLogFile, String currentTimeId, String endTimeId) throws IOException {
        // Rotated files from ecp.log are named like ecp-202304.log, ecp-2023W17.log or ecp-20230402.log
        int dotPos = mainLogFile.getName().indexOf(".");
        File rotationFile = new File((mainLogFile.getParent() == null ? "./" : mainLogFile.getParent()+"/") + getNewFilename(mainLogFile,dotPos,currentTimeId, endTimeId));
        if (rotationFile.exists()) {
            Files.delete(rotationFile.toPath());
        }
        rotationFile.createNewFile();
        return rotationFile;
    }
    private String getNewFilename(File logFile, int dotPos, String date, String endDate) {
        // Ids sort in time order. An id at or after the end id means the lines belong to the end
        // period or a later one, so they go to a temporary file that later replaces the live log.
        if (date.compareTo(endDate) >= 0) {
            // tmp-file will be renamed to original logFile name once rotation process is finished
            return logFile.getName()+".tmp";
        } else {
            // Rotate log-file as usual (name like ecp-2023W17.log or EcpRunner-2023W17.log)
            return logFile.getName().substring(0, dotPos) + "-" + date + logFile.getName().substring(dotPos);
        }
    }

    private void debug(String s) {
        debugLog.debug(s);
    }
}
