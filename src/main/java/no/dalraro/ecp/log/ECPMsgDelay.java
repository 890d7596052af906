/*
 * Scans a directory of ECP endpoint log files, pairs the log events that belong to the same
 * message to measure its transfer delay and size, and then prints one JSON line per hour
 * summarizing those delays. main calls parseOptions first, because the snd and rcv flags it sets
 * decide which events processLogLine keeps. processDirectory then feeds every line of every
 * matching file, oldest file first, through processLogLine, which fills the static message maps
 * and the oldest and newest timestamps. print then walks the covered hours and builds the
 * summaries from those maps, optionally appending limit, clock-skew and per-endpoint detail to the
 * files named by the options.
 */
package no.dalraro.ecp.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import no.dalraro.ecp.em.Message;
import no.dalraro.ecp.utils.EcpEdxLog;

public class ECPMsgDelay {

	/**
	 * Parses the 17-digit number that processLogLine builds from a line's leading timestamp, and
	 * main's bounds.
	 */
	private final static DateTimeFormatter tmsF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	/**
	 * Produces the 10-digit hour keys stored on each Message and matched against the hour being
	 * summarized in print.
	 */
	private final static DateTimeFormatter tmsHourF = DateTimeFormatter.ofPattern("yyyyMMddHH");
	/**
	 * Used only with -h, to check that an hour falls on the same day as the previous hour.
	 */
	private final static DateTimeFormatter dateF = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * The trailing Z is a literal; it is correct only because every time here is handled as UTC.
	 */
	private final static DateTimeFormatter jsonF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS'Z'");
	/**
	 * Holds the smallest and largest line timestamp as 17-digit numbers, starting from sentinels;
	 * if no line is parsed, newest stays 0, which main cannot parse, so main's catch prints the
	 * error.
	 */
	private static long oldestEcpTms = Long.MAX_VALUE;
	private static long newestEcpTms = 0L;
	/**
	 * Sent messages keyed by message id; an MSG-11 line creates the entry and a later MSG-09 or
	 * MSG-10 ack completes its delay.
	 */
	private static Map<String, Message> sndMsgMap = new HashMap<>();
	/**
	 * Received messages keyed by message id; MSG-08 and MSG-02 lines may arrive in either order,
	 * because both create the entry when it is missing.
	 */
	private static Map<String, Message> rcvMsgMap = new HashMap<>();
	/**
	 * Sizes from MSG-01 lines, keyed by generated tms followed by receiver code; an MSG-11 line
	 * finds its size only if its MSG-01 line was read earlier.
	 */
	private static Map<String, Long> mapRCplusGTMStoPayloadSize = new HashMap<>();
	private static boolean prevHour = false;
	/**
	 * Delay limit in seconds; -l10 sets it to 10, so messages taking 10000 ms or more count as
	 * over the limit.
	 */
	private static int limit = 5;
	/**
	 * After parseOptions exactly one of these is true, and it selects both the events read and the
	 * map summarized.
	 */
	private static boolean snd = false, rcv = false;

	/**
	 * Each stays null unless its option names a file, and a null file turns that output off.
	 */
	private static File limitFile;
	private static File clockSkewFile;
	private static File oppositeFile;

	public static void main(String args[]) {

		args = parseOptions(args);
		try {

			// After the options are removed, exactly one argument, the log directory, must remain.
			if (args.length != 1) {
				usage();
				System.exit(1);
			}

			String ecpLog = args[0];

			processDirectory(ecpLog);

			Long oldestTms = oldestEcpTms;
			Long newestTms = newestEcpTms;

			// The 17-digit bounds parse back into UTC times; for example, an oldest line at
			// 09:47:12.345 gives a start of 09:47, so the first summary is for hour 09.
			ZonedDateTime oldest = LocalDateTime.parse("" + oldestTms, tmsF)
					.atZone(ZoneOffset.UTC);
			ZonedDateTime newest = LocalDateTime.parse("" + newestTms, tmsF)
					.atZone(ZoneOffset.UTC);

			ZonedDateTime startTms = oldest.truncatedTo(ChronoUnit.MINUTES);
			ZonedDateTime endTms = newest.truncatedTo(ChronoUnit.MINUTES);

			print(startTms, endTms);

		} catch (Throwable t) {
			System.err.println("Error occurred: " + t);
		}
	}

	/**
	 * Options are matched by prefix only, so "-rx" also counts as -r. A -l value is parsed from
	 * the characters after "-l", and a value that is not an integer throws NumberFormatException;
	 * parseOptions is called before main's try block.
	 */
	private static String[] parseOptions(String initialArgs[]) {
		List<String> args = new ArrayList<>();
		boolean nextArgIsOutputfile = false;
		boolean nextArgIsClockSkewfile = false;
		boolean nextArgIsOppositefile = false;

		for (String initialArg : initialArgs) {
			// Pending file flags are checked before any option test, so the argument following -c,
			// -o or -p is always taken as a file name, even if it begins with '-'.
			if (nextArgIsClockSkewfile) {
				clockSkewFile = initiateFile(initialArg);
				nextArgIsClockSkewfile = false;

			} else if (nextArgIsOutputfile) {
				limitFile = initiateFile(initialArg);
				nextArgIsOutputfile = false;

			} else if (nextArgIsOppositefile) {
				oppositeFile = initiateFile(initialArg);
				nextArgIsOppositefile = false;

			} else if (initialArg.startsWith("-h")) {
				prevHour = true;

			} else if (initialArg.startsWith("-l")) {
				limit = Integer.parseInt(initialArg.substring(2));

			} else if (initialArg.startsWith("-c")) {
				nextArgIsClockSkewfile = true;

			} else if (initialArg.startsWith("-o")) {
				nextArgIsOutputfile = true;

			} else if (initialArg.startsWith("-p")) {
				nextArgIsOppositefile = true;

			} else if (initialArg.startsWith("-r")) {
				rcv = true;

			} else if (initialArg.startsWith("-s")) {
				snd = true;

			} else {
				args.add(initialArg);
			}

		}

		// Giving both -r and -s, or neither, falls back to sent-message mode, which matches what
		// usage describes.
		if (rcv && snd || !rcv && !snd) {
			snd = true;
			rcv = false;
		}

		return args.toArray(new String[0]);
	}

	/**
	 * An empty append to an existing file tests that it can be written without truncating it, so
	 * earlier content is kept; every later write also appends. On failure the program exits with
	 * status 1; System.exit does not return, so null is never handed back in practice.
	 */
	private static File initiateFile(String initialArgs) {
		File file = new File(initialArgs);
		try {
			if (file.exists()) {
				Files.writeString(file.toPath(), "", StandardOpenOption.APPEND);
			} else {
				Files.writeString(file.toPath(), "");
			}

			return file;
		} catch (IOException e) {
			System.err.println("Cannot write " + initialArgs + " (exception: " + e.getMessage() + ")");
			System.exit(1);
		}

		return null;
	}

	private static void usage() {
		System.out.println("ECPMsgDelay v0.9.8");
		System.out.println("Usage  : java -jar ECPMsgDelay.jar [OPTION] <ecp-log-directory>\n");
		System.out.println(" OPTION:");
		System.out.println(
				"     -s             : process only 'sent messages' - this is default behaviour, these timestamps are most trustworthy");
		System.out.println("     -r             : process only 'received messages', -s  will override -r");
		System.out.println(
				"     -h             : all calculations is based on previous hour. Ideal for hourly cron-job");
		System.out.println(
				"     -l<sec>        : The limit column will show the number based on this limit in seconds. Default is 5");
		System.out.println("     -o <filename>  : The entries that exceed the limit will be appended to this file");
		System.out.println(
				"     -c <filename>  : Received entries that has been received before sent, indicating clock skew (only with -r)");
		System.out
				.println("     -p <filename>  : Append summary pr opposite endpoint pr hour to this file");
		System.out.println(
				"\nExample 1: Summary of all sent messages, limit is 5 sec:\n\tjava -jar ECPMsgDelay.jar /var/log/ecp-endpoint\n" +
						"Example 2: Summary of last hour received messages, limit is 5 sec:\n\tjava -jar ECPMsgDelay.jar -r -h /var/log/ecp-endpoint\n"
						+
						"Example 3: Summary of last hour received messages + 3 more files for different purposes, limit is 10 sec:\n\tjava -jar ECPMsgDelay.jar -r -h -l10 -c neg.json -o lim.json -p opp.json /var/log/ecp-endpoint\n"
						+
						"Example 4: Summary of last hour sent messages + 2 files for different purposes, limit is 5 sec:\n\tjava -jar ECPMsgDelay.jar -h -o lim.json -p opp.json /var/log/ecp-endpoint");
		System.out.println(
				"\nThe delay analyzer is compatible with ECP 4.10/4.11 - it depends upon certain log events. Other");
		System.out.println(
				"versions of ECP might not give any useful results. It calculates the delays of the message");
		System.out.println("transmissions in both directons, SEND and RECEIVE:");
		System.out.println("  * SEND delay is recorded when ACK is received and then compared with SEND tms");
		System.out.println("  * RECEIVE delay is recorded when STD message is recevied and compared with 'Generated' tms in the msg");

		System.out.println(
				"\nThe main output is a series of json-objects, one pr hour with a summary of the delays/sizes.");
		System.out.println(
				"The output is meant to be easy to read for humans and easy to parse for Splunk, etc. The OPTIONS allow you ");
		System.out.println("to investigate the delays in more detail.");

		System.out.println(
				"\nSince generated tms inside the message (RECEIVE case) can come from an endpoint with a clock skewed");
		System.out.println("compared to this endpoint, we might get negative RECIEVE dealys. Those are not counted, but can be");
		System.out.println(
				"listed using the -c option. The -o option will list all messages that exceed the limit in seconds.");
		System.out.println(
				"The -p option will give a summary of the traffic for each opposite endpoint pr hour. Most data in the output");
		System.out.println(
				"is self-explanatory, but the 'troubleIndex' is not. The index is calculated like this:");
		// This formula is the one logOpposite computes; keep the two in step when either changes.
		System.out.println("  troubleIndex = overrepresentation * limitFreqOfEndpoint * limitCount * limitAvgIndex / 100");
		System.out.println("     overrepresentation is 100 if limits are not overrepresented nor underrepresented");
		System.out.println("     limitFreqOfEndpoint is 100 if all traffic to the endpoint exceed the limit");
		System.out.println("     limitCount is simply the number of messages that exceed the limit");
		System.out.println("     limitAvgIndex is the index (1-100) where 1 is limitAvg == limit, and 100 is limitAvg >= 600s");
		System.out.println("The higher the index, the worse the problem is.");
	}

	private static void processDirectory(String dir) throws IOException {
		File fileDir = new File(dir);

		if (fileDir.isDirectory()) {
			List<Path> logFiles;
			try (Stream<Path> files = Files.list(Path.of(dir))) {
				// The whole file name must match; for example "ecp.log", "ecp.log.1.gz" and
				// "edx.log" are kept, but "ecp-2.log" is not.
				logFiles = files
					.filter(p -> p.getFileName().toString().matches("ecp.(log|.*gz)|edx(.*log|.*gz)"))
					// sorted by file modification time, oldest first
					.sorted((o1, o2) -> Long.compare(o1.toFile().lastModified(), o2.toFile().lastModified()))
					.collect(Collectors.toList());
			}
			// Files are processed oldest first because events pair across lines: a size line must
			// come before its send line, and a send line before its ack, or the later line finds
			// nothing to attach to.
			for (Path p : logFiles) {

				try {
					if (p.toString().endsWith("gz")) {
						// compressed log files
						processGZIP(p);

					} else {
						processPlainText(p.toString());
					}
				} catch (IOException e) {
					// A read failure is printed and skipped, so the remaining files are still
					// processed.
					e.printStackTrace();
				}

			}

		} else {
			System.err.println("Input argument " + fileDir + " is not a directory - exiting");
			System.exit(1);
		}

	}

	private static void processGZIP(Path p) throws IOException {

		// Closing the decoder also closes the streams it wraps; the try block closes all three in
		// reverse order.
		try (InputStream fileStream = new FileInputStream(p.toFile());
				InputStream gzipStream = new GZIPInputStream(fileStream);
				Reader decoder = new InputStreamReader(gzipStream, StandardCharsets.UTF_8)) {
			new BufferedReader(decoder)
					.lines()
					.forEach(s -> {
						processLogLine(s);
					});
		}

	}

	private static void processPlainText(String log) {

		// Bytes that are not UTF-8 are replaced, as in processGZIP, so such a line does not end the
		// reading of the file.
		try (Reader decoder = new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8);
				Stream<String> stream = new BufferedReader(decoder).lines()) {
			stream.forEach(s -> {
				processLogLine(s);
			});
		} catch (IOException e) {
			// A file that cannot be opened or read is reported, and the caller moves on to the
			// next file.
			e.printStackTrace();
		}

	}

	private static void processLogLine(String s) {

		try {
			// Skips lines that do not begin with a timestamp ("202..."), such as continuation lines.
			if (s == null || s.length() <= 20 || !s.startsWith("202")) {
				return;
			}

			// Only the digits of the first 23 characters are kept, so separators drop out; tmsF
			// then needs exactly 17 digits in yyyyMMddHHmmssSSS order, and any other count throws
			// DateTimeParseException, which is caught below.
			long tms = Long.parseLong(s.substring(0, 23).replaceAll("[^\\d]", ""));

			// In send mode, MSG-01 records the size, MSG-11 records the send time and broker, and
			// MSG-09 or MSG-10 records the ack time; the delay is the ack time minus the send
			// time.
			if (snd) {
				if (s.contains("MSG-01") && s.contains("STANDARD_MESSAGE") && s.contains("payloadSize=")) {
					// Sent (reg) message size
					long payloadSize = EcpEdxLog.findPayloadSizeInLogLine(s);
					long generatedTms = EcpEdxLog.findGeneratedTmsInLogLine(s);
					String receiverCode = EcpEdxLog.findReceiverCodeInLogLine(s);
					// A long concatenated with a String gives text, so generated tms 12345 and
					// receiver ABC give the key "12345ABC"; the MSG-11 branch builds its key the
					// same way to find the size.
					String key = generatedTms + receiverCode;
					mapRCplusGTMStoPayloadSize.put(key, payloadSize);

				} else if (s.contains("MSG-11") && s.contains("STANDARD_MESSAGE")) {
					// Sent (reg) message
					String messageId = EcpEdxLog.findMessageIDInLogLine(s);
					Message message = new Message(messageId, true);
					// The log time is read as UTC and stored as epoch milliseconds, which becomes
					// the start time of the send delay.
					message.setTmpTms(LocalDateTime.parse("" + tms, tmsF).toInstant(ZoneOffset.UTC).toEpochMilli());
					message.setBroker(EcpEdxLog.findUploadBrokerInLogLine(s));
					// Get the payload size of this reg msg, keyed by generated tms + receiver code
					long generatedTms = EcpEdxLog.findGeneratedTmsInLogLine(s);
					String receiverCode = EcpEdxLog.findReceiverCodeInLogLine(s);
					String key = generatedTms + receiverCode;
					Long payloadSize = mapRCplusGTMStoPayloadSize.get(key);
					// With no earlier MSG-01 line for the key, the message keeps the byte count
					// that Message starts with.
					if (payloadSize != null) {
						message.setBytes(payloadSize);
					}

					sndMsgMap.put(messageId, message);

				} else if (s.contains("MSG-09") || s.contains("MSG-10")) {
					// Received sent message ack
					String messageId = EcpEdxLog.findMessageIDInLogLine(s);
					Message message = sndMsgMap.get(messageId);
					// Acks for ids with no earlier MSG-11 line are ignored; if a message gets both
					// an MSG-09 and an MSG-10 ack, the later line overwrites its end time and
					// delay.
					if (message != null) {
						message.setTms(
								LocalDateTime.parse("" + tms, tmsF).toInstant(ZoneOffset.UTC).toEpochMilli());
						// For example, sent at 12:00:00.000 and acked at 12:00:02.500 gives 2500
						// ms.
						message.setMs(message.getTms() - message.getTmpTms());
						// The hour key comes from the ack time, so a message is counted in the
						// hour its ack arrived, not the hour it was sent.
						message.setTmsHour(
								Long.parseLong(
										ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC).format(tmsHourF)));
						message.setReceiver(EcpEdxLog.findReceiverCodeInLogLine(s));
						message.setSender(EcpEdxLog.findSenderCodeInLogLine(s));
					}
				}

			} else { // rcv
				// In receive mode, MSG-08 supplies the download broker, and MSG-02 supplies the
				// size, the timestamps and the delay.
				if (s.contains("MSG-08") && s.contains("STANDARD_MESSAGE")) {
					// Received standard message
					String messageId = EcpEdxLog.findMessageIDInLogLine(s);
					Message message = rcvMsgMap.get(messageId);
					if (message == null) {
						message = new Message(messageId, false);
						rcvMsgMap.put(messageId, message);
					}
					message.setBroker(EcpEdxLog.findDownloadBrokerInLogLine(s));
					rcvMsgMap.put(messageId, message);

				} else if (s.contains("MSG-02") && s.contains("STANDARD_MESSAGE") && s.contains("payloadSize=")) {
					// Recieved (finished) message size
					long payloadSize = EcpEdxLog.findPayloadSizeInLogLine(s);
					String messageId = EcpEdxLog.findMessageIDInLogLine(s);
					Message message = rcvMsgMap.get(messageId);
					if (message == null) {
						message = new Message(messageId, false);
						rcvMsgMap.put(messageId, message);
					}
					message.setBytes(payloadSize);

					// Calc latency transfer
					long rcvStartEpochMs = EcpEdxLog.findGeneratedTmsInLogLine(s);
					// The start time is the generated tms read from the line, measured by the
					// sending side's clock, so a clock running ahead there makes the delay below
					// negative.
					message.setTmpTms(rcvStartEpochMs);
					long rcvEndEpochMs = LocalDateTime.parse("" + tms, tmsF)
							.toInstant(ZoneOffset.UTC).toEpochMilli();
					message.setTms(rcvEndEpochMs);
					message.setMs(message.getTms() - message.getTmpTms()); // possibly negative
					message.setTmsHour(
							Long.parseLong(
									ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC).format(tmsHourF)));
					message.setReceiver(EcpEdxLog.findReceiverCodeInLogLine(s));
					message.setSender(EcpEdxLog.findSenderCodeInLogLine(s));
				}
			}

			// Save newest and oldest tms
			if (tms < oldestEcpTms) {
				oldestEcpTms = tms;
			}
			if (tms > newestEcpTms) {
				newestEcpTms = tms;
			}

		} catch (NumberFormatException | DateTimeParseException ex) {
			System.err.println("Error occurred: " + ex + " with input text: " + s);
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Stats
	///////////////////////////////////////////////////////////////////////////////

	private static void print(ZonedDateTime startTms, ZonedDateTime endTms) throws IOException {

		// Without -h, matchTms and matchDate are never read. With -h they name the previous whole
		// hour in UTC; for example, a run at 14:05 UTC selects the hour 13:00 of the same day.
		ZonedDateTime matchTms = Instant.now().atZone(ZoneOffset.UTC);
		int matchDate = 0;
		if (prevHour) {
			matchTms = matchTms.minusHours(1).truncatedTo(ChronoUnit.HOURS);
			matchDate = Integer.parseInt(matchTms.format(dateF));
		}

		ZonedDateTime tms = startTms;
		// The first pass starts at startTms, which may be partway through an hour, and each later
		// pass starts on a whole hour; an hour is summarized only if its start is before endTms.
		while (tms.compareTo(endTms) < 0) {
			if (prevHour) {
				// With -h, every hour except the selected one is skipped, so at most one summary
				// line is printed.
				if (Integer.parseInt(tms.format(dateF)) != matchDate || tms.getHour() != matchTms.getHour()) {
					tms = tms.truncatedTo(ChronoUnit.HOURS).plusHours(1);
					continue;
				}
			}

			// Stats for current hour
			long hourKey = Long.parseLong(tms.format(tmsHourF));

			Map<String, Message> msgMap = snd ? sndMsgMap : rcvMsgMap;
			// Negative delays are left out. Both message maps are keyed by the id each Message was
			// built with, so toMap never sees a duplicate key.
			Map<String, Message> hourMap = msgMap.values().stream()
					.filter(m -> m.getTmsHour() == hourKey && m.getMs() >= 0)
					.collect(Collectors.toMap(Message::getMessageId, m -> m));
			// Multiplying by 1000L keeps the threshold in long arithmetic; with -l10 it is 10000
			// ms, and a message at exactly that value counts.
			Map<String, Message> limitMap = hourMap.values().stream()
					.filter(m -> m.getMs() >= limit * 1000L)
					.collect(Collectors.toMap(Message::getMessageId, m -> m));

			// A summary line is printed even for an hour with no messages, and all its values are
			// then 0 because of orElse(0).
			System.out.print(
					logHOURSummary(tms, hourMap, limitMap, snd));

			if (limitFile != null) {
				logLimits(limitMap);
			}

			if (oppositeFile != null) {
				logOpposite(tms, hourMap, limitMap);
			}

			// Clock skew is written only in receive mode, where the delay compares this endpoint's
			// time with a time generated elsewhere.
			if (clockSkewFile != null && rcv) {
				// negative delays are excluded from hourMap, so select them from all messages of this hour
				Map<String, Message> rcvNegMap = msgMap.values().stream()
						.filter(m -> m.getTmsHour() == hourKey && m.getMs() < 0)
						.collect(Collectors.toMap(Message::getMessageId, m -> m));

				logClockSkew(rcvNegMap);
			}

			// Moves to the start of the next whole hour, so the partial first hour is covered only
			// once.
			tms = tms.truncatedTo(ChronoUnit.HOURS).plusHours(1);
		}
	}

	private static StringBuffer logHOURSummary(ZonedDateTime tms, Map<String, Message> hourMap,
			Map<String, Message> limitMap, boolean snd) {

		long cntTot = hourMap.size();
		long cntLim = limitMap.size();
		// Averages are truncated to whole numbers, and an empty map gives 0 rather than an
		// exception.
		long avgMs = (long) hourMap.values().stream().mapToLong(Message::getMs).average().orElse(0);
		long avgMsLim = (long) limitMap.values().stream().mapToLong(Message::getMs).average().orElse(0);
		long maxMs = hourMap.values().stream().mapToLong(Message::getMs).max().orElse(0);
		long avgKB = (long) hourMap.values().stream().mapToLong(Message::getKB).average().orElse(0);
		long avgKBLim = (long) limitMap.values().stream().mapToLong(Message::getKB).average().orElse(0);
		long maxKB = hourMap.values().stream().mapToLong(Message::getKB).max().orElse(0);
		// Throughput is derived from the averages, not from the rate of each message; for example,
		// avgKB 500 and avgMs 2000 give 1000*500/2000 = 250 KB/s. The zero check avoids dividing
		// by zero.
		long avgKBs = avgMs == 0 ? 0 : (1000 * avgKB) / avgMs;
		long avgKBsLim = avgMsLim == 0 ? 0 : (1000 * avgKBLim) / avgMsLim;

		StringBuffer sb = new StringBuffer();
		// The padding from String.format only adds whitespace before the numbers, so each line
		// stays valid JSON while its columns line up.
		sb
				.append("{ \"timestamp\": \"").append(tms.format(jsonF))
				.append("\", ").append("\"direction\": \"").append(snd ? "snd" : "rcv")
				.append("\", ").append("\"cnt\": ").append(String.format("%4d", cntTot))
				.append(", ").append("\"avgMs\": ").append(String.format("%6d", avgMs))
				.append(", ").append("\"avgKB\": ").append(String.format("%5d", avgKB))
				.append(", ").append("\"avgKBs\": ").append(String.format("%5d", avgKBs))
				.append(", ").append("\"cntLim\": ").append(String.format("%4d", cntLim))
				.append(", ").append("\"avgMsLim\": ").append(String.format("%6d", avgMsLim))
				.append(", ").append("\"avgKBLim\": ").append(String.format("%5d", avgKBLim))
				.append(", ").append("\"avgKBsLim\": ").append(String.format("%5d", avgKBsLim))
				.append(", ").append("\"maxMs\": ").append(String.format("%7d", maxMs))
				.append(", ").append("\"maxKB\": ").append(String.format("%5d", maxKB))
				.append(" }\n");

		return sb;
	}

	private static void logLimits(Map<String, Message> limitMap) throws IOException {
		StringBuffer sb = new StringBuffer();

		// Entries are written in order of their end time, that is, the ack time when sending or
		// the receive time when receiving.
		for (Message message : limitMap.values()
				.stream()
				.sorted(Comparator.comparingLong(Message::getTms))
				.collect(Collectors.toList())) {

			sb.append("{ \"timestamp\": \"")
					.append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC)
							.format(jsonF))
					.append("\", ").append("\"direction\": \"").append(message.getDirection())
					.append("\", ").append("\"msgId\": \"")
					.append(message.getMessageId())
					.append("\", ").append("\"ms\": ").append(String.format("%6d", message.getMs()))
					.append(", ").append("\"KB\": ").append(String.format("%5d", message.getKB()))
					.append(", ").append("\"KBs\": ")
					.append(String.format("%5d", 1000 * message.getKB() / message.getMs()))
					.append(", ").append("\"measureEP\": \"").append(message.getMeasureEP())
					.append("\", ").append("\"broker\": \"").append(message.getBroker())
					.append("\", ").append("\"oppositeEP\": \"").append(message.getOppositeEP())
					.append("\"").append(" }\n");
		}

		// The append happens once per summarized hour, even when the text is empty.
		Files.writeString(limitFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
	}

	private static void logClockSkew(Map<String, Message> negMap) throws IOException {
		// Nothing is written for an hour that has no negative delays.
		if (negMap.size() > 0) {
			StringBuffer sb = new StringBuffer();

			for (Message message : negMap.values()
					.stream()
					.sorted(Comparator.comparingLong(Message::getTms))
					.collect(Collectors.toList())) {

				sb
						.append("{ \"timestamp\": \"")
						.append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC)
								.format(jsonF))
						.append("\", ").append("\"direction\": \"").append(message.getDirection())
						.append("\", ").append("\"msgId\": \"").append(message.getMessageId())
						.append("\", ").append("\"ms\": ").append(String.format("%6d", message.getMs()))
						.append(", ").append("\"measureEP\": \"").append(message.getMeasureEP())
						.append("\", ").append("\"oppositeEP\": \"").append(message.getOppositeEP())
						.append("\"").append(" }\n");
			}

			Files.writeString(clockSkewFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
		}
	}

	private static void logOpposite(ZonedDateTime tms, Map<String, Message> hourMap, Map<String, Message> limitMap)
			throws IOException {
		// Each grouping is built from the same messages keyed by opposite endpoint, so the hour
		// maps share their keys, and the limit maps hold a subset of them.
		Map<String, Integer> hourCountMap = hourMap.values()
				.stream()
				.collect(Collectors.groupingBy(Message::getOppositeEP,
						Collectors.summingInt(m -> 1)));
		int totalCount = hourCountMap.values().stream().mapToInt(Integer::intValue).sum();
		Map<String, Long> hourMsMap = hourMap.values()
				.stream()
				.collect(Collectors.groupingBy(Message::getOppositeEP,
						Collectors.summingLong(Message::getMs)));
		Map<String, Long> hourKBMap = hourMap.values()
				.stream()
				.collect(Collectors.groupingBy(Message::getOppositeEP,
						Collectors.summingLong(Message::getKB)));
		Map<String, Integer> limitCountMap = limitMap.values()
				.stream()
				.collect(Collectors.groupingBy(Message::getOppositeEP,
						Collectors.summingInt(m -> 1)));
		int totalLimitCount = limitCountMap.values().stream().mapToInt(Integer::intValue).sum();
		Map<String, Long> limitMsMap = limitMap.values()
				.stream()
				.collect(Collectors.groupingBy(Message::getOppositeEP,
						Collectors.summingLong(Message::getMs)));
		Map<String, Long> limitKBMap = limitMap.values()
				.stream()
				.collect(Collectors.groupingBy(Message::getOppositeEP,
						Collectors.summingLong(Message::getKB)));

		StringBuffer sb = new StringBuffer();

		// The endpoint lines of an hour come out in no fixed order, because groupingBy promises no
		// key order.
		for (String oppositeEP : hourCountMap.keySet()) {
			long count = hourCountMap.get(oppositeEP);
			// The count is at least 1, because the key came from a grouping of at least one
			// message, so this division is safe.
			long avgMs = hourMsMap.get(oppositeEP) / count;
			long avgKB = hourKBMap.get(oppositeEP) / count;
			long avgKBs = avgMs == 0 ? 0 : (1000 * avgKB) / avgMs;
			// All percentages use integer division; for example, 30 of 120 messages gives 25.
			long freqAll = 100 * count / totalCount;

			long countLim = limitCountMap.getOrDefault(oppositeEP, 0);
			long avgMsLim = countLim == 0 ? 0 : limitMsMap.getOrDefault(oppositeEP, 0L) / countLim;
			long avgKBLim = countLim == 0 ? 0 : limitKBMap.getOrDefault(oppositeEP, 0L) / countLim;
			long avgKBsLim = avgMsLim == 0 ? 0 : (1000 * avgKBLim) / avgMsLim;
			long freqLimitAll = totalLimitCount == 0 ? 0 : 100 * countLim / totalLimitCount;
			// This compares the endpoint's share of the over-limit messages with its share of all
			// messages; for example, 6 of 12 over-limit messages (50) against 25 gives 200, and
			// 100 means the two shares are equal.
			long limitOverrepresentation = freqAll == 0 ? 0 : 100 * freqLimitAll / freqAll;
			long freqLimitSelf = 100 * countLim / count;

			// troubleIndex, see the explanation in usage()
			int limitMs = limit * 1000;
			long avgLimLimDiff = avgMsLim - limitMs;
			// This is 0 when the average over-limit delay does not exceed the limit, and 100 once
			// it exceeds the limit by 600 s or more; otherwise it grows linearly from 1. For
			// example, with limit 5 and avgMsLim 65000, the difference of 60000 gives 1 +
			// 99*60000/600000 = 10.
			long limitAvgIndex = avgLimLimDiff <= 0 ? 0
					: (avgLimLimDiff >= 600 * 1000 ? 100 : 1 + 99 * avgLimLimDiff / (600 * 1000));
			// Continuing the example, with freqLimitSelf 20 (6 of 30) and 6 over-limit messages,
			// the index is 200*20*6*10/100 = 2400; an endpoint with no over-limit messages always
			// gets 0.
			long troubleIndex = limitOverrepresentation * freqLimitSelf * countLim * limitAvgIndex / 100;

			sb
					.append("{ \"timestamp\": \"").append(tms.format(jsonF))
					.append("\", ").append("\"endpoint\": \"").append(oppositeEP)
					.append("\", ").append("\"cnt\": ").append(String.format("%4d", count))
					.append(", ").append("\"avgMs\": ").append(String.format("%6d", avgMs))
					.append(", ").append("\"avgKB\": ").append(String.format("%5d", avgKB))
					.append(", ").append("\"avgKBs\": ").append(String.format("%5d", avgKBs))
					.append(", ").append("\"freq\": ").append(String.format("%3d", freqAll))
					.append(", ").append("\"cntLim\": ").append(String.format("%4d", countLim))
					.append(", ").append("\"avgMsLim\": ").append(String.format("%6d", avgMsLim))
					.append(", ").append("\"avgKBLim\": ").append(String.format("%5d", avgKBLim))
					.append(", ").append("\"avgKBsLim\": ").append(String.format("%5d", avgKBsLim))
					.append(", ").append("\"freqLim\": ").append(String.format("%3d", freqLimitAll))
					.append(", ").append("\"freqLimSelf\": ").append(String.format("%3d", freqLimitSelf))
					.append(", ").append("\"troubleIndex\": ").append(String.format("%8d", troubleIndex))
					.append("")
					.append(" }\n");

		}

		// All endpoints of the hour are appended in a single write, once per summarized hour.
		Files.writeString(oppositeFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
	}

}
