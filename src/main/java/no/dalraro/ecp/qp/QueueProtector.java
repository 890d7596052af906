/*
 * Guards a JMS queue against floods of messages. Each round browses the queue without consuming
 * and tallies messages per sender header, per age in seconds and per internalType in the shared
 * static maps. From those tallies it decides between monitoring and burst protection. Protection
 * starts only when the queue holds at least maxMessagesInQueue messages, some sender exceeds
 * maxPrSender and some message is older than maxAgeSeconds; then, unless -d is given,
 * Protect.consume drains old messages of the browsed senders and DELIVERY_ACKNOWLEDGEMENT messages
 * are consumed. parseOptions must run first because every later step reads the static settings it
 * fills, and with -f rounds repeat every 10 seconds on a fresh connection.
 */
package no.dalraro.ecp.qp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;

import no.dalraro.ecp.AMQPConnector;
import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.Broker;

public class QueueProtector {
	private static final String VERSION = "v1.0.4";

	/**
	 * Passed as the transacted flag to createSession; with AUTO_ACKNOWLEDGE the session
	 * acknowledges each received message itself, with no commit needed.
	 */
	private static final Boolean NON_TRANSACTED = Boolean.FALSE;

	/**
	 * Per-round tallies filled by processBrowse and replaced with empty TreeMaps at the start of
	 * every round, so each decision reflects one browse only.
	 */
	private static Map<String, Integer> antallMeldingerPrSender;
	private static Map<Long, Integer> antallMeldingerPrAlderISekunder;
	private static Map<String, Integer> antallMeldingerPrInternalType;

	// static params specified from cmdline
	private static boolean verbose = false;
	private static boolean dryrun = false;
	/**
	 * Set by -s<n> and clamped to 0..300; a sender counts as over the limit only when its count is
	 * strictly greater.
	 */
	private static int maxPrSender = 50;			// dersom sender har flere enn 50 meldinger i ecp.endpoint.download -> BurstProtection
	/**
	 * Set by -t<n> and clamped to 1..86400; only ages strictly above it count, so with 30 a
	 * message aged exactly 30 s is not too old.
	 */
	private static int maxAgeSeconds = 30;			// dersom eldste melding er eldre enn 'maxAgeSeconds' sekunder -> BurstProtection
	/**
	 * Set by -x<n> and clamped to 0..400; protection needs the browsed count to reach at least
	 * this value, so 0 removes this condition.
	 */
	private static int maxMessagesInQueue = 100;	// dersom det er X meldinger eller flere i ecp.endpoint.download -> BurstProtection
	/**
	 * Set by -f; keeps main looping with a 10 second pause and turns on the change/hourly filter
	 * for monitor logging.
	 */
	private static boolean continuous = false;
	/**
	 * Set by -c; handed to Protect.consume and Protect.processConsume together with directory.
	 */
	private static String receiverCode = "REPLACE";
	/**
	 * Set by -S; names the string property read from each browsed message for the per-sender
	 * tally, and is also handed to Protect.consume.
	 */
	private static String senderHeader = "senderCode";
	/**
	 * Set by -o; when null or when the file does not exist, logStateToJson writes nothing.
	 */
	private static File summaryFile;
	/**
	 * Set by -m; handed unchanged to Protect, so it stays null when -m is not given.
	 */
	private static File directory;
	private static String queueName = "ecp.endpoint.download";		// -q <queuename> overrides this default queue

	/**
	 * Will show usage and exit with code 1
	 * @param showUsage
	 */
	private static void exit(boolean showUsage) {
		// Bad arguments get the usage text; the other branch prints only a connection tip. Either
		// way the JVM stops with status 1, so callers never get control back.
		if (showUsage) {
			usage();
		} else {
			System.out.println(Utils.e() + "Tip: If you want to run without SSL, check that interalBroker.useAuthentication=false in ecp-/edx.properties or specify AMQP-URL directly. You can try to add user/pass in the URL.");
		}

		System.exit(1);
	}

	/**
	 * Analyse cmdline parameters starting with '-'
	 * Will populate static parameters used later
	 * @param initialArgs
	 * @return String[] cleaned from options
	 */
	private static String[] parseOptions(String[] initialArgs) {
		// Options match by prefix, so '-verbose' counts as -v. Options -s, -t and -x carry their
		// number glued on ('-s60'), while -c, -q, -o, -m and -S take the next argument. Any other
		// argument, including an unknown '-z', is kept as positional.
		List<String> args = new ArrayList<>();
		// At most one of these flags is set at a time. The following argument becomes the value
		// even if it starts with '-', so '-o -v' makes '-v' the summary file name. A value option
		// given last leaves its default untouched.
		boolean nextArgIsJSONfile = false;
		boolean nextArgIsDirectory = false;
		boolean nextArgIsQueuename = false;
		boolean nextArgIsReceiverCode = false;
		boolean nextArgIsSenderHeader = false;

		for (int i = 0; i < initialArgs.length; i++) {
			if (nextArgIsJSONfile) {
				summaryFile = Utils.checkFile(initialArgs[i], true);
				nextArgIsJSONfile = false;
			} else if (nextArgIsDirectory) {
				directory = Utils.checkDirectory(initialArgs[i], true);
				nextArgIsDirectory = false;
			} else if (nextArgIsQueuename) {
				queueName = initialArgs[i];
				nextArgIsQueuename = false;
			} else if (nextArgIsReceiverCode) {
				receiverCode = initialArgs[i];
				nextArgIsReceiverCode = false;
			} else if (nextArgIsSenderHeader) {
				senderHeader = initialArgs[i];
				nextArgIsSenderHeader = false;
			} else {
				// first process recognised options
				if (initialArgs[i].startsWith("-v")) {
					verbose = true;
				} else if (initialArgs[i].startsWith("-d")) {
					dryrun = true;
				} else if (initialArgs[i].startsWith("-s")) {
					// Integer.parseInt throws NumberFormatException for a bare '-s' or '-sx', and
					// that exception escapes parseOptions and main.
					maxPrSender = Integer.parseInt(initialArgs[i].substring(2));
					if (maxPrSender > 300) {
						System.out.println(Utils.w() + "Max messages per sender is set to " + maxPrSender + " - which is too high. Will set it to 300");
						maxPrSender = 300;
					} else if (maxPrSender < 0) {
						System.out.println(Utils.w() + "Max messages per sender is set to " + maxPrSender + " - which is too low. Will set it to 0");
						maxPrSender = 0;
					}
				} else if (initialArgs[i].startsWith("-t")) {
					maxAgeSeconds = Integer.parseInt(initialArgs[i].substring(2));
					if (maxAgeSeconds > 86400) {
						System.out.println(Utils.w() + "Max age in seconds is set to " + maxAgeSeconds + " - which is too high. Will set it to 86400 (24h)");
						maxAgeSeconds = 86400;
					} else if (maxAgeSeconds < 1) {
						System.out.println(Utils.w() + "Max age in seconds is set to " + maxAgeSeconds + " - which is too low. Will set it to 1");
						maxAgeSeconds = 1;
					}
				} else if (initialArgs[i].startsWith("-x")) {
					maxMessagesInQueue = Integer.parseInt(initialArgs[i].substring(2));
					if (maxMessagesInQueue > 400) {
						System.out.println(Utils.w() + "Max messages in queue is set to " + maxMessagesInQueue + " - which is too high. Will set it to 400");
						maxMessagesInQueue = 400;
					} else if (maxMessagesInQueue < 0) {
						System.out.println(Utils.w() + "Max messages in queue is set to " + maxMessagesInQueue + " - which is too low. Will set it to 0");
						maxMessagesInQueue = 0;
					}
				} else if (initialArgs[i].startsWith("-f")) {
					continuous = true;
				} else if (initialArgs[i].startsWith("-c")) {
					nextArgIsReceiverCode = true;
				} else if (initialArgs[i].startsWith("-q")) {
					nextArgIsQueuename = true;
				} else if (initialArgs[i].startsWith("-o")) {
					nextArgIsJSONfile = true;
				} else if (initialArgs[i].startsWith("-m")) {
					nextArgIsDirectory = true;
				} else if (initialArgs[i].startsWith("-S")) {
					nextArgIsSenderHeader = true;
				} else {
					// not an option, must be arg
					args.add(initialArgs[i]);
				}
			}
		}

		return args.toArray(new String[0]);
	}

	public static void main(String[] args) throws IOException {
		// QP -r [restore options] DIRECTORY BROKER: the rest of the arguments go to QueueRestore
		if (args.length > 0 && args[0].equals("-r")) {
			// -r is recognised only as the very first argument; everything after it, options
			// included, goes to QueueRestore and none of the settings here are parsed.
			QueueRestore.main(Arrays.copyOfRange(args, 1, args.length));
			return;
		}

		// first strip options
		args = parseOptions(args);

		// need 1 to 3 args
		if (args.length < 1) {
			// With no positional argument the program prints usage and ends here.
			exit(true);
		}

		// The first positional argument is the broker URL or config path, and the optional second
		// and third are the keystore file and password; any further positional arguments are
		// ignored.
		Map<String, String> config = AMQPConnector.findBrokerConfig(args[0], args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null, verbose);
		
		if (verbose) {
			System.out.println(Utils.i() + "Starting QueueProtector " + VERSION + " - have deduced from options this AMQP-URL: " + config.get("url"));
		}

		Connection connection = null;
		Session session = null;
		// Only the first round skips the 10 second sleep.
		boolean firstRound = true;
		// Carries state across rounds: whether the previous round protected, and the hour of the
		// last monitor log.
		LoopStates loopStates = new LoopStates(false, 0l);

		do {
			try {
				if (firstRound) {
					firstRound = false;
				} else {
						// An interrupt during this sleep throws InterruptedException, which the
						// catch below reports like any other error.
						Thread.sleep(10000);
					}

				// a new connection for every round ensures we have a fresh connection
				connection = Broker.createAndStartConnection(config);
				// AUTO_ACKNOWLEDGE, since Protect.consume does not acknowledge what it receives
				session = connection.createSession(NON_TRANSACTED, Session.AUTO_ACKNOWLEDGE);

				// start listening to a queue
				Queue queue = session.createQueue(queueName);

				// browse all messages in queue
				antallMeldingerPrSender = new TreeMap<>();
				antallMeldingerPrInternalType = new TreeMap<>();
				antallMeldingerPrAlderISekunder = new TreeMap<>();
				// Browsing must finish before the three counts below are derived, since they read
				// the maps it fills.
				int browserCounter = browseQueueAndUpdateCounters(session, queue);
				// Example: tallies {A=60, B=10} with maxPrSender 50 give 1 sender over the limit.
				int antallSendereMedMerEnnMaxPrSenderMeldinger = (int)antallMeldingerPrSender.values().stream().filter(i -> i > maxPrSender).count();
				// Sums the tallies for ages strictly above maxAgeSeconds: {5=3, 31=2, 120=1} with
				// 30 gives 3.
				int antallMeldingerEldreEnnMaxAge = antallMeldingerPrAlderISekunder.entrySet().stream().filter(entry -> entry.getKey() > maxAgeSeconds).mapToInt(entry -> entry.getValue()).sum();
				// Reported only in the console line; it takes no part in the monitor/protect
				// decision.
				int antallMeldingerMedDeliveryAck = antallMeldingerPrInternalType.getOrDefault("DELIVERY_ACKNOWLEDGEMENT", 0);
				boolean inMonitorState = isInMonitorState(browserCounter, antallSendereMedMerEnnMaxPrSenderMeldinger, antallMeldingerEldreEnnMaxAge, antallMeldingerMedDeliveryAck);

				if (inMonitorState) {
					// Monitor rounds never consume; in continuous mode the JSON line is throttled.
					considerLogMonitorToJson(loopStates, browserCounter, antallSendereMedMerEnnMaxPrSenderMeldinger, antallMeldingerEldreEnnMaxAge);
				} else {
					System.out.println(Utils.i() + "Starting burst protection - because " + antallSendereMedMerEnnMaxPrSenderMeldinger + " senders have more than " + maxPrSender + " messages in queue, and because there are messages older than " + maxAgeSeconds + " seconds in queue");
					// In a dry run nothing is consumed, no JSON line is written for this round,
					// and the protect flag in loopStates is left unchanged.
					if (dryrun) {
						System.out.println(Utils.i() + "Dryrun - will not consume messages, burst protection is disabled. Remove option -d to enable.");
					}
				}

				// Both consumption steps use the session opened this round; it and its connection
				// are closed in finally before any next sleep.
				if (!inMonitorState && !dryrun) {
					// BURST PROTECTION: We must read, then close connection quickly

					// konsumer en og en
					long startTime = System.currentTimeMillis();
					// Drains every sender seen while browsing, including senders at or below
					// maxPrSender, of messages older than maxAgeSeconds.
					int consumeCounterSenders = Protect.consume(session, queue, directory, antallMeldingerPrSender.keySet(), maxAgeSeconds, senderHeader, receiverCode);

					// konsumer DELIVERY ACK-ene
					MessageConsumer consumer = session.createConsumer(queue, AMQPConnector.buildSelector("ALL", null, null, null, null, "DELIVERY_ACKNOWLEDGEMENT"));
					// The ACK consumer is created only after Protect.consume returns, so its count
					// is kept separately and added afterwards.
					int consumeCounterAcks = 0;

					while (true) {
						// Waits at most 100 ms; null means no matching message arrived in that
						// time and ends the drain, while ACKs that keep arriving keep the loop
						// going.
						Message message = consumer.receive(100);
						if (message == null) {
							break;
						}

						// Uses the same directory and receiverCode as the sender drain.
						Protect.processConsume(message, directory, receiverCode);
						consumeCounterAcks++;
					}

					int consumeCounter = consumeCounterSenders + consumeCounterAcks;
					System.out.println(Utils.i() + "Consumed " + consumeCounter + " messages");

					long totalTime = System.currentTimeMillis() - startTime;
					// Integer division guarded against zero: 2000 ms over 400 messages gives 5,
					// and over 0 messages gives 0.
					long msPrConsume = consumeCounter == 0 ? 0 : totalTime / consumeCounter;
					logProtectStateToJson(browserCounter, antallSendereMedMerEnnMaxPrSenderMeldinger, antallMeldingerEldreEnnMaxAge, consumeCounter, msPrConsume);
					// Makes the next monitor round in continuous mode log at once, which marks
					// when the burst ended.
					loopStates.setLastLoopState(true);
				}
			} catch (Exception ex) {
				// Any failure, including a broken connection or an interrupted sleep, ends only
				// this round; with -f the loop carries on.
				System.out.println(Utils.e() + "Error occurred: " + ex);
			} finally {
				if (connection != null) {
					try {
						// Under JMS, closing the connection also closes its sessions, so the later
						// session.close has nothing left to do.
						connection.close();
						// The session is null when the first round failed before creating it.
						if (session != null) {
							session.close();
						}
					} catch (JMSException e) {
						System.out.println(Utils.e() + "Error occurred while close JMS-connection:" + e);
					}
				}
			}
		} while (continuous);
	}

	/**
	 * Bruker QueueBrowser (skal ikke ta lock) og oppdaterer variablene 
	 * antallMeldingerPrSender (telling av antall meldinger pr senderCode)
	 * antallMeldingerPrInternalType (telling av antall meldinger pr internalTyp) samt
	 * antallMeldingerPrAlderISekunder (telling av antall meldinger pr alder i sekunder)
	 * men returnerer også antall meldinger.
	 * 
	 * @param session er allerede opprettet jmsSession
	 * @param queue er allerede opprettet jmsQueue
	 * 
	 * @return browserCounter er antall meldinger
	 * @throws JMSException
	 */
	private static int browseQueueAndUpdateCounters(Session session, Queue queue) throws JMSException {
		// browse all messages in queue
		QueueBrowser browser = session.createBrowser(queue);
		// A browser only reads, so messages stay in the queue, and the counts may miss messages
		// that arrive or leave during the walk.
		Enumeration<?> messages = browser.getEnumeration();
		int browserCounter = 0;

		// Every element is counted, even those whose properties lack a sender or internalType.
		while (messages.hasMoreElements()) {
			Object melding = messages.nextElement();
			processBrowse((Message)melding);
			browserCounter++;
		}

		browser.close();

		return browserCounter;
	}

	/**
	 * Vil undersøke melding og lagre relevante ting til statistikk
	 * @param msg
	 * @throws JMSException
	 */
	private static void processBrowse(Message msg) throws JMSException {
		// An exception here ends the whole browse, which main reports as a round error.
		LocalDateTime ldt = AMQPConnector.tmsLDT(msg); // lar denne kaste exception
		long ageSeconds = 0;
		// A missing timestamp leaves age 0, so such messages never count as too old.
		if (ldt != null) {
			// Whole seconds against current UTC time, truncated: a message stamped 30.9 s ago gets
			// age 30.
			ageSeconds = ChronoUnit.SECONDS.between(ldt, LocalDateTime.now(ZoneOffset.UTC));
		}
		// Key 0 also collects messages without a timestamp.
		antallMeldingerPrAlderISekunder.merge(ageSeconds, 1, Integer::sum);

		// A null property leaves the message out of the per-sender tally, but it still counts in
		// the age map and the browse count.
		String sender = msg.getStringProperty(senderHeader);
		if (sender != null) {
			antallMeldingerPrSender.merge(sender, 1, Integer::sum);
		}
		
		String internalType = msg.getStringProperty("internalType");
		if (internalType != null) {
			antallMeldingerPrInternalType.merge(internalType, 1, Integer::sum);
		}
	}

	/**
	 * Vil sjekke om vi skal gå inn i "protect" eller "monitor" mode
	 * @param browserCounter
	 * @param antallSendereMedMerEnnMaxPrSenderMeldinger
	 * @param antallMeldingerEldreEnnMaxAge
	 * @param antallMeldingerMedDeliveryAck
	 * @return
	 */
	private static boolean isInMonitorState(int browserCounter, int antallSendereMedMerEnnMaxPrSenderMeldinger, int antallMeldingerEldreEnnMaxAge, int antallMeldingerMedDeliveryAck) {
		// Starts false and any one of three checks can switch it to true, so protection needs all
		// three at once. Example: 150 messages with limit 100, one sender with 60 over 50 and 5
		// too-old messages give protection; with no too-old message it stays in monitor.
		boolean monitorState = false;
		
		if (browserCounter < maxMessagesInQueue) {
			monitorState = true;
		}
		
		if (antallSendereMedMerEnnMaxPrSenderMeldinger == 0) {
			monitorState = true;
		}
		
		if (antallMeldingerEldreEnnMaxAge == 0) {
			monitorState = true;
		}
		
		// Printed for every round, monitor or protect, with the decision shown as the inverted
		// result.
		System.out.println(Utils.i() + "Found " + browserCounter + " messages in " + queueName + " of which " + antallMeldingerMedDeliveryAck + " is DELIVERY-ACK, " + antallSendereMedMerEnnMaxPrSenderMeldinger + " senders with more than " + maxPrSender + " messages, " + antallMeldingerEldreEnnMaxAge + " messages older than " + maxAgeSeconds + " seconds -> Burst Protection: " + !monitorState);
		
		return monitorState;
	}

	/**
	 * Considerer å logge for monitoring-formål.
	 * I "monitor" state vil vi i continuous state bare logge hvis 
	 * vi har bytta state siden sist eller hver time
	 * @param loopStates
	 * @param browserCounter
	 * @param antallSendereMedMerEnnMaxPrSenderMeldinger
	 * @param antallMeldingerEldreEnnMaxAge
	 */
	public static void considerLogMonitorToJson(LoopStates loopStates, int browserCounter, int antallSendereMedMerEnnMaxPrSenderMeldinger, int antallMeldingerEldreEnnMaxAge) {
		// Outside continuous mode every call logs. Inside it, a call logs only on the first
		// monitor round after a protect round or when the clock hour changes.
		boolean forceLog = false;

		if (continuous) {
			// force logging if last loop was in protect state. So we know when an attack was stopped
			if (loopStates.isLastLoopState()) {
				loopStates.setLastLoopState(false);
				forceLog = true;
			}

			// resend every hour
			long hourSinceEpochStart = System.currentTimeMillis() / (60 * 60 * 1000);
			// Storing the hour here allows at most one heartbeat per hour, apart from the forced
			// log after protection.
			if (loopStates.getLastLoggedTms() == -1l || loopStates.getLastLoggedTms() != hourSinceEpochStart) {
				loopStates.setLastLoggedTms(hourSinceEpochStart);
				forceLog = true;
			}
		}

		// log if not in continuous mode. If in continuous mode only log if heartbeat or something had changed (forceLog)
		if (!continuous || forceLog) {
			logMonitorStateToJson(browserCounter, antallSendereMedMerEnnMaxPrSenderMeldinger, antallMeldingerEldreEnnMaxAge);
		}
	}

	/**
	 * Logge monitoring-tilstand til summaryFile
	 * @param browserCounter
	 * @param antallSendereMedMerEnnMaxPrSenderMeldinger
	 * @param antallMeldingerEldreEnnMaxAge
	 */
	private static void logMonitorStateToJson(int browserCounter, int antallSendereMedMerEnnMaxPrSenderMeldinger, int antallMeldingerEldreEnnMaxAge) {
		// Monitor rounds consume nothing, so the consume count and the time per message are
		// written as 0.
		logStateToJson("MONITOR", browserCounter, antallSendereMedMerEnnMaxPrSenderMeldinger, antallMeldingerEldreEnnMaxAge, 0, 0);
	}

	/**
	 * Logge BURSTPROTECT-state til summaryFile
	 * @param browserCounter
	 * @param antallSendereMedMerEnnMaxPrSenderMeldinger
	 * @param antallMeldingerEldreEnnMaxAge
	 * @param consumeCounter
	 * @param msPrConsume
	 */
	private static void logProtectStateToJson(int browserCounter, int antallSendereMedMerEnnMaxPrSenderMeldinger, int antallMeldingerEldreEnnMaxAge, int consumeCounter, long msPrConsume) {
		logStateToJson("PROTECT", browserCounter, antallSendereMedMerEnnMaxPrSenderMeldinger, antallMeldingerEldreEnnMaxAge, consumeCounter, msPrConsume);
	}

	/**
	 * Generell metode for logging av tilstand
	 * @param status
	 * @param browserCounter
	 * @param antallSendereMedMerEnnMaxPrSenderMeldinger
	 * @param antallMeldingerEldreEnnMaxAge
	 * @param consumeCounter
	 * @param msPrConsume
	 */
	private static void logStateToJson(String status, int browserCounter, int antallSendereMedMerEnnMaxPrSenderMeldinger, int antallMeldingerEldreEnnMaxAge, int consumeCounter, long msPrConsume) {
		try {
			// The file must already exist because it is never created here; a missing -o or a
			// missing file silently skips the write.
			if (summaryFile != null && summaryFile.exists()) {
				StringBuilder sb = new StringBuilder();

				// creade json-compatible line, no nesting of json
				sb.append("{ \"statustime\": \"" + LocalDateTime.now().format(Utils.fullTimestampNoMS) + "\", ");
				sb.append("\"status\": \"" + status + "\", ");
				sb.append("\"queueSize\": " + browserCounter + ", ");
				sb.append("\"senderCnt\": " + antallSendereMedMerEnnMaxPrSenderMeldinger + ", ");
				sb.append("\"tooOldCnt\": " + antallMeldingerEldreEnnMaxAge + ", ");
				sb.append("\"consumeCnt\": " + consumeCounter + ", ");
				sb.append("\"msPrConsume\": " + msPrConsume + " ");
				sb.append("}\n");

				// Each call appends one line holding one JSON object, e.g. { "status": "PROTECT",
				// "queueSize": 150, "senderCnt": 1, "tooOldCnt": 5, "consumeCnt": 400,
				// "msPrConsume": 5 } after the statustime field.
				Files.writeString(summaryFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			// Write failures are printed and swallowed so that the monitoring loop keeps running.
			System.out.println(Utils.e() + "Cannot write to file " + summaryFile.getPath() + " (exception: " + e.getMessage() + ")");
		}
	}

	/**
	 * Will show usage when called. Hardcoded message, no reading from an external file
	 */
	private static void usage() {
		// Printed only from exit(true), after which the JVM stops.
		System.out.println("QueueProtector " + VERSION + " is made to protect an ECP/EDX queue from being flooded with messages.");
		System.out.println("If that happens, QueueProtector will consume messages from the queue and optionally store them to disk so");
		System.out.println("they can be fed back into ECP/EDX. This consumption should be very quick and ensure that new messages will");
		System.out.println("arrive in time. Burst protection is only useful for 'real-time' traffic, not on batch-like traffic.");
		System.out.println("");
		System.out.println("IMPORTANT: ActiveMQ defaults to prefetch 1000 messages, this is not ideal and must be changed for burst");
		System.out.println("protection to work properly! Reduce prefetch limit, despite a very small performance hit, like this:");
		System.out.println(" - ECP: In ecp.properties add 'internalBroker.parameters=jms.prefetchPolicy.queuePrefetch=10'");
		System.out.println(" - EDX: In edx.properties add 'edx.amqp.client.prefetch=10'");
		System.out.println("");
		System.out.println("The protection will happen if these conditions are fulfilled:");
		System.out.println(" - One sender has more than S messages in the queue. Default is 50. Allowed range is 0-300");
		System.out.println(" - Some messages are older than T seconds. Default is 30. Allowed range is 1-86400 (up till 24h)");
		System.out.println(" - The queue contains more than X messages. Default is 100. Allowed range is 0-400");
		System.out.println("");
		System.out.println("The 'sender' mentioned above is defined by the message-header 'senderCode' by default. However, if the queue ");
		System.out.println("you want to protect is an 'outbox-queue', then senderCode is not set nor does it make any sense. Therefore ");
		System.out.println("you can specify a different message-header to define 'sender' by using the -S option. Alternative header could be");
		System.out.println("'senderBA' or even 'receiverCode' (the latter would mean that burst protection would protect against sending a");
		System.out.println("large number of messages to one particular receiver)");
		System.out.println("");
		System.out.println("The consumption will consume messages from these senders, older than T seconds. In addition it will consume");
		System.out.println("messages with internalType = DELIVERY_ACKNOWLEDGEMENT, because these ACKs are not essential and can fill");
		System.out.println("up the queue.");
		System.out.println("");
		System.out.println("");
		System.out.println("Usage  : java -jar ekit.jar QP [OPTION] BROKER [KEYSTORE]\n");
		System.out.println("\n\nThe options and arguments:");
		System.out.println(" OPTION        : ");
		System.out.println("                 -q <queuename>     : queue under protection. Default: ecp.endpoint.download");
		System.out.println("                 -d                 : dryrun/browse - will not consume messages. Maximum 400 msg can be browsed");
		System.out.println("                 -s<number>         : consume if sender has more than <number> messages in the queue. Default 50, allowed 0-300");
		System.out.println("                 -t<number>         : consume if message is older than <number> seconds. Default 1, allowed 1-86400 (24h)");
		System.out.println("                 -x<number>         : consume if queue contains more than <number> messages. Default 200, allowed 0-400.");
		System.out.println("                 -S <header>        : use this message-header to define 'sender'. Default: 'senderCode'");
		System.out.println("                 -o <filename>      : append a one-liner json-summary to <filename> for monitoring by Splunk/etc. Optional.");
		System.out.println("                 -m <directory>     : messages will be stored here. This is optional.");
		System.out.println("                 -c <receiverCode>  : filenames in <directory> will use this code unless message-header contains it. Default: REPLACE");
		System.out.println("                 -v                 : prints the deduced URL to console - for troubleshooting");
		System.out.println("                 -f                 : continuous operation - will not exit, but repeat scan/consume every 10 seconds");
		// Matches main, which checks only args[0] for -r.
		System.out.println("                 -r                 : as first option: restore the messages stored with -m, see 'java -jar ekit.jar QP -r'");
		System.out.println(" BROKER        : <URL|PATH> - either specify a URL to a broker or a path for the ECP- or EDX-configuration");
		System.out.println("                 URL                : Specify url starting with either 'amqp' or 'amqps' + keystore-file/password args at the end");
		System.out.println("                 PATH               : Specify either the conf-path for ECP or EDX (ex: /etc/ecp-endpoint or /etc/edx-toolbox)");
		System.out.println(" KEYSTORE        <keystore-file> <keystore-password> - these two parameters are only necessary if you specify 'amqps' as URL argument. ");
		System.out.println("                                                       If they are specified they will override keystore params found in PATH-config");
		System.out.println("\nExample 1:  Burst protection of 'ecp.endpoint.download' queue with default settings");
		System.out.println("\tjava -jar ekit.jar QP amqp://localhost:5672");
		System.out.println("\nExample 2:  Burst protection, continuous operation, store messages to file with appropriate receiverCode and write summary to bp.json:");
		System.out.println("\tjava -jar ekit.jar QP -f -m /tmp -c 50V-SN-TEST--ATK -o /tmp/bp.json amqp://localhost:5672");
		System.out.println("\nExample 3:  Burst protection of upstream/outbox EDX queue with default settings, senderBA identifies sender, write summary to bp.json");
		System.out.println("\tjava -jar ekit.jar QP -q edx.endpoint.outbox -S senderBA -m /tmp -o /tmp/bp.json /etc/edx-toolbox");
		System.out.println("\nTo log with UTC time, start command with 'java -Duser.timezone=GMT -jar ekit.jar QP....etc'");
		System.out.println("The keystore must contain at the very least a root-CA which QueueCleaner can trust when connecting to the broker");
		System.out.println("If the QueueProtector fails, run it with -v and examine the URL it uses");
	}

}
