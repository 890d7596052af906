/*
 * Polls an Artemis broker's metrics endpoint in a loop and reports, for each queue holding
 * messages, whether it has stopped being consumed or is draining too slowly. Options and the two
 * mandatory arguments are parsed once into static fields, which every later cycle reads. Each
 * cycle builds a snapshot per queue (size, acknowledged count, consumer count), filters it, and
 * updates a per-queue history kept in a static map across cycles. From these histories it appends
 * one JSON status line to the log file and may rotate, prune and compress logs. It then sleeps
 * until one minute after the cycle began, and a failed cycle is reported on stderr without ending
 * the loop.
 */
package no.dalraro.ecp.qm;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.Div;
import no.dalraro.ecp.utils.EcpHTTP;
import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.LogRotator;
import no.dalraro.ecp.utils.Options;

public class QueueMonitor {

	public static final String VERSION = "v1.2.0";

	/**
	 * Samples older than this many minutes are pruned from each queue history; the value exceeds
	 * DELAY_MINUTES.
	 */
	public static final int MAX_MINUTES_IN_QMI_HISTORY = 70;

	/**
	 * Window, in minutes, used for both the stop and the slow check on queues matched by -d,
	 * replacing stopMinutes and the fixed 10-minute slow window.
	 */
	private static final long DELAY_MINUTES = 60;

	/**
	 * Keyed by queue name and kept across cycles; an entry lives only while its queue stays in the
	 * filtered snapshot.
	 */
	private static Map<String, QMIHistory> qmiHistoryMap = new HashMap<>();
	private static File logFile;
	/**
	 * Null means no rotation, and then -m, -n and -z have no effect.
	 */
	private static String rotationType = null;
	private static int noOfLogFiles = 0;
	private static int noOfDaysDelayRotation = 0;
	private static boolean compress = false;
	/**
	 * User and password stay null when the URL carries no user info.
	 */
	private static String user;
	private static String pw;
	private static URL url;
	/**
	 * Substring patterns; the default empty lists match no queue.
	 */
	private static List<String> ignoreQs = new ArrayList<>();
	private static List<String> delayQs = new ArrayList<>();
	private static int stopMinutes = 1;
	private static boolean debug = false;

	/**
	 * Parse all options and return remaining (un-recognized by parseOptions)
	 * mandatory arguments
	 */
	private static List<String> parseOptions(String[] initialArgs) {
		// The list is copied into an ArrayList so it can shrink, leaving only the mandatory
		// arguments as the method's contract describes.
		List<String> initArgsList = new ArrayList<>(Arrays.asList(initialArgs));
		rotationType = Options.parseString(initArgsList, "-r");
		// Absent -r leaves null (no rotation); any other value than the three words ends the
		// program with status 1.
		if (rotationType != null && !rotationType.matches("^(day|week|month)$")) {
			System.err.println("Rotate option (-r) must be either 'day', 'week' or 'month' - exiting");
			System.exit(1);
		}
		// The last argument matches the default the usage text gives: 10 files for -m, 0 days for
		// -n, 1 minute for -s.
		noOfLogFiles = Options.parseInt(initArgsList, "-m", 1, 1000, 10);
		noOfDaysDelayRotation = Options.parseInt(initArgsList, "-n", 0, 1000, 0);
		compress = Options.parseBoolean(initArgsList, "-z");
		String ignoreStr = Options.parseString(initArgsList, "-i");
		if (ignoreStr != null) {
			// Split on commas without trimming, so "-i DLQ,Expiry" gives the patterns "DLQ" and
			// "Expiry", while "DLQ, Expiry" keeps a leading space on the second.
			ignoreQs = List.of(ignoreStr.split(","));
		}
		String delayStr = Options.parseString(initArgsList, "-d");
		if (delayStr != null) {
			delayQs = List.of(delayStr.split(","));
		}
		stopMinutes = Options.parseInt(initArgsList, "-s", 1, 60, 1);
		debug = Options.parseBoolean(initArgsList, "-x");
		return initArgsList;
	}

	/**
	 * parse mandatory arguments and also set members
	 *
	 * @param mandatoryArgs all args excluding options
	 */
	private static void parseMandatoryArg(List<String> mandatoryArgs) throws MalformedURLException {
		// Fewer than two remaining arguments prints usage and exits; any arguments after the
		// second are ignored.
		if (mandatoryArgs.size() < 2) {
			usage();
			System.exit(1);
		}
		logFile = new File(mandatoryArgs.get(0));
		// The file is created empty up front because the later write uses APPEND without CREATE,
		// which fails on a missing file.
		if (!logFile.exists()) {
			try {
				Files.writeString(logFile.toPath(), "");
			} catch (IOException e) {
				System.out.println(Utils.e() + "Cannot write to '" + mandatoryArgs.get(0) + "' (exception: " + e.getMessage() + ")");
				System.exit(1);
			}
		}

		URL initialURL = new URL(mandatoryArgs.get(1));
		url = new URL(initialURL.getProtocol(), initialURL.getHost(), initialURL.getPort(), "/metrics");
		if (initialURL.getUserInfo() != null) {
			// The password is all after the first colon, and empty when there is none.
			String[] userInfo = initialURL.getUserInfo().split(":", 2);
			// For user info "a:b:c" the user is "a" and the password "b:c".
			user = userInfo[0];
			pw = userInfo.length > 1 ? userInfo[1] : "";
		}
	}

	/**
	 * The wait ends one minute after the cycle started, so processing time is subtracted; when the
	 * cycle took a minute or more, diff is not positive and the next cycle starts at once. Both
	 * times use the same UTC offset, so the offset cancels. An interrupt ends the wait early.
	 */
	private static void sleep(LocalDateTime monitorLDT) {
		LocalDateTime nextRun = monitorLDT.plusMinutes(1);
		long diff = nextRun.toInstant(ZoneOffset.UTC).toEpochMilli() - LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli();
		if (diff > 0) {
			try {
				Thread.sleep(diff);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This application will read the size, dequeue and consumer count for
	 * queues in an Artemis broker every minute and append the status to the
	 * log-file. A queue is in ERROR if it has not been dequeued for the stop
	 * period or if its size is not decreasing within the slow period.
	 */
	public static void main(String[] args) throws InterruptedException, IOException {

		// Options must be parsed first, because the mandatory arguments are whatever they leave
		// behind.
		List<String> mandatoryArgs = parseOptions(args);
		parseMandatoryArg(mandatoryArgs);

		// Assigned before the loop so the catch block always has a cycle start to sleep from.
		LocalDateTime monitorLDT = LocalDateTime.now();

		while (true) { // forever loop
			try {
				monitorLDT = LocalDateTime.now();
				Map<String, QMI> qmiNowMap = buildQMINowMap(monitorLDT);

				boolean allQueuesAreOK = true;
				List<String> queueOutput = new ArrayList<>();
				StringBuilder sb = new StringBuilder();

				// Empty and ignored queues are filtered from the snapshot, so a queue that drains
				// to zero loses its history and starts fresh when messages return.
				qmiHistoryMap.keySet().removeIf(queueName -> !qmiNowMap.containsKey(queueName)); //shrink the history map if there are entries that no longer exists in the queue
				for (String queueName : qmiNowMap.keySet()) {
					QMI qmiNow = qmiNowMap.get(queueName);
					QMIHistory qmiHistory = calculateState(queueName, qmiNow, monitorLDT, queueOutput);
					if (!qmiHistory.isOk()) {
						allQueuesAreOK = false;
						// calculateState sets only one of stop or slow, and stop is checked first.
						String reason = qmiHistory.isStop() ? "stop" : "slow";
						sb.append(monitorLDT.format(Const.localTmsSecNotISO) + " ERROR [" + reason + "] =>" + qmiHistory + "\n");
					} else {
						sb.append(monitorLDT.format(Const.localTmsSecNotISO) + " OK           =>" + qmiHistory + "\n");
					}
				}
				if (debug) {
					if (qmiNowMap.isEmpty()) {
						sb.append(monitorLDT.format(Const.localTmsSecNotISO) + " OK           => No queues found with size > 0\n");
					}
					System.out.print(sb);
				}

				// The status line is written every cycle, whether or not debug output is on.
				printOutput(monitorLDT, allQueuesAreOK, queueOutput);

				sleep(monitorLDT);

			} catch (Exception e) {
				// A failure in any step (HTTP call, parsing, writing, rotation) skips the rest of
				// this cycle; histories from earlier cycles are kept.
				System.err.println("An error occurred in the main loop: " + e.getMessage() + " - will continue. Stacktrace:" + Div.onelinerStacktrace(e.getStackTrace(), "no.dalraro"));
				sleep(monitorLDT);
			}

		}

	}

	private static Map<String, QMI> buildQMINowMap(LocalDateTime monitorLDT) throws NoSuchAlgorithmException, KeyManagementException, IOException {
		Map<String, QMI> qmiNowMap = buildQMINowMap(EcpHTTP.getECPHTTResponse("GET", url, user, pw, null), monitorLDT);

		// Matching is by substring, so the pattern "DLQ" also drops "ExpiryDLQ.x".
		qmiNowMap.keySet().removeIf(queueName -> ignoreQs.stream().anyMatch(queueName::contains));
		// Runs after the ignore filter; calling get while removing through keySet is allowed
		// because get does not change the map's structure.
		qmiNowMap.keySet().removeIf(queueName -> qmiNowMap.get(queueName).getSize() == 0); // Don't need to track emtpy queues

		//update delayed monitoring for queues
		qmiNowMap.keySet().forEach(queueName -> {
			// The flag goes on this cycle's snapshot; a history records the flag only when it is
			// created, while the window choice below reads the snapshot's flag.
			if (delayQs.stream().anyMatch(queueName::contains)) {
				qmiNowMap.get(queueName).setDelayedMonitoring(true);
			}
		});
		return qmiNowMap;
	}

	private static QMIHistory calculateState(String queueName, QMI qmiNow, LocalDateTime monitorLDT, List<String> queueOutput) {
		QMIHistory qmiHistory = qmiHistoryMap.get(queueName);
		if (qmiHistory == null) {
			qmiHistory = new QMIHistory(queueName, qmiNow.isDelayedMonitoring());
			qmiHistoryMap.put(queueName, qmiHistory);
		} else {
			// Flags are reset each cycle so the result reflects only the current check.
			qmiHistory.setOk(true);
			qmiHistory.setStop(false);
			qmiHistory.setSlow(false);
		}
		qmiHistory.removeWithHigherDequeueCount(qmiNow);

		// Keep enough history to cover the delayed monitoring period
		qmiHistory.removeOlderThan(monitorLDT.minusMinutes(MAX_MINUTES_IN_QMI_HISTORY));

		qmiHistory.addQMI(qmiNow);

		// With -s 5, an undelayed queue uses a 5-minute stop window and a 10-minute slow window; a
		// delayed queue uses 60 for both.
		if (qmiHistory.hasStopped(qmiNow.isDelayedMonitoring() ? DELAY_MINUTES : stopMinutes)) {
			qmiHistory.setOk(false);
			qmiHistory.setStop(true);
			// Adds an element such as {"name": "Q1", "size": 42, "cons": 0, "reason": "stopped"};
			// the debug text uses "stop" where this uses "stopped".
			queueOutput.add("{\"name\": \"" + queueName + "\", " + "\"size\": " + qmiNow.getSize() + ", \"cons\": " + qmiNow.getConsumerCount() + ", \"reason\": \"stopped\"}");
		} else if (qmiHistory.isSlow(qmiNow.isDelayedMonitoring() ? DELAY_MINUTES : 10)) {
			qmiHistory.setOk(false);
			qmiHistory.setSlow(true);
			queueOutput.add("{\"name\": \"" + queueName + "\", " + "\"size\": " + qmiNow.getSize() + ", \"cons\": " + qmiNow.getConsumerCount() + ", \"reason\": \"slow\"}");
		}
		return qmiHistory;
	}

	private static void printOutput(LocalDateTime monitorLDT, boolean ok, List<String> queueOutput) throws IOException {
		String nowAsTimestamp = monitorLDT.format(Const.localTmsSecNotISO);
		// Epoch seconds at write time, while statustime is the formatted cycle start, so the two
		// can differ by the cycle's duration.
		long currentTimeSec = System.currentTimeMillis() / 1000;
		String output = "{\"statustime\": \"" + nowAsTimestamp + "\", \"timestamp\": " + currentTimeSec + ", \"status\": \"" + (ok ? "OK" : "ERROR") + "\"";
		if (!ok) {
			// The queues array appears only on ERROR, holding the elements built in
			// calculateState.
			output += ", \"queues\": [" + String.join(",", queueOutput) + "]";
		}
		output += "}";

		Files.writeString(logFile.toPath(), output + "\n", StandardOpenOption.APPEND);
		if (rotationType != null) {
			// A new rotator is built after every write, using the cycle start in the system time
			// zone; it rotates, deletes files beyond the -m limit, then compresses if -z was
			// given.
			LogRotator logRotator = new LogRotator(logFile, monitorLDT.atZone(ZoneId.systemDefault()), noOfDaysDelayRotation);
			logRotator.rotateLogs(rotationType);
			logRotator.deleteExcessLogs(noOfLogFiles);
			if (compress) {
				logRotator.compress();
			}
		}
	}

	/**
	 * parse qmi values from http response
	 */
	private static Map<String, QMI> buildQMINowMap(String response, LocalDateTime nowLDT) {
		Map<String, QMI> qmiNowMap = new HashMap<>();
		// Lines not starting with one of the three metric prefixes are skipped, including any
		// comment lines.
		List<String> lines = List.of(response.split("\n"));
		for (String line : lines) {
			if (!line.startsWith("artemis_messages_acknowledged") && !line.startsWith("artemis_message_count") && !line.startsWith("artemis_consumer_count"))
				continue;
			// The three metric lines of one queue merge into a single QMI, stamped with the cycle
			// start in epoch milliseconds, the local time read as UTC.
			String queueName = parseQueueName(line);
			QMI qmi = qmiNowMap.get(queueName);
			if (qmi == null) {
				qmi = new QMI(queueName, nowLDT.toInstant(ZoneOffset.UTC).toEpochMilli());
				qmiNowMap.put(queueName, qmi);
			}
			if (line.startsWith("artemis_messages_acknowledged")) {
				qmi.setDequeueCount(parseMetric(line));
			} else if (line.startsWith("artemis_consumer_count")) {
				qmi.setConsumerCount(parseMetric(line));
			} else {
				// The remaining prefix is artemis_message_count, which is the queue size.
				qmi.setSize(parseMetric(line));
			}
		}
		return qmiNowMap;
	}

	/**
	 * Parse value for the current metric from a line like this:
	 * artemis_messages_acknowledged{address="Agc_SchedulingReportResponse",broker="amq",component="addresses",queue="Agc_SchedulingReportResponse",routing_type="anycast",serial_id="19654_1",} 0.0
	 * => 0
	 */
	private static int parseMetric(String line) {
		// The value is whatever follows the last space, parsed as a double, which holds every
		// count in the int range exactly, and truncated toward zero: "0.0" gives 0 and "12.7"
		// gives 12. Values beyond the int range saturate at Integer.MAX_VALUE.
		return (int) Double.parseDouble(line.substring(line.lastIndexOf(" ") + 1));
	}

	/**
	 * Extract q-name from line like this:
	 * artemis_messages_acknowledged{address="Agc_SchedulingReportResponse",broker="amq",component="addresses",queue="Agc_SchedulingReportResponse",routing_type="anycast",serial_id="19654_1",} 0.0
	 * => Agc_SchedulingReportResponse
	 */
	private static String parseQueueName(String line) {
		// Adding 7 skips the seven characters of queue=" so the name starts at its first
		// character; for queue="Q1", the next quote ends it and "Q1" is returned.
		int beginIndex = line.indexOf("queue=") + 7;
		int endIndex = line.indexOf("\"", beginIndex);
		return line.substring(beginIndex, endIndex);
	}

	/**
	 * Some documentation & usage examples
	 */
	private static void usage() {
		String[] usage = {
				"QueueMonitor (QM) " + VERSION + " will monitor queues in an Artemis broker (ECP 4.14+). The tool will output",
				"an ERROR message if one or more queues are not dequeued for 1 minute (default or use -s option) or if the ",
				"queue-size is not decreasing within the last 10 minutes.\n",
				"The tool will run in a forever loop, checking the queues every minute and print the status to a log-file every minute.",
				"To allow the tool to be triggered by cron-job, the tool will only run if it detects that no other instance is running",
				"A running instance is detected by checking that the modified timestamp of the log-file is younger than 70 sec.",
				"",
				"Usage  : java -jar ekit.jar QM <OPTIONS> <LOG-FILE> <ECP-URL> \n",
				"\n\nThe arguments:",
				" OPTIONS      ",
				"    -i <IGNORE-Q>      : List of strings, commaseparated. If a queue-name contains any of these strings, the queue will be ignored",
				"    -d <DELAY-Q>       : List of strings, commaseparated. If a queue-name contains any of these strings the monitoring will be",
				"                         delayed by " + Long.valueOf(DELAY_MINUTES) + " min. Useful for queues that are purged by BRS or similar tools, to prevent false alarms",
				"    -s<noMinutes>      : signal stop situation if lasted for <noMinutes>. Default is 1 minute. Set to higher in test-environments",
				"    -r day|week|month  : Rotate log-file every day, week or month. Requires -o option",
				"    -m<noLogFiles>     : Allow maximum number of log-files. Default is 10. Requires -r option",
				"    -n<noDays>         : Do not rotate data younger than noDays. Default is 0. If set higher, the output log will",
				"                         always contain the last noDays of data, even if the log-file is rotated. This is useful",
				"                         for analysis of the last days of data (GapMonitor). Requires -r option",
				"    -z                 : Compress rotated logs. Requires -r option",
				"    -x                 : Will print the internal state of QM to stdout, useful for debugging",
				"MANDATORY ARGUMENTS",
				"     <LOG-FILE>        : File to log output to - new data will be appended to the file every minute",
				"     <ECP-URL>         : Specify url on this form: http[s]://user:pass@host:port",
				"",
				"\nExample 1:  Run QueueMonitor with default options",
				"\tjava -jar ekit.jar QM https://localhost:8161",
				"\nExample 2:  Run QueueMonitor with ignore and delay options. Ignore DLQ/ECP-Expiry queues and delay monitoring of reply-queues",
				"\tjava -jar ekit.jar QM -i DLQ,Expiry -c reply https://localhost:8161",
				"\nExample 3: Run QueueMonitor with log-rotation every day and max 10 log-files. Compress rotated logs",
				"\tjava -jar ekit.jar QM -r day -m10 -z https://localhost:8161",
		};

		// Each entry prints on its own line; entries with an embedded "\n" add a blank line.
		for (String line : usage) {
			System.out.println(line);
		}

	}

}
