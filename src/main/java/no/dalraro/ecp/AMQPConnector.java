package no.dalraro.ecp;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.qpid.jms.JmsConnectionFactory;

/**
 * This class provides methods to connect to the Internal amq-broker, for instance general methods for finding relevant queues (finding
 * Internal ECP and EDX queues), for finding a custom queue, etc. - as well as methods to build filters on queues/messages, to compile a
 * connection (url, password, etc.), to log messages with information of their businesstypes (msg-types), sender, sendertype, etc,..
 * */
public class AMQPConnector {
	private static final DateTimeFormatter tmsF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static final String CONNECTION_FACTORY_NAME = "myClientJmsFactory";
	public static final String JNDI_QUEUE_REFERENCE = "queue";
	private static final String JNDI_PROPERTY_FILE = "jndi.properties"; // JMS property keys are predefined by Qpid / JMS driver
	private static final String JNDI_CONNECTION_FACTORY_PREFIX = "connectionfactory.";
	private static final String JNDI_DESTINATION_PREFIX = "destination.";
	private static final String JNDI_QUEUE_PREFIX = "queue.";

	/**
	 * The connection is started before return, so consumers created on it receive at once. The
	 * caller owns the connection and must close it.
	 */
	public static Connection createAndStartConnection(Map<String, String> config) throws JMSException {
		// Connection options (Performance's -o) and the keystore, where the config holds one, are the
		// URL's query, where qpid-jms reads them; they apply to this connection only.
		List<String> query = new ArrayList<>();
		if (config.get("options") != null) {
			query.add(config.get("options"));
		}
		if (config.get("keystore-file") != null) {
			query.add("transport.trustStoreLocation=" + config.get("keystore-file"));
			query.add("transport.keyStoreLocation=" + config.get("keystore-file"));
		}
		if (config.get("keystore-pw") != null) {
			query.add("transport.trustStorePassword=" + config.get("keystore-pw"));
			query.add("transport.keyStorePassword=" + config.get("keystore-pw"));
		}
		JmsConnectionFactory factory = new JmsConnectionFactory(config.get("url") + (query.isEmpty() ? "" : "?" + String.join("&", query)));
		factory.setUsername(config.get("user"));
		factory.setPassword(config.get("password"));

		Connection connection = factory.createConnection();
		try {
			connection.start();
		} catch (JMSException e) {
			// Not handed to the caller, so the connection is closed here.
			connection.close();
			throw e;
		}
		return connection;
	}

	/**
	 * <P>
	 * This method finds connection properties.
	 * <P>
	 * If urlPathArg starts with 'amqp', the method assumes this is an AMQP-URL, and then it extracts user and password, if they are
	 * found in the urlPathArg.
	 * <P>
	 * However, if the urlPathArg does not start with 'amqp', we assume it is a filepath to a directory, containing the Internal ECP/EDX
	 * properties file (ecp.properties or edx.properties), which gives us AMQP-URL, password, keystore-info, etc.
	 * */
	public static Map<String, String> findBrokerConfig(String urlPathArg, String keystoreFile, String keystorePW, boolean verbose)
			throws IOException {
		Map<String, String> configMap = new HashMap<>();
		if (urlPathArg.startsWith("amqp")) {
			if (urlPathArg.contains("@")) {
				int userStart = urlPathArg.indexOf("//") + 2;
				int passStart = urlPathArg.indexOf(":", userStart) + 1;
				int hostStart = urlPathArg.indexOf("@") + 1;
				configMap.put("user", urlPathArg.substring(userStart, passStart - 1));
				configMap.put("password", urlPathArg.substring(passStart, hostStart - 1));
				configMap.put("url", urlPathArg.substring(0, userStart) + urlPathArg.substring(hostStart));
			} else {
				configMap.put("url", urlPathArg);
			}
		} else {
			// Find config from ecp.properties or edx.properties
			String url = "";
			File f = new File(urlPathArg);
			if (!f.isDirectory())
				throw new RuntimeException("Argument " + urlPathArg
						+ " is not a directory, if you intend it to be a URL make sure it starts with 'amqp'");
			// If both files exist, ecp.properties wins. The two files use different port keys
			// (internalBroker.port versus internalBroker.amqp.port).
			File prop = new File(urlPathArg + "/ecp.properties");
			if (prop.exists()) {
				String host = findHost(urlPathArg);
				List<String> lines = Files.readAllLines(prop.toPath());
				Map<String, String> map = makeMap(lines);
				// Lowercased, so "TRUE" also counts. Any other value gives plain amqp with no
				// keystore lookup.
				String auth = getProp(map, "internalBroker.useAuthentication", "true", true);
				if (auth.equals("true")) {
					url += "amqps://" + host + ":";
					findKeystoreInfo(configMap, map);
				} else {
					url += "amqp://" + host + ":";
				}
				url += getProp(map, "internalBroker.port", "5672");
				configMap.put("url", url);
				configMap.put("user", getProp(map, "internalBroker.auth.user", "endpoint"));
				configMap.put("password", getProp(map, "internalBroker.auth.password", "password"));
				configMap.put("ecp", "true");
				String ecpLog = getProp(map, "logging.file.name", "/var/log/ecp-endpoint/ecp.log", false);
				configMap.put("log", ecpLog);
			} else {
				prop = new File(urlPathArg + "/edx.properties");
				if (!prop.exists())
					throw new RuntimeException("Did not find ecp.properties nor edx.properties in " + urlPathArg);
				String host = findHost(urlPathArg);
				List<String> lines = Files.readAllLines(prop.toPath());
				Map<String, String> map = makeMap(lines);
				String auth = getProp(map, "internalBroker.useAuthentication", "true", true);
				if (auth.equals("true")) {
					url += "amqps://" + host + ":";
					findKeystoreInfo(configMap, map);
				} else {
					url += "amqp://" + host + ":";
				}
				url += getProp(map, "internalBroker.amqp.port", "5672");
				configMap.put("url", url);
				configMap.put("user", getProp(map, "internalBroker.auth.user", "toolbox"));
				configMap.put("password", getProp(map, "internalBroker.auth.password", "password"));
				configMap.put("edx", "true");
				configMap.put("yml", urlPathArg + "/edx.yml");
			}
			if (verbose)
				System.out.println(Utils.i() + "This is the deduced configuration for the AMQP-connection:\n" + configContent(configMap));
		}
		// Keystore arguments given explicitly override the ones read from the properties file. The
		// existence check below runs on whichever value is left.
		if (keystoreFile != null)
			configMap.put("keystore-file", keystoreFile);
		if (keystorePW != null)
			configMap.put("keystore-pw", keystorePW);
		// If we supplied a keystore-location, check that we can actually find this file
		if (configMap.get("keystore-file") != null) {
			File f = new File(configMap.get("keystore-file"));
			if (!f.exists())
				throw new RuntimeException("Cannot find the referred (directly or indirectly) keystore file:  " + configMap.get("keystore-file"));
		}
		return configMap;
	}

	/**
	 * Writes the JNDI-properties file used by the JMS-driver (Qpid), based on the connection configuration
	 * */
	private static void makeJNDIProperties(boolean produce, Map<String, String> configMap, String queueName) throws IOException {
		// Overwrites jndi.properties in the working directory on each call.
		FileWriter fw = new FileWriter(JNDI_PROPERTY_FILE, false);
		String ksfile = configMap.get("keystore-file");
		String kspass = configMap.get("keystore-pw");
		String url = configMap.get("url");
		// Include keystore parameters in the URL when using amqps with a keystore
		boolean keystoreArgs = ksfile != null && kspass != null && url.contains("amqps");
		if (keystoreArgs) {
			// The client id is "myclient" followed by 0 to 9999.
			int rndId = new Random().nextInt(10000);
			url += ("?ssl=true" + "&clientid=myclient" + rndId + "&remote-host=default&sync-publish=false" + "&trust-store=" + ksfile
					+ "&trust-store-password=" + kspass + "&key-store-password=" + kspass + "&key-store=" + ksfile);
		}
		configMap.put("url-jndi", url);
		fw.write(JNDI_CONNECTION_FACTORY_PREFIX + CONNECTION_FACTORY_NAME + " = " + url + "\n");
		// A producer registers the name under "destination.", a consumer under "queue.". Both use
		// the same JNDI reference "queue".
		if (produce) {
			fw.write(JNDI_DESTINATION_PREFIX + JNDI_QUEUE_REFERENCE + " = " + queueName + "\n");
		} else {
			fw.write(JNDI_QUEUE_PREFIX + JNDI_QUEUE_REFERENCE + " = " + queueName + "\n");
		}
		fw.close();
	}

	/**
	 * This method finds keystore-information from the property-map
	 * */
	private static void findKeystoreInfo(Map<String, String> configMap, Map<String, String> map) {
		String keystore = getProp(map, "internalBroker.keystore.location", "${dataDirectory}/authKeystore.jks");
		// Only the first ${...} is replaced. With dataDirectory=/data the default
		// "${dataDirectory}/authKeystore.jks" becomes "/data/authKeystore.jks". A reference to a
		// property that is not in the file throws.
		int varPosStart = keystore.indexOf("${");
		int varPosStop = keystore.indexOf("}");
		if (varPosStart > -1 && varPosStop > -1) {
			String refPropName = keystore.substring(varPosStart + 2, varPosStop);
			if (map.get(refPropName) == null)
				throw new RuntimeException(
						"Could not find the referenced property " + refPropName + " (referenced in " + keystore + " property)");
			String substKeystore = keystore.substring(0, varPosStart) + map.get(refPropName) + keystore.substring(varPosStop + 1);
			configMap.put("keystore-file", substKeystore);
		} else {
			configMap.put("keystore-file", keystore);
		}
		configMap.put("keystore-pw", getProp(map, "internalBroker.keystore.password", "password"));
	}

	/**
	 * Any failure reading the "host" file falls back to localhost. The file content is trimmed.
	 */
	private static String findHost(String urlPathArg) {
		try {
			return Files.readString(Path.of(urlPathArg + "/host")).trim();
		} catch (Throwable t) {/*IGNORE*/
		}
		return "localhost";
	}

	private static String getProp(Map<String, String> map, String name, String defaultValue) {
		return getProp(map, name, defaultValue, false);
	}

	/**
	 * Found values are trimmed, and lowercased on request. The default is returned as given.
	 */
	private static String getProp(Map<String, String> map, String name, String defaultValue, boolean toLowerCase) {
		if (map.get(name) != null)
			return toLowerCase ? map.get(name).trim().toLowerCase() : map.get(name).trim();
		return defaultValue;
	}

	private static Map<String, String> makeMap(List<String> lines) {
		Map<String, String> map = new HashMap<>();
		for (String line : lines) {
			// Only lines that split into exactly two parts are kept. A value holding '=' is
			// dropped, and so is "key=", since split drops the trailing empty part.
			if (!line.trim().startsWith("#") && line.contains("=") && line.split("=").length == 2) {
				map.put(line.split("=")[0].trim(), line.split("=")[1].trim());
			}
		}
		return map;
	}

	/** A method for compiling text about configuration values */
	private static String configContent(Map<String, String> configMap) {
		StringBuilder sb = new StringBuilder();
		sb.append("\tURL: " + configMap.get("url") + "\n");
		sb.append("\tUser: " + configMap.get("user") + "\n");
		sb.append("\tPassword: " + mask(configMap.get("password")) + "\n");
		sb.append("\tKeystore file: " + configMap.get("keystore-file") + "\n");
		sb.append("\tKeystore password: " + mask(configMap.get("keystore-pw")) + "\n");
		return sb.toString();
	}

	/** Hides a secret value in printed output */
	private static String mask(String secret) {
		// A non-null secret always prints as "****", so its length is not shown. A null stays
		// null.
		return secret == null ? null : "****";
	}

	/**
	 * This method builds a bytes-message, to send through the Internal ECP message broker (i.e. POST to download-queue)
	 * */
	public static BytesMessage buildBytesMessage(Session session, byte[] message, String receiverCode, String messageType)
			throws JMSException {
		BytesMessage bytesMessage = session.createBytesMessage();
		bytesMessage.writeBytes(message);
		setMessageProperties(bytesMessage, receiverCode, messageType);
		return bytesMessage;
	}

	/**
	 * This method sets JMS-properties on a JMS message (receiverCode, messageType, businessType, senderApplication)
	 * */
	private static void setMessageProperties(Message message, String receiverCode, String messageType) throws JMSException {
		message.setStringProperty("receiverCode", receiverCode);
		message.setStringProperty("messageType", messageType);
		// The type is written under both names, since selectors match either messageType or
		// businessType.
		message.setStringProperty("businessType", messageType);
		message.setStringProperty("senderApplication", "AMQPConnector");
	}

	/**
	 * This method builds up a selector (String used to apply filters on the messages)
	 * */
	public static String buildSelector(String messageType, String TTL, String senderCode, String senderBA, String receiverCode,
			String internalType) {
		String selector = null;
		// messageType must not be null. "ALL" adds no type filter. A type matches on any of the
		// three header names.
		if (!messageType.equals("ALL")) {
			String mt = quote(messageType);
			selector = "(messageType = '" + mt + "' OR businessType = '"+mt+"' OR EDX_MESSAGE_TYPE = '" + mt + "')";
		}
		// TTL is in seconds and selects messages older than it. With TTL "3600" at now=1000000000
		// ms, the cutoff is 996400000. A value of zero or less adds no filter, and a non-numeric
		// value throws NumberFormatException.
		if (TTL != null && Long.parseLong(TTL) > 0) { // We have specified a time-to-live as application argument
			long tms = System.currentTimeMillis() - (Long.parseLong(TTL) * 1000l);
			String newSelector = "(JMSTimestamp < " + tms + " OR generated < " + tms + ")";
			selector = appendSelector(selector, newSelector);
		}
		if (senderCode != null && !senderCode.equals("ALL")) {
			String newSelector = "(senderCode = '" + quote(senderCode) + "' OR EDX_SENDER = '" + quote(senderCode) + "')";
			selector = appendSelector(selector, newSelector);
		}
		if (senderBA != null) {
			String newSelector = "(senderBA = '" + quote(senderBA) + "' OR EDX_SENDER_BA = '" + quote(senderBA) + "')";
			selector = appendSelector(selector, newSelector);
		}
		if (receiverCode != null) {
			String newSelector = "(receiverCode = '" + quote(receiverCode) + "' OR EDX_RECEIVER_CODE = '" + quote(receiverCode) + "')";
			selector = appendSelector(selector, newSelector);
		}
		if (internalType != null) {
			String newSelector = "(internalType = '" + quote(internalType) + "' OR EDX_MESSAGE_KIND = '" + quote(internalType) + "')";
			selector = appendSelector(selector, newSelector);
		}
		return selector;
	}

	/** Escapes single quotes so a value can be used as a string literal in a selector */
	private static String quote(String value) {
		// For example, O'Brien becomes O''Brien, so the value stays inside its selector literal.
		return value.replace("'", "''");
	}

	/**
	 * This method simply appends to the selector (building up a where-string on the JMS messages)
	 * */
	private static String appendSelector(String selector, String newSelector) {
		// A null selector means no filter yet. buildSelector returns null when no filter applies.
		return selector == null ? newSelector : selector + " AND " + newSelector;
	}

	/**
	 * This method logs the following to console: businessType, senderCode, TTL (once time-to-live, now age), etc.,.
	 * */
	public static void logMessage(boolean dryrun, Message msg, String queue) throws JMSException {
		LocalDateTime ldt = tmsLDT(msg);

		String foundMT = msg.getStringProperty("messageType");
		// businessType is used only when messageType is absent.
		if (foundMT == null)
			foundMT = msg.getStringProperty("businessType");
		// A message without a readable timestamp counts as age 0, as in EcpMsg.calculateAgeSeconds.
		Long ageSeconds = 0L;
		if (ldt != null) {
			LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
			// Both sides are in UTC, so the age does not depend on the local zone. The printed log
			// time further down uses local time.
			ageSeconds = ChronoUnit.SECONDS.between(ldt, now);
		}
		String receiverCode = msg.getStringProperty("receiverCode");
		String sender = msg.getStringProperty("senderCode");
		String senderBA = msg.getStringProperty("senderBA");

		// Example: 3725 seconds gives hours 1 and mins 125/60 = 2, printed as "1h 02m".
		long hours = ageSeconds / 3600;
		long mins = ageSeconds % 3600 == 0 ? 0 : (ageSeconds % 3600) / 60;
		String hourStr = hours + "h " + String.format("%02d", mins) + "m";
		String status = dryrun ? "Browsed" : "Consumed";
		
		System.out.println(LocalDateTime.now().format(tmsF) + "  DEBUG [queue=" + String.format("%-55s",queue) + "]      " + status + ": BTMT="
				+ foundMT + ", Age=" + ageSeconds + " sec (" + hourStr + "), Sender=" + sender + ", Receiver=" + receiverCode + ", SenderBA=" + senderBA);
	}

	/**
	 * This method uses the message-timestamp, and the 'generated'-timestamp (if set) convert these to simpler Java LocalDateTimes (the
	 * message-tms from JMS is a long)
	 * */
	public static LocalDateTime tmsLDT(Message msg) {
		try {
			if (msg == null)
				return null;
			long tms = msg.getJMSTimestamp();
			String generated = msg.getStringProperty("generated");
			// "generated" is read as epoch milliseconds, and the earlier of it and the JMS
			// timestamp is used. A message with neither set gives epoch 0.
			if (generated != null && Long.parseLong(generated) < tms)
				tms = Long.parseLong(generated); // Use generated or the JMS timestamp depending on which comes first
			return Instant.ofEpochMilli(tms).atZone(ZoneOffset.UTC).toLocalDateTime();
		} catch (JMSException e) {
		}
		return null;
	}

	/**
	 * Same functionality as tmsLDT
	 * */
	public static LocalDateTime tmsLDT2(Message msg) {
		try {
			if (msg == null)
				return null;
			long tms = msg.getJMSTimestamp();
			String generated = msg.getStringProperty("generated");
			if (generated != null && Long.parseLong(generated) < tms)
				tms = Long.parseLong(generated); // Use generated or the JMS timestamp depending on which comes first
			return Instant.ofEpochMilli(tms).atZone(ZoneOffset.UTC).toLocalDateTime();
		} catch (JMSException e) {
		}
		return null;
	}

	/**
	 * This method finds Internal ECP/EDX queue names from file or from queue-names provided as command line argument
	 * */
	public static List<String> findQueuenames(String arg) throws IOException {
		// "yml" is tested first, so an argument naming a .yml file is never treated as a queue
		// list. Otherwise the argument is split on commas.
		if (arg.contains("yml")) {
			return findEDXQueues(arg);
		} else if (arg.contains("ecp.properties")) {
			return findECPQueues();
		} else {
			return Arrays.asList(arg.split(","));
		}
	}

	private static List<String> findECPQueues() {
		List<String> queues = new ArrayList<>();
		queues.add("ActiveMQ.DLQ");
		queues.add("ecp.endpoint.archive");
		queues.add("ecp.endpoint.download");
		queues.add("ecp.endpoint.handler.receive");
		queues.add("ecp.endpoint.handler.send");
		queues.add("ecp.endpoint.outbox");
		queues.add("ecp.endpoint.outbox.reply");
		queues.add("ecp.endpoint.internal.outbox");
		queues.add("ecp.endpoint.inbox");
		queues.add("ecp.endpoint.send.event");
		return queues;
	}

	private static List<String> findEDXQueues(String edxYML) throws IOException {
		List<String> queues = new ArrayList<>();
		// The first pass takes queueName/replyQueueName from every line. The second pass takes
		// "code:" only from lines up to and including the first one holding "routes:".
		for (String line : Files.readAllLines(Path.of(edxYML))) {
			if (line.trim().startsWith("#"))
				continue;
			queues.add(findValueInYMLConfig(line, "queueName:"));
			queues.add(findValueInYMLConfig(line, "replyQueueName:"));
		}
		for (String line : Files.readAllLines(Path.of(edxYML))) {
			if (line.trim().startsWith("#"))
				continue;
			String code = findValueInYMLConfig(line, "code:");
			if (code != null) {
				queues.add("edx.internal.delivery." + code);
				queues.add("edx.internal.replyDelivery." + code);
			}
			if (line.indexOf("routes:") > -1)
				break;
		}
		queues.add("ActiveMQ.DLQ");
		queues.add("edx.internal.receiveProcess-process");
		queues.add("edx.internal.sendProcess-delivery-send");
		queues.add("edx.internal.sendProcess-send");
		// Most lines match neither search term and add null, so the nulls are removed here.
		// Duplicate names are kept.
		queues.removeAll(Collections.singleton(null)); // We want to ignore null-val in case queueName or code not found
		return queues;
	}

	/**
	 * This method clips a value relative to a search-term in a .yml-file
	 * */
	private static String findValueInYMLConfig(String line, String searchTerm) {
		// The value runs from the end of the term to the first ',' or '}' after it, or else to the
		// end of the line. For "{ queueName: in.q, replyQueueName: r.q }" this gives "in.q" and
		// "r.q".
		int searchTermStartPos = line.indexOf(searchTerm);
		int searchTermEndPos = searchTermStartPos + searchTerm.length();
		if (searchTermStartPos > -1) {
			int endPos = Integer.MAX_VALUE;
			int commaEndPos = line.indexOf(",", searchTermEndPos);
			if (commaEndPos > -1)
				endPos = commaEndPos;
			int endBracketPos = line.indexOf("}", searchTermEndPos);
			if (endBracketPos > -1 && endBracketPos < endPos) // Use whichever of comma and end-bracket comes first
				endPos = endBracketPos;
			if (endPos == Integer.MAX_VALUE) {
				return line.substring(searchTermEndPos).trim(); // from search-term and to end-of-line
			} else {
				return line.substring(searchTermEndPos, endPos).trim();
			}
		}
		return null;
	}

	/**
	 * Find value from a command-line argument consisting of multiple filter-items delimited by comma-signs
	 * */
	public static Map<String, String> findFilterArgs(String arg) {
		// The first item is always taken as BTMT. Later items are matched by prefix, unknown
		// prefixes are ignored, and a repeated prefix keeps the last value. Example:
		// "A01,TTL-600,REC-X" gives BTMT=A01, TTL=600, REC=X.
		String[] filterArgs = arg.split(",");
		Map<String, String> filterMap = new HashMap<String, String>();
		filterMap.put("BTMT", filterArgs[0]); // First item is the BusinessType/MessageType, hence we do not strip away a prefix
		for (int i = 1; i < filterArgs.length; i++) {
			if (filterArgs[i].startsWith("TTL-")) {
				filterMap.put("TTL", filterArgs[i].substring(4));
			} else if (filterArgs[i].startsWith("SEN-")) {
				filterMap.put("SEN", filterArgs[i].substring(4));
			} else if (filterArgs[i].startsWith("SER-")) {
				filterMap.put("SER", filterArgs[i].substring(4));
			} else if (filterArgs[i].startsWith("BUA-")) {
				filterMap.put("BUA", filterArgs[i].substring(4));
			} else if (filterArgs[i].startsWith("REC-")) {
				filterMap.put("REC", filterArgs[i].substring(4));
			} else if (filterArgs[i].startsWith("IT-")) {
				filterMap.put("IT", filterArgs[i].substring(3));
			}
		}
		return filterMap;
	}
}
