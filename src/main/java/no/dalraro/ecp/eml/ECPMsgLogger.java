/*
 * Runs endlessly, turning the ECP endpoint log directory into one appended output line per
 * message. Each pass it sleeps until about five seconds after the next minute, optionally rotates
 * the output file, re-parses the directory with a single reused EcpLog2MessageParser, prunes old
 * entries from its send and receive maps and prints every whole minute not yet written.
 * parseOptions must run first because it creates debugLog and sets the static limits and rotation
 * settings that the loop, print and loopControl read. On startup the last line of the output file
 * gives the resume minute, so a restarted run continues where the previous one stopped.
 */
package no.dalraro.ecp.eml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import no.dalraro.ecp.em.EcpLog2MessageParser;
import no.dalraro.ecp.em.Message;
import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.DebugLog;
import no.dalraro.ecp.utils.Div;
import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.LogRotator;
import no.dalraro.ecp.utils.Options;

public class ECPMsgLogger {
	
	/**
	 * Shown in the help text and in the startup message written to stdout and the debug log.
	 */
	public static final String VERSION = "v1.7.1";
	
	/**
	 * Set by the main loop each pass; while true, loopControl sleeps a flat 60 s instead of
	 * aligning to the newest ECP timestamp.
	 */
	private static boolean noNewMessages = true;
	private static File logFile;
	/**
	 * Stays null when -s is not given, and then every shutdown-file check is skipped.
	 */
	private static String shutdownFilename;
	/**
	 * Delay and expire limits are in seconds and are multiplied by 1000 in print before being
	 * compared with a message's millisecond transmission time.
	 */
	private static int delayLim = 10;
	private static int expireLim = 60;
	/**
	 * Seconds; handed to the parser and subtracted from the end minute to get the no-ACK cutoff,
	 * e.g. end 12:34 minus 900 s gives 12:19.
	 */
	private static int noAckLim = 900;
	
	/**
	 * Null disables rotation; otherwise parseOptions has already checked that it is exactly day,
	 * week or month.
	 */
	private static String rotationType = null;
	private static int noOfLogFiles = 0;
	private static int noOfDaysDelayRotation = 0;
	private static boolean compress = false;
	
	/**
	 * Null until parseOptions runs, so nothing may log debug output before option parsing.
	 */
	private static DebugLog debugLog = null;
		
	/**
	 * Prints the help text; main calls it and exits whenever the positional argument count is not
	 * exactly two.
	 */
	private static void usage() {
		System.out.println("ECPMsgLogger (EML) "+VERSION);
		System.out.println("\nECPMsgLogger is a tool to log ECP-messages to stdout. It is useful to get an overview of the ECP-message flow and");
		System.out.println("detect delays and missing ACKs (check -d and -e options below) and much more. ");
		System.out.println("EML has been made to run continuously, but with a low footprint on the system. EML will output the ECP-messages");
		System.out.println("approximately 5s after the minute shift, so it should never lag long behind the actual ecp-logs. EML supports");
		System.out.println("'restart' in the sense that it can continue logging from the last timestamp without losing any messages nor");
		System.out.println("duplicating any messages. ");
		System.out.println("EML output is very easy to read and parse and contains the essentials of what goes on in ECP-traffic.");
		System.out.println("EML is compatible with ECP 4.12+, but might work with other versions of ECP as well.");
		System.out.println("\nUsage  : java -jar ekit.jar EML [OPTION] <ecp-log-directory> <eml-log-filename>\n");
		System.out.println(" OPTION:");
		System.out.println("     -s <filename>     : if file exists, EML stop logging *gracefully* within 10s max, remove the file and exit");
		System.out.println("     -d<sec>           : When transmission time is above -d<sec> but below -e<sec> the transmission is considered");
		System.out.println("                         'slow' or 'delayed'. The delay column in the output will have status 'DL'. Default value");
		System.out.println("                         is 10 seconds, but can be set from 1s to 2 weeks (1209600s)");
		System.out.println("     -e<sec>           : When transmision time is above -e<sec> the transmission is considered 'expired'. The delay");
		System.out.println("                         column in the output will have status 'EX'. If no ACK is received within this time, the");
		System.out.println("                         ack-column will be set to 'N' and transmission will be set to the expired limit. There is");
		System.out.println("                         always a chance that an ACK will arrive after this limit, but this ACK is ignored. Default");
		System.out.println("                         value is 60 seconds, but can be set from 1s to 2 weeks (1209600s)");
		System.out.println("     -r day|week|month : Rotate log-file every day, week or month");
		System.out.println("     -m<noLogFiles>    : Allow maximum number of log-files. Default is 10.");
		System.out.println("     -n<noDays>        : Do not rotate data younger than noDays. Default is 0. If set higher, the output log will");
		System.out.println("                         always contain the last noDays of data, even if the log-file is rotated. This is useful");
		System.out.println("                         for analysis of the last days of data (GapMonitor)");
		System.out.println("     -z                : Compress rotated logs");
		System.out.println("     -x <filename>     : Logs debug-info about EML itself. If created, it is safe to delete, it will be re-created.");
		System.out.println("\nExample 1: Default settings, no options - process/print all based on ecp-logs founds in <ecp-log-directory>");
		System.out.println("\tjava -jar ekit.jar EML /var/log/ecp-endpoint eml.log");
		System.out.println("\nExample 2: Same as example 1, but add possibility to shutdown EML gracefully");
		System.out.println("\tjava -jar ekit.jar EML -s eml.shutdown /var/log/ecp-endpoint eml.log");
		System.out.println("\nExample 3: Same as example 2, but change delay/expire limits to 5s and 30s");
		System.out.println("\tjava -jar ekit.jar EML -s eml.shutdown -d5 -e30 /var/log/ecp-endpoint eml.log");
		System.out.println("\nExample 4: Same as example 1, but rotate log-file every day and keep 5 log-files and compress them");
		System.out.println("\tjava -jar ekit.jar EML -r day -m5 -z /var/log/ecp-endpoint eml.log");
		System.out.println("\nExample 5: Same as example 1, but add debug-file for debugging");
		System.out.println("\tjava -jar ekit.jar EML -x eml.debug /var/log/ecp-endpoint eml.log");
		System.out.println("\nExample 6: A production scenario which also support GapMonitor's (GM) need for the last 7+1 days of data");
		System.out.println("\tjava -jar ekit.jar EML -s eml.shutdown -r week -n8 -z -x eml.debug /var/log/ecp-endpoint eml.log");
		System.out.println("\nThe simplest way to run this tool in a stable fashion is to establish two cron-job that run every night");
		System.out.println("at 00:04 and 00:05 to stop and start EML every night. Even if the server is restarted or there are downtimes,");
		System.out.println("EML will in the end always start and catch up all the logs that have been missed. The cron-jobs could look like this:");
		System.out.println("\n# Stops EML at 00:04 by creating a shutdown-file, EML stops within 10 sec");
		System.out.println("4 0 * * * touch eml.shutdown");
		System.out.println("# Starts EML at 00:05, will continue from eml.log's last timestamp and append all new messages to eml.log");
		System.out.println("5 0 * * * java -jar ekit.jar EML -s eml.shutdown -r week -n8 -z -x eml.debug /var/log/ecp-endpoint eml.log");
		System.out.println("\nHaving a stable, always running EML with at most 65 sec delay from the ecp-logs is a good starting point for");
		System.out.println("further analysis of the ECP-message flow. Quarter-hours are becoming important in the ECP-world, and EML can");
		System.out.println("help 'pin' messages to a certain QH and find gaps in the message flow.");
		System.out.println("\nThe transmission time (the 'ms' column in the output) is calculated as follows:");
		System.out.println("  * SEND delay is recorded when ACK is received and compared with SEND tms.");
		System.out.println("  * RECEIVE delay is recorded when STD message is recevied and compared with 'Generated' tms in the msg");
		System.out.println("\nThe output is a log output with the following columns.");
		System.out.println("  * TMS: The timestamp of the message in ISO UTC-format");
		System.out.println("  * WEEK_NO: The week number of the message on the form yyyy'W'ww (ISO format)");
		System.out.println("  * Q_HOUR_NO: The quarter hour number of the message, starting from 0 at 2020-01-01 00:00:00");
		System.out.println("  * DIRECTION: The direction of the message, either 'SND' or 'RCV'");
		System.out.println("  * ACK_STATUS: The status of the message, for SND 'Y' or 'N', but for RCV always '-'");
		System.out.println("  * DELAY_STATUS: Based on transmissiontime: t<0 (NG), t<delayLim (OK), t<expireLim (DL), t>=expireLim (EX)");
		System.out.println("  * TRANSMISSION_TIME: The time in milliseconds as explained above for SEND and RECEIVE");
		System.out.println("  * REMOTE_EP: The remote endpoint of the message (either sent to or received from)");
		System.out.println("  * BROKER_EP: The broker the message was transmitted via");
		System.out.println("  * LOCAL_EP: The local endpoint of the message (either sent from or received at)");
		System.out.println("  * MSG_ID: The message ID of the message");
		System.out.println("  * SIZE: The size of the payload in KB");
		System.out.println("  * MESSAGE_TYPE: The type of the message");
		System.out.println("  * BA_MESSAGE_ID: The business application message ID");
		System.out.println("The log output can serve as a stepping stone to further analysis of the ECP message flow or as a simple 'ECP-GUI'");
		System.out.println("One example is to find if messages are sent every quarter-hour, or if there are gaps");
	}

	/**
	 * Reads every option from a working copy of the arguments and fills the static settings;
	 * whatever removeLeftoverOptions returns is treated by main as the positional arguments.
	 */
	private static List<String> parseOptions(String [] initialArgs) {
		// Arrays.asList gives a fixed-size view, so the arguments are copied into an ArrayList
		// that the Options helpers can work on.
		List<String> initArgsList = new ArrayList<>(Arrays.asList(initialArgs));
		// -x is read first so that debugLog exists before the shutdown-file handling below writes
		// to it.
		final String debugFilename = Options.parseString(initArgsList, "-x");
		File debugFile = null;
		if (debugFilename != null) {
			debugFile = Utils.checkFile(debugFilename, true);
		}
		// A DebugLog is created even without -x, in which case it gets a null file.
		debugLog = new DebugLog(debugFile, true);
		
		shutdownFilename = Options.parseString(initArgsList, "-s");
		
		// A shutdown file left over from an earlier stop would end the run at the first 10 s
		// check, so it is deleted here; if deletion fails the program exits with status 1.
		if (shutdownFilename != null && new File(shutdownFilename).exists()) {
			debugLog.debug("Shutdown-file " + shutdownFilename + " existed on startup - will try to remove it");
			try {
				Files.delete(Path.of(shutdownFilename));
			} catch (final IOException e) {
				String errorMsg = "The shutdown-file ("+shutdownFilename+
						") existed upon startup and should be removed, but could not be removed: "+e.getMessage()+" will prevent EML from working";
				debugLog.debug(errorMsg);
				System.err.println(errorMsg);
				System.exit(1);
			}
		}
		
		// Both limits accept 1 to 7*24*3600*48 = 29,030,400 seconds; if the option is absent the
		// current field value (10 or 60) stays.
		delayLim = Options.parseInt(initArgsList, "-d", 1, 7*24*3600*48, delayLim);
		expireLim = Options.parseInt(initArgsList, "-e", 1, 7*24*3600*48, expireLim);
		// Equal limits are rejected too, e.g. -d60 with the default expire limit of 60 exits.
		if (delayLim >= expireLim) {
			System.err.println("Delay limit must be less than expire limit - exiting");
			System.exit(1);
		}
		
		rotationType = Options.parseString(initArgsList, "-r");
		// The anchored pattern accepts only the exact lowercase words, so a value like "Day"
		// exits.
		if (rotationType != null && !rotationType.matches("^(day|week|month)$")) {
			System.err.println("Rotate option (-r) must be either 'day', 'week' or 'month' - exiting");
			System.exit(1);
		}
		// -m accepts 1 to 1000 files (default 10); -n accepts 0 to 1000 days (default 0).
		noOfLogFiles = Options.parseInt(initArgsList, "-m", 1, 1000, 10);
		noOfDaysDelayRotation = Options.parseInt(initArgsList, "-n", 0, 1000, 0);
		compress = Options.parseBoolean(initArgsList, "-z");
		
		return Options.removeLeftoverOptions(initArgsList);
	}

	
	/**
	 * Sleeps until about 5 s after the next minute boundary as seen in the ECP log time, checking
	 * for the shutdown file between slices.
	 */
	private static void loopControl(EcpLog2MessageParser ecpLog2MessageParser) throws InterruptedException {
		// sleep to next trigger time - which is the next full loop minute + 5s
		// In the sleep period, we check every 10s if the shutdown-file exists, delete it and exit
		long sleepMs = 1000L * 60;
		if (!noNewMessages) {
			// The newest timestamp is a long whose decimal digits follow the
			// Const.tmsNumberMillisec pattern, so it is turned into a string and parsed.
			LocalDateTime newestTmsLDT = LocalDateTime.parse("" + ecpLog2MessageParser.getNewestEcpTms(), Const.tmsNumberMillisec);
			LocalDateTime latestMinuteShiftTmsLDT = newestTmsLDT.truncatedTo(ChronoUnit.MINUTES);
			// toEpochSecond drops the milliseconds: a newest time of 12:34:20.500 gives 20 s past
			// the minute.
			long diffSecInLog = newestTmsLDT.toEpochSecond(ZoneOffset.UTC) - latestMinuteShiftTmsLDT.toEpochSecond(ZoneOffset.UTC); 
			// Clamping to 0..60 keeps the sleep between 5 s and 65 s.
			diffSecInLog = diffSecInLog > 60L ? 60L  : (diffSecInLog < 0L ? 0L : diffSecInLog);
			// For 20 s past the minute: (60 - 20 + 5) * 1000 = 45,000 ms, waking 5 s after the
			// next log minute.
			sleepMs = (60L - diffSecInLog + 5L) * 1000L;
		}
		
		// Sleeping in 10 s slices means a shutdown file is noticed within about 10 s; 45,000 ms
		// becomes slices of 10, 10, 10, 10 and 5 s, and sleepMs ends at -5,000, which stops the
		// loop.
		while (sleepMs > 0) {
			if (sleepMs > 1000L * 10) {
				Thread.sleep(1000L * 10);
			} else {
				Thread.sleep(sleepMs);
			}
			sleepMs -= 1000L * 10;

			if (shutdownFilename != null && new File(shutdownFilename).exists()) {
				debugLog.debug("Shutdown-file " + shutdownFilename + " exists - exiting gracefully after having deleted the file.");
				try {
					Files.delete(Path.of(shutdownFilename));
				} catch (final IOException e) {
					debugLog.debug("The shutdown-file "+shutdownFilename+" could not be removed: "+e.getMessage()+" will prevent continuous running of EML", e);
					System.err.println("The shutdown-file "+shutdownFilename+" could not be removed: "+e.getMessage()+" will prevent continuous running of EML");
				} finally {
					debugLog.debug("Exiting");
					System.exit(1);					
				}
			}
		}
	}
	
	/**
	 * Main program entry point
	 * Parses the arguments and prints out the help text if there are wrong args
	 * 
	 * @param args The arguments given at command-line
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {	
		// The outer handler catches any Throwable from setup or escaping the loop and prints a
		// one-line report to stdout before main returns.
		try {
		
			List<String> mandatoryArgs = parseOptions(args);	
		
			String ecpLogDirectory = null;
			if (mandatoryArgs.size() != 2) {
				usage();
				System.exit(1);
			} else {
				ecpLogDirectory = mandatoryArgs.get(0);
				String logFilename = mandatoryArgs.get(1);
				// A name without a dot gets ".log" appended, e.g. "eml" becomes "eml.log", while
				// "eml.out" is used unchanged.
				if (!logFilename.contains(".")) {
					logFilename += ".log";
				}
				logFile = Utils.checkFile(logFilename, true); 
			}
			
			final String startupMsg = "EML " + VERSION + " Startup";
			System.out.println(LocalDateTime.now().format(Const.localTmsMillisec) + " DEBUG " + startupMsg);
			debugLog.debug(startupMsg);
			
			// False so that the first pass runs immediately; every later pass goes through
			// loopControl.
			boolean sleepToNextMinute = false;
			// The minute after the last logged line, or null when the file is empty, giving 0 so
			// that the whole ECP history gets printed.
			final ZonedDateTime endOfPreviousRunZDT = findPreviousRunEndLoggingMinuteTms(logFile);
			long previousEndLoggingMinuteTms = endOfPreviousRunZDT == null ? 0L : endOfPreviousRunZDT.toInstant().toEpochMilli();
			
			// One parser is kept for the whole run, so its send and receive maps carry over
			// between passes and must be pruned below.
			EcpLog2MessageParser ecpLog2MessageParser = new EcpLog2MessageParser(ecpLogDirectory, debugLog, noAckLim);
			while (true) {
				try {
					
					// sleep to next trigger time - which is the next full loop minute + 5s
					// In the sleep period, we check every 10s if the shutdown-file exists, delete it and exit
					if (sleepToNextMinute) {
						loopControl(ecpLog2MessageParser);
					} else {
						sleepToNextMinute = true;
					}
					
					// Handle log rotation of the EML log-file before processing new data
					if (rotationType != null && ecpLog2MessageParser.getNewestEcpTms() > 0) {
						ZonedDateTime newest = LocalDateTime.parse("" + ecpLog2MessageParser.getNewestEcpTms(), Const.tmsNumberMillisec).atZone(ZoneOffset.UTC);
						LogRotator logRotator = new LogRotator(logFile, newest, noOfDaysDelayRotation, debugLog);
						logRotator.rotateLogs(rotationType);
						logRotator.deleteExcessLogs(noOfLogFiles);
						if (compress) {
							logRotator.compress();
						}
					}
					
					// parse directory and recognize rcv and snd messages in log-files
					ecpLog2MessageParser.processDirectory();
					
					// Error check: If the ecp-logs are all empty, we don't process, just jump out
					if (ecpLog2MessageParser.emptyLog()) {
						debugLog.debug("The ecp-log is empty, no processing");
						continue;
					}								
					
					// Go from last documented second to previous minute to print out missing minutes in the log
					final ZonedDateTime oldestUTC = LocalDateTime.parse(""+ecpLog2MessageParser.getOldestEcpTms(), Const.tmsNumberMillisec).atZone(ZoneOffset.UTC);
					// The print range starts at the minute holding the oldest ECP timestamp.
					ZonedDateTime startLoggingMinuteZDT = oldestUTC.truncatedTo(ChronoUnit.MINUTES);
					final ZonedDateTime newestUTC = LocalDateTime.parse(""+ecpLog2MessageParser.getNewestEcpTms(),Const.tmsNumberMillisec).atZone(ZoneOffset.UTC);
					// The end minute is exclusive, so the minute holding the newest timestamp is
					// not printed yet: newest 12:34:20 gives an end of 12:34, and only minutes
					// before it are written.
					final ZonedDateTime endLoggingMinuteZDT = newestUTC.truncatedTo(ChronoUnit.MINUTES);
					// Nothing is printed unless the end minute has moved past the last printed
					// one; noNewMessages then makes the next sleep a flat 60 s.
					if (endLoggingMinuteZDT.toInstant().toEpochMilli() <= previousEndLoggingMinuteTms) {
						noNewMessages = true; // we only print beyond the previous minute logged
						continue;
					}
					noNewMessages = false; 
					
					// Potential END-LOGGING process for messages that had no ACK within a given time (noAckLim)
					ecpLog2MessageParser.processNoACKOnMessages(ecpLog2MessageParser.getSndMsgMap(), endLoggingMinuteZDT.minusSeconds(noAckLim), endOfPreviousRunZDT);
					
					int removedFromSnt = 0;
					int removedFromRcv = 0;
					// The in-memory window is the span between the newest and oldest log-file
					// modification times.
					long approxLoglengthInMs = ecpLog2MessageParser.getNewestModifiedLogFile() - ecpLog2MessageParser.getOldestModifiedLogFile();
					// whatever happens to strange timestamps, we keep 1 hour in memory
					approxLoglengthInMs = approxLoglengthInMs < 1000L * 3600L ? (1000L * 3600L) : approxLoglengthInMs;
					final ZonedDateTime oldestTmsWeKeepInMemory = newestUTC.minus(approxLoglengthInMs, ChronoUnit.MILLIS);
					// Pruning is skipped on a fresh start with no resume point, so the first pass
					// can still print from the oldest message onward.
					if (previousEndLoggingMinuteTms > 0) {
						removedFromSnt = removeOldLogEntries(ecpLog2MessageParser.getSndMsgMap(), oldestTmsWeKeepInMemory);
						removedFromRcv = removeOldLogEntries(ecpLog2MessageParser.getRcvMsgMap(), oldestTmsWeKeepInMemory);
					}
					
					debugLog.debug("Current size of sndMsgMap: " + ecpLog2MessageParser.getSndMsgMap().size() + " (removed "+removedFromSnt+") and rcvMsgMap: " + ecpLog2MessageParser.getRcvMsgMap().size() + " (removed "+removedFromRcv+") ranging from "
							+ oldestTmsWeKeepInMemory + " to " + newestUTC);
							
					if (previousEndLoggingMinuteTms > 0) {
						// No more print from the very beginning of EML-time, only from previous run
						startLoggingMinuteZDT = ZonedDateTime.ofInstant(Instant.ofEpochMilli(previousEndLoggingMinuteTms), ZoneOffset.UTC);
					}
					
					// Output-relation, the most important thing
					int count = print(startLoggingMinuteZDT, endLoggingMinuteZDT, ecpLog2MessageParser.getSndMsgMap(), ecpLog2MessageParser.getRcvMsgMap());
					debugLog.debug("Print from " + count + " entries from " + startLoggingMinuteZDT + " to " + endLoggingMinuteZDT);
					// Updated only after print returns; if a pass fails before this, the same
					// minutes are tried again on the next pass.
					previousEndLoggingMinuteTms = endLoggingMinuteZDT.toInstant().toEpochMilli();
					
				} catch (Exception e) {
					debugLog.debug("Error occurred, EML will sleep and start again in a minute - hopefully recover correctly: ", e);
				}
				
			}
		} catch (Throwable t) {
			System.out.println(Utils.e() + " EML failed: " + t.getMessage() + ", Stacktrace: " + Div.onelinerStacktrace(t.getStackTrace(), "no.dalraro.ecp"));
		}
	}

	/**
	 * Remove entries older than given date from the supplied msgMap
	 * 
	 * @param msgMap the msgMap to remove entries from
	 * @param oldestEcpTmsZDT the date to remove entries older than
	 * @return numberOfMessage removed
	 */
	private static int removeOldLogEntries(Map<String, Message> msgMap, ZonedDateTime oldestEcpTmsZDT) {
		// Ids are gathered first and removed afterwards, so the map is not changed while its own
		// key set is being iterated.
		long oldestEcpTms = oldestEcpTmsZDT.toInstant().toEpochMilli();
		Set<String> msgIdSet = new HashSet<>();
		for (String msgId : msgMap.keySet()) {
			Message msg = msgMap.get(msgId);
			// Messages with a timestamp of 0 or less are never removed here.
			if (msg.getTms()>0 && msg.getTms() < oldestEcpTms) {
				msgIdSet.add(msgId);
			}
		}
		msgIdSet.forEach(msgMap::remove);
		return msgIdSet.size();
	}
	
	/**
	 * Appends one line to the output file; on an IOException the line is dropped, the error goes
	 * to the debug log and printing continues.
	 */
	private static void log(String message) {
		try {
			Files.writeString(logFile.toPath(), message + "\n", StandardOpenOption.APPEND);
		} catch (IOException e) {
			debugLog.debug("Error occurred during printing to log-file " + logFile.getAbsoluteFile() + ": " + e.getMessage());
		}
	}
	
	/**
	 * Returns the minute after the timestamp at the start of the output file's last line, or null
	 * when there is no file, it is empty or its last line is empty.
	 */
	private static ZonedDateTime findPreviousRunEndLoggingMinuteTms(File startupFile) throws IOException {
		if (startupFile==null) {
			return null;
		}
		// take last line in the startupFile as previousRunEndLoggingMinuteTms
		List<String> logArr = Files.readAllLines(startupFile.toPath());
		if (logArr.isEmpty()) {
			return null;
		}
		String lastLine = logArr.get(logArr.size()-1);
		if (lastLine.isEmpty()) {
			return null;
		}
		// A last line shorter than 24 characters cannot hold the timestamp; startupFileError ends
		// the process, so the substring below is never reached with a short line.
		if (lastLine.length() < 24) {
			startupFileError(startupFile, lastLine);
		}
		try {
			// A 24-character ISO instant such as 13:48:34.031Z is truncated to 13:48 and moved to
			// 13:49, the first minute not yet logged.
			return ZonedDateTime.parse(lastLine.substring(0, 24)).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
		} catch (RuntimeException re) {
			startupFileError(startupFile, lastLine);
		}
		return null;
	}

	/**
	 * Prints the line that could not be parsed to stderr and ends the process with status 1.
	 */
	private static void startupFileError(File startupFile, String lastLine) {
		System.err.println("Not possible to parse last line of the "+startupFile.getName()+" into a timestamp on the form 2024-04-26 13:48:34.031Z");
		System.err.println("The line looks like this:");
		System.err.println(lastLine);
		System.err.println("exiting");
		System.exit(1);
	}
	
	
	/**
	 * Walks each minute in [startTms, endTms), gathers that minute's send and receive messages,
	 * sorts them and appends one line per message, returning how many lines were written.
	 */
	private static int print(ZonedDateTime startTms, ZonedDateTime endTms, Map<String, Message> sndMsgMap, Map<String, Message> rcvMsgMap) {
		int count = 0;
		
		// The step truncates before adding a minute, so start 12:30 and end 12:33 visit 12:30,
		// 12:31 and 12:32.
		for (ZonedDateTime tms = startTms; tms.compareTo(endTms) < 0; tms = tms.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)) {
			// The minute is turned into the same numeric form that getTmsMinute returns so the two
			// can be compared directly.
			long minuteKey = Long.parseLong(tms.format(Const.tmsNumberMinute));
			// Pick rcv messages only when meaningful transmission time has been found
			final Map<String, Message> msgMap = sndMsgMap.values().stream().filter(m -> m.getTmsMinute()==minuteKey && m.getMs() >= 0).collect(Collectors.toMap(Message::getMessageId, m -> m));
			// putAll lets a receive message replace a send message with the same id for this
			// minute.
			msgMap.putAll(rcvMsgMap.values().stream().filter(m -> m.getTmsMinute()==minuteKey && m.getMs()!=0).collect(Collectors.toMap(Message::getMessageId, m -> m))); 
			
			for (Message m : msgMap.values().stream().sorted(getComparing()).collect(Collectors.toList())) {
				// EX is tested first, then DL, then NG: with the defaults 12,000 ms gives DL,
				// 60,000 gives EX, -5 gives NG and 3,000 gives OK.
				final String delayStatus = m.getMs() >= expireLim * 1000L ? "EX" : (m.getMs() >= delayLim * 1000L ? "DL" : (m.getMs() < 0L ? "NG" : "OK"));
				// The line's timestamp comes from the message's epoch milliseconds, rendered in
				// UTC.
				final ZonedDateTime tmsMsg = ZonedDateTime.ofInstant(Instant.ofEpochMilli(m.getTms()), ZoneOffset.UTC);
				final String logLine = makeLogline(tmsMsg, m.getWeek(), m.getQuarterHour(), m.getDirection(), m.getAckStatus(), delayStatus, m.getMs(), m.getOppositeEP(), m.getBroker(), m.getMeasureEP(), m.getMessageId(), m.getKB(), m.getMessageType(), m.getBaMessageId(), m.getSenderApplication());
				log(logLine);
				
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Builds the output line; ms, size, type and business id are left-aligned and padded with
	 * their trailing separator, e.g. ms 250 becomes "250," plus seven spaces to fill 11
	 * characters, and longer values are not cut.
	 */
	public static String makeLogline(final ZonedDateTime tmsMsg, final String week, final int quarterHour, final String direction, final String ackStatus, final String delayStatus, final long ms, final String oppositeEP, final String broker, final String measureEP, final String messageId, final long kb, final String messageType, final String baMessageId, final String senderApplication) {
		return tmsMsg.format(Const.utcTmsMillisec) + " wk="+week+", qh="+quarterHour+", dir=" + direction + " ack=" + ackStatus+ 
			", stat=" + delayStatus + ", ms=" + String.format("%-11s", ms+",") + 
			" rem=" + oppositeEP + ", bro=" + broker + ", loc=" + measureEP + 
			", mId=" + messageId + ", sz=" + String.format("%-7s", kb+",") + 
			" type=" + String.format("%-36s", messageType+",") + " bId=" + String.format("%-42s", baMessageId+", ") + " bSn=" + senderApplication;
	}
	
	/**
	 * Orders by timestamp, and within an equal timestamp puts the larger transmission time first.
	 */
	private static Comparator<Message> getComparing() {
	    return Comparator.comparing(Message::getTms).thenComparing(Comparator.comparing(Message::getMs).reversed());
	}

}
