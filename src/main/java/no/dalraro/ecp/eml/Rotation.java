package no.dalraro.ecp.eml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.DebugLog;

public class Rotation {
	public static final String FULLTMSREGEXP = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z.*";
	private File logFile;
	private long newestEcpTms = 0L;
	private int noOfDaysDelayRotation;
	private DebugLog debugLog;

	public Rotation(File logFile, long newestEcpTms, int noOfDaysDelayRotation, DebugLog debugLog) {
		this.logFile = logFile;
		this.newestEcpTms = newestEcpTms;
		this.noOfDaysDelayRotation = noOfDaysDelayRotation;
		this.debugLog = debugLog;
	}

	public void deleteExcessLogs(int maxNoOfLogFiles) {
		File[] rotatedLogFiles = getRotatedLogFiles();
		// Zero or negative means the limit is not exceeded and nothing is deleted.
		int numberOfFilesToDelete = rotatedLogFiles.length - maxNoOfLogFiles;
		if (numberOfFilesToDelete > 0) {
			List<File> files = new ArrayList<>(List.of(rotatedLogFiles));
			// Oldest modification time first, so the oldest rotation-files are deleted.
			files.sort(Comparator.comparingLong(File::lastModified));
			for (int i = 0; i < numberOfFilesToDelete; i++) {
				try {
					Files.delete(files.get(i).toPath());
					debug("Log-file " + files.get(i).getName() + " deleted since it's an excess log-file (limit is " + maxNoOfLogFiles + ")");
				} catch (IOException e) {
					debug("Error occurred during deletion of log-file " + files.get(i).getName() + ": " + e.getMessage());
				}
			}
		}
	}

	public void compress() {
		File[] rotatedLogFiles = getRotatedLogFiles();
		for (File rotatedLogFile : rotatedLogFiles) {
			// Files already compressed are skipped, so repeated runs do not compress twice.
			if (!rotatedLogFile.getName().endsWith(".gz")) {
				gzip(rotatedLogFile);
			}
		}
	}

	public void gzip(File sourceFile) {
		// For example, ecp-20240427.log is written to ecp-20240427.log.gz next to it.
		File gzipFile = new File(sourceFile.getAbsolutePath() + ".gz");
		try (FileInputStream fis = new FileInputStream(sourceFile); FileOutputStream fos = new FileOutputStream(gzipFile); GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				gzipOS.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// The source is kept, so no log content is lost; the next compress run tries again.
			debug("Error occurred during compression of log-file " + sourceFile.getName() + ": " + e.getMessage());
			return;
		}
		try {
			Files.delete(sourceFile.toPath());
			debug("Log-file " + sourceFile.getName() + " compressed to " + gzipFile.getName() + " and then deleted");
		} catch (IOException e) {
			debug("Error occurred during deletion of log-file (excess log-file) " + sourceFile.getName() + ": " + e.getMessage());
		}
	}

	private File[] getRotatedLogFiles() {
		int dotPos = logFile.getName().indexOf(".");
		String prefix = logFile.getName().substring(0, dotPos) + "-2"; // name before the first dot, followed by a timestamp id starting with the year
		File directory = logFile.getParentFile();
		if (directory == null) {
			directory = new File(".");
		}
		if (directory.exists() && directory.isDirectory()) {
			return directory.listFiles((dir, name) -> name.startsWith(prefix));
		} else {
			return new File[0]; // Return an empty array if the directory does not exist or is not a directory
		}
	}

	/**
	 * Splits the main log-file into rotation-files, one per time id (day, week or month), named
	 * <name>-<timeId><extension>. Lines belonging to the time id of the newest timestamp (minus
	 * noOfDaysDelayRotation days) or a later one are kept in a .tmp file that replaces the main
	 * log-file afterwards.
	 * Only lines starting with a timestamp are kept.
	 */
	public void rotateLogs(String rotationType) {
		ZonedDateTime firstTmsZDT = findFirstTimestampInLogFile(logFile);
		if (firstTmsZDT == null) { //No log-file content
			return;
		}
		ZonedDateTime newestUTC = LocalDateTime.parse("" + newestEcpTms, Const.tmsNumberMillisec).atZone(ZoneOffset.UTC);
		ZonedDateTime endLoggingMinuteZDT = newestUTC.truncatedTo(ChronoUnit.MINUTES); //cuts away seconds & millisec
		// For example, newest 10:15:42.123 on the 28th with a delay of 1 gives 10:15 on the 27th.
		// Lines from that minute's time id onward stay in the main log-file.
		endLoggingMinuteZDT = endLoggingMinuteZDT.minusDays(noOfDaysDelayRotation);
		if (endLoggingMinuteZDT.isBefore(firstTmsZDT)) {
			debug("No rotation needed for log-file " + logFile.getName() + " since endLoggingMinuteZDT - " + noOfDaysDelayRotation + " days is " + endLoggingMinuteZDT + " and is before firstTmsZDT (" + firstTmsZDT
					+ ")");
			return;
		}
		String timeFormat = getTimeFormat(rotationType);
		// The same fixed locale as for each line below, so week ids are counted alike.
		String startTimeId = firstTmsZDT.format(DateTimeFormatter.ofPattern(timeFormat, new Locale("no", "NO")));
		String endTimeId = endLoggingMinuteZDT.format(DateTimeFormatter.ofPattern(timeFormat, new Locale("no", "NO")));
		if (!startTimeId.equals(endTimeId)) {
			try (Stream<String> lines = java.nio.file.Files.lines(logFile.toPath())) {
				// start and end time ids differ here, so the first file is always a dated
				// rotation-file, never the .tmp file.
				File rotationFile = createFile(logFile, startTimeId, endTimeId);
				String previousTimeId = null;
				StringBuilder buffer = new StringBuilder();
				for (String line : (Iterable<String>) lines::iterator) {
					// The first 24 characters are a full UTC timestamp such as
					// 2024-04-28T00:00:00.821Z. Shorter or unstamped lines, such as stack traces,
					// are dropped.
					if (line.length() > 24 && line.startsWith("202") && line.charAt(4) == '-') { // Append only loglines with proper timestamp
						String currentTimeId = ZonedDateTime.parse(line.substring(0, 24)).format(DateTimeFormatter.ofPattern(timeFormat, new Locale("no", "NO")));
						// Once a line reaches the end time id or a later one, the current file is
						// the .tmp file and is never switched again, so every later line stays in
						// it. The first line never switches, because previousTimeId is still null.
						if (!rotationFile.getName().endsWith(".tmp") && previousTimeId != null && !currentTimeId.equals(previousTimeId)) {
							if (buffer.length() > 0) {
								Files.writeString(rotationFile.toPath(), buffer.toString(), StandardOpenOption.APPEND);
								buffer.setLength(0);
								debug("Rotation of  log-file " + rotationFile.getName() + " completed, since currentTimeId (" + currentTimeId
										+ ") is different from previousTimeId (" + previousTimeId + ") based on timestamp " + line.substring(0, 24));
							}
							rotationFile = createFile(logFile, currentTimeId, endTimeId);
						}
						buffer.append(line).append("\n");
						// The buffer is flushed after about one million characters to bound
						// memory. The time id is unchanged, so it appends to the same file.
						if (buffer.length() > 1000000) {
							Files.writeString(rotationFile.toPath(), buffer.toString(), StandardOpenOption.APPEND);
							buffer.setLength(0);
						}
						previousTimeId = currentTimeId;
					}
				}
				// The stream keeps the main log-file open, so it is closed before that file is
				// deleted below; when a write or a timestamp fails, the try closes it.
				lines.close();
				if (buffer.length() > 0) {
					Files.writeString(rotationFile.toPath(), buffer.toString(), StandardOpenOption.APPEND);
					buffer.setLength(0);
					debug("Rotation of  log-file " + rotationFile.getName() + " completed");
				}
				// The main log-file is deleted first, so the .tmp file can be moved into its name.
				// If no line reached the end time id, an empty main log-file is created instead.
				// On failure, the next run rebuilds every rotation-file from scratch, because
				// createFile deletes any leftovers.
				try {
					Files.delete(logFile.toPath());
					if (rotationFile.getName().endsWith(".tmp")) {
						Files.move(rotationFile.toPath(), logFile.toPath());
					} else {
						Files.createFile(logFile.toPath());
					}
				} catch (Throwable t) {
					debug("Error occurred during delete or renameing of log-file " + rotationFile.getName() + " to " + logFile.getName() + " - the process will run once more next minute: " + t.getMessage());
				}
			} catch (IOException e) {
				debug("Error occurred during rotation of log-file " + logFile.getName() + ", a new attempt will begun next minute: " + e.getMessage());
			}
		}
	}

	private ZonedDateTime findFirstTimestampInLogFile(File logFile) {
		try (Stream<String> lines = Files.lines(logFile.toPath(), StandardCharsets.UTF_8)) {
			// Only lines with millisecond precision and a Z offset count as the first timestamp.
			String firstLoglineWithTms = lines.filter(s -> s.length() > 24 && s.matches(FULLTMSREGEXP)).findFirst().orElse(null);
			if (firstLoglineWithTms != null) {
				return ZonedDateTime.parse(firstLoglineWithTms.substring(0, 24));
			} else {
				debug("No timestamp found in log-file " + logFile.getName() + " - will not rotate log-file");
			}
		} catch (IOException e) {
			debug("Error occurred during reading of log-file during findFirstTimestampInLogFile()" + logFile.getName() + " - will not rotate log-file: " + e.getMessage());
		}
		return null;
	}

	private String getTimeFormat(String rotationType) {
		// Any value other than "week" or "month", including "day", gives daily rotation.
		String timeFormat = "yyyyMMdd"; //default "day"
		if (rotationType.equals("week")) {
			timeFormat = "YYYY'W'ww"; //Week-based year and week of year
		} else if (rotationType.equals("month")) {
			timeFormat = "yyyyMM"; //Year and month
		}
		return timeFormat;
	}

	private File createFile(File mainLogFile, String currentTimeId, String endTimeId) throws IOException {
		// The name must contain a dot. Otherwise dotPos is -1 and substring throws. A name without a
		// directory part is taken in the working directory.
		int dotPos = mainLogFile.getName().indexOf(".");
		File rotationFile = new File((mainLogFile.getParent() == null ? "./" : mainLogFile.getParent() + "/") + getNewFilename(mainLogFile, dotPos, currentTimeId, endTimeId));
		if (rotationFile.exists()) {
			Files.delete(rotationFile.toPath()); //Delete rotation-file left over from an earlier attempt
		}
		rotationFile.createNewFile();
		return rotationFile;
	}

	private String getNewFilename(File logFile, int dotPos, String date, String endDate) {
		// Ids sort in time order, so an id at or after the end id belongs to the unfinished period.
		if (date.compareTo(endDate) >= 0) {
			return logFile.getName() + ".tmp"; //Unfinished rotation
		} else {
			// For example, ecp.log with id 20240427 becomes ecp-20240427.log.
			return logFile.getName().substring(0, dotPos) + "-" + date + logFile.getName().substring(dotPos);
		}
	}

	private void debug(String message) {
		debugLog.debug(message);
	}

	/**
	 * Prints the week id of a sample timestamp.
	 */
	public static void main(String[] args) {
		System.out.println(ZonedDateTime.parse("2024-04-28T00:00:00.821Z").format(DateTimeFormatter.ofPattern("yyyy'W'ww")));
	}
}
