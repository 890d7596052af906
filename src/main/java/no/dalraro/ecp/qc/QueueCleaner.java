/*
 * Browses or consumes messages on the queues of a message broker and reports how many were
 * handled. main loads the options into static fields through parseOptions and resolves the broker
 * config and log file from the path arguments. Each round then opens one connection, walks every
 * queue with a selector built from the filters, and prints one line per message through
 * logMessage. Per-queue counts feed logTotalSummary, which prints a total and can append a JSON
 * line to a file. With -f the round repeats every 10 seconds without end.
 */
package no.dalraro.ecp.qc;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dalraro.ecp.utils.Broker;
import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.EcpMsg;
import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.Options;
import no.dalraro.ecp.utils.URLParser;

/**
 * QueueCleaner is a tool to browse or consume messages from all queues on ECP
 * or EDX - it can be used to monitor or to maintain the queues on brokers of
 * ECP and EDX. It must be have access to the confg+logs of ECP/EDX in order to
 * determine the queues. It can filter for certain messages, and by so doing, be
 * able to browse/consume certain messages that you know of or get rid of.
 */
public class QueueCleaner {
	public static final String VERSION = "v3.0.3";
	/**
	 * Set once by parseOptions; chooses between removing messages and only browsing them, and
	 * picks the wording of every log line.
	 */
	private static boolean consume = false;
	private static boolean continuous = false;
	private static String filterInternalType;
	private static String filterMessageType;
	private static String queueNames;
	private static String filterSender;
	private static String filterReceiver;
	/**
	 * 0 unless -t is given; handed to the selector builder as a decimal string.
	 */
	private static int filterTTL;
	/**
	 * Stays null without -o, and then no JSON summary is written.
	 */
	private static File outputFile;

	public static void main(String args[]) throws Exception {
		List<String> mandatoryArgs = parseOptions(args);

		// With no positional argument left there is no config path, so usage is shown and the
		// process exits with status 1.
		if(mandatoryArgs.isEmpty()) {
			usage();
			System.exit(1);
		}

		String logFilename=null;
		Map<String, String> config = null;
		// One argument is the config directory, and the log file name comes from its parsed "log"
		// entry; two arguments give the log file first and the config path second.
		if(mandatoryArgs.size() == 1) {
			Utils.checkDirectory(mandatoryArgs.get(0), false);
			config = URLParser.parse(mandatoryArgs.get(0), true); // parse the conf/log dir
			logFilename = config.get("log");
		} else {
			logFilename = mandatoryArgs.get(0);
			Utils.checkFile(logFilename, false);
			config = URLParser.parse(mandatoryArgs.get(1), true);
		}

		boolean firstRound = true;
		// Runs once, or forever with -f; the sleep comes before each later round, so the first
		// round starts at once.
		do {
			if(firstRound) {
				firstRound = false;
			} else {
				Thread.sleep(10 * 1000);
			}
			//log ok for monitoring..
			String status = "OK";
			// TreeMap keeps the summary sorted by queue name; a queue only gets an entry once it
			// yields a message, so empty queues are absent from the JSON line.
			Map<String, Integer> noOfMsgPrQueue = new TreeMap<>();
			String[] queues = null;
			if (queueNames != null) {
				queues = queueNames.split(",");
			} else {
				// Without -q the queue list is looked up again in every round, so in continuous
				// mode queues that appear later are picked up.
				queues = QueueNameFinder.findQueueNamesFromECP414AndAbove(logFilename, config);
			}

			Connection connection = null;
			// Tracks the queue in progress so error lines can name it; keeps the placeholder if
			// the connection itself fails.
			String qn = "Not-initialized";
			// One connection serves all queues; any exception ends the round, skips the remaining
			// queues and turns its message into the status.
			try {
				connection = Broker.createAndStartConnection(config);
				for (String queueName : queues) {
					qn = queueName;
					Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Queue queue = session.createQueue(queueName);
					String action = consume ? "Consumed" : "Browsed";
					int noOfMsg = 0;

					if(consume) {
						// Same selector as in browse mode, so -c removes the messages that a
						// browse with the same filters would list.
						MessageConsumer consumer = session.createConsumer(queue, Broker.buildSelector(filterMessageType, ""+filterTTL, filterSender, filterReceiver, filterInternalType));

						while (true) {
							// The loop ends at the first 100 ms wait that brings no message, so a
							// queue is drained until it stays quiet that long; a steady producer
							// can keep it running.
							Message message = consumer.receive(100); // block and wait for message 100 msec
							if (message == null) {
								break;
							}
							message.acknowledge();
							logMessage(message, queueName);
							noOfMsg++;
							noOfMsgPrQueue.merge(queueName, 1, Integer::sum);

						}
					} else {
						QueueBrowser browser = session.createBrowser(queue, Broker.buildSelector(filterMessageType, ""+filterTTL, filterSender, filterReceiver, filterInternalType));
						Enumeration<?> enum1 = browser.getEnumeration();
						while(enum1.hasMoreElements()) {
							Object melding = enum1.nextElement();
							logMessage((Message)melding, queueName);
							noOfMsg++;
							noOfMsgPrQueue.merge(queueName, 1, Integer::sum);
						}
						browser.close();
					}

					// Printed for each queue even when nothing matched, unlike the summary map,
					// which only holds queues with messages.
					System.out.println( info(queueName) + action + " " + noOfMsg + " messages with filter -m=" + filterMessageType + ", -t=" + filterTTL + ", -s=" + filterSender + ", -r=" + filterReceiver + ", -i=" + filterInternalType);
					session.close();
				}
			} catch (Exception t) {
				System.err.println(error(qn) + "Error occurred: " + t);
				// Double quotes are removed because status is embedded in a JSON string in the
				// summary. An exception without a message is named by its class.
				status = String.valueOf(t.getMessage() == null ? t : t.getMessage()).replaceAll("\"", "");
			} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (JMSException e) {
						System.err.println(error(qn) + "Error occurred while close JMS-connection:" + e);
					}
				}
			}
			// Runs after the finally block, so a summary carrying the error status is still
			// produced for a failed round; its counts cover the messages handled before the
			// failure.
			logTotalSummary(status,noOfMsgPrQueue);
		}while(continuous);
	}

	/**
	 *	Read args[] for options- apply static variables, return a possible empty list of mandatory args
	 */
	private static List<String> parseOptions(String[] initialArgs) {
		// Resizable copy, since the list returned by Arrays.asList has a fixed size.
		List<String> argsList = new ArrayList<>(Arrays.asList(initialArgs));

		consume = Options.parseBoolean(argsList, "-c");
		continuous = Options.parseBoolean(argsList, "-f");
		filterInternalType = Options.parseString(argsList, "-i");
		filterMessageType = Options.parseString(argsList, "-m");
		queueNames = Options.parseString(argsList, "-q");
		filterSender = Options.parseString(argsList, "-s");
		filterReceiver = Options.parseString(argsList, "-r");
		// -t is accepted in the range 0 to 1209600 seconds and defaults to 0.
		filterTTL = Options.parseInt(argsList, "-t",0,1209600,0);

		String outputFileName = Options.parseString(argsList, "-o");
		// The checked file is only kept when -o was given.
		if(outputFileName != null) {
			outputFile = Utils.checkFile(outputFileName, true);
		}
		return argsList;
	}

	/**
	 * Output in one-liner JSON-format, if outputFile is defined and exists, append to it - always log to stdout
	 */
	private static void logTotalSummary(String status, Map<String, Integer> antallMeldingerPrQueue) throws IOException {
		// The JSON line is only written when the file already exists; APPEND without CREATE would
		// not create it.
		if(outputFile != null && outputFile.exists()) {
			StringBuilder sb = new StringBuilder();

			sb.append("{ \"statustime\": \"").append(LocalDateTime.now().format(Const.localTmsMillisec)).append("\", ");
			sb.append("\"ekit\": \"").append("v1.20.5").append("\", ");
			sb.append("\"status\": \"").append(status).append("\", ");
			sb.append("\"queues\": [");
			List<String> queueStrList = new ArrayList<>();
			for (String queueName : antallMeldingerPrQueue.keySet()) {
				// Names and counts are inserted as they are, giving entries such as { "queue":
				// "q1", "no_of_messages": 3 }.
				queueStrList.add("{ \"queue\": \"" + queueName + "\", \"no_of_messages\": " + antallMeldingerPrQueue.get(queueName) + " }");
			}
			sb.append(String.join(",", queueStrList));
			sb.append("]}\n");
			Files.writeString(outputFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
		}

		//terminal log
		int numberOfMsgTotal = antallMeldingerPrQueue.values().stream().mapToInt(i -> i).sum();
		System.out.println(info("Summary") + String.format("%5s", numberOfMsgTotal) + " messages was " + (consume?"consumed":"browsed") + " in total");
	}

	/**
	 * Queue names are padded to 55 characters so the log columns line up; longer names are not
	 * cut, and the info and debug prefixes below use the same layout.
	 */
	private static String error(String queue) {
		return Utils.e() +  " [queue=" + String.format("%-55s",queue) + "] ";
	}

	private static String info(String queue) {
		return Utils.i() +  " [queue=" + String.format("%-55s",queue) + "] ";
	}

	private static String debug(String queue) {
		return Utils.d() +  " [queue=" + String.format("%-55s",queue) + "] ";
	}

	/**
	 * Prints one debug line per message with its type, age, sender, receiver and internal type as
	 * read by the EcpMsg helpers.
	 */
	private static void logMessage(Message msg, String queueName) throws JMSException {
		String mt = EcpMsg.findMessageType(msg);
		Long ageSeconds = EcpMsg.calculateAgeSeconds(msg);
		String receiverCode = EcpMsg.getReceiver(msg);
		String sender = EcpMsg.getSender(msg);
		String senderBA = EcpMsg.getSenderBA(msg);
		String internalType = EcpMsg.getInternalType(msg);

		// Age is split into whole hours and leftover minutes, dropping seconds: 3725 s gives 1
		// hour and a 125 s remainder, so 2 minutes, shown as "1h 02m".
		long hours = ageSeconds / 3600;
		long mins = (ageSeconds % 3600 == 0) ? 0 : (ageSeconds % 3600) / 60;
		String hourStr = hours + "h " + String.format("%02d", mins) + "m";
		String status = consume?"Consumed":"Browsed";

		System.out.println(debug(queueName) + "      " + status + ": MT=" + mt + ", Age=" + ageSeconds + " sec (" + hourStr +"), Sender=" + sender + ", Receiver=" + receiverCode + ", SenderBA=" + senderBA + ", InternalType=" + internalType);
	}

	/**
	 * Help text, printed when no path argument is given.
	 */
	private static void usage( ) {
		System.out.println("QueueCleaner " + VERSION + " is a tool to browse or consume messages from all queues on ECP or EDX - it can be used to monitor or to");
		System.out.println("maintain the queues on brokers of ECP and EDX. It must be have access to the confg+logs of ECP/EDX in order to determine the queues.");
		System.out.println("It can filter for certain messages, and by so doing, be able to browse/consume certain messages that you know of or get rid of.\n\n");
		System.out.println("Usage  : java -jar QueueCleaner.jar [OPTION] PATH\n");
		System.out.println("\n\nThe options and arguments:");
		System.out.println(" OPTION        : ");
		System.out.println("                 -c                 : consume/delete messges - default is browse mode");
		System.out.println("                 -f                 : continuous operation - will not exit, but repeat browse/consume every 10 seconds.");
		System.out.println("                 -i <internaltype>  : consume messages of a specific internalType (if not specified, all internalTypes will be consumed)");
		System.out.println("                 -m <messagetype>   : consume messages of a specific messageType (if not specified, all messageTypes will be consumed)");
		System.out.println("                 -q <queueNames>    : consume messages from a specific queues (comma-sep) (if not specified, all queues will be consumed)");
		System.out.println("                 -r <receiverCode>  : consume messages from a specific receiver (if not specified, all receivers will be consumed)");
		System.out.println("                 -s <senderCode>    : consume messages from a specific sender (if not specified, all senders will be consumed)");
		System.out.println("                 -t<sec>            : consume messages older than <sec> seconds (if not specified, msg of all ages will be consumed)");
		System.out.println("                 -o <filename>      : will append a one-liner summary in JSON-format to the <filename>");
		System.out.println(" PATH                               : Specify either the conf-path for ECP or EDX (ex: /etc/ecp-endpoint or /etc/edx-toolbox)");
		System.out.println("\nExample 1:  Consume all messages from standard ActiveMQ DLQ:");
		System.out.println("\tjava -jar QueueCleaner.jar -c -q ActiveMQ.DLQ /etc/ecp-endpoint");
		System.out.println("\nExample 2:  Consume older than 1h messages on edx.endpoint.reply (case: typically leftover msg that BA is not consuming):");
		System.out.println("\tjava -jar QueueCleaner.jar -c -t3600 -q edx.endpoint.reply /etc/edx-toolbox");
		System.out.println("\nExample 3:  Consume older than 1h messages on ecp.endpoint.inbox (case: msg stuck on-route from ECP to EDX):");
		System.out.println("\tjava -jar QueueCleaner.jar -c -t3600 -q ecp.endpoint.inbox /etc/ecp-endpoint");
		System.out.println("\nExample 4:  Browse first 400 messages from standard ActiveMQ DLQ:");
		System.out.println("\tjava -jar QueueCleaner.jar -q ActiveMQ.DLQ /etc/ecp-endpoint");
		System.out.println("\nExample 5:  Browse first 400 messages from all queues on EDX:");
		System.out.println("\tjava -jar QueueCleaner.jar /etc/edx-toolbox");
		System.out.println("\nTo log with UTC time, start command with 'java -Duser.timezone=GMT -jar QueueCleaner.jar....etc'");
		System.out.println("The keystore must contain at the very least a root-CA which QueueCleaner can trust when connecting to the broker");
		System.out.println("If the QueueCleaner fails, take a look at the jndi.properties file that it makes and examine the URL it uses");
	}
}
