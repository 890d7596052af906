/*
 * Works out how to reach an AMQP broker and builds the JMS objects used to read and write its
 * queues. findBrokerConfig turns either an amqp URL or a directory holding ecp.properties or
 * edx.properties (plus an optional host file) into a config map with a "url" entry and keystore
 * entries. getContext then writes that map into jndi.properties in the working directory and opens
 * a Qpid properties-file JNDI context, from which createSession looks up the connection factory
 * and starts a connection. The remaining static helpers build selector strings from filter
 * arguments, build outgoing byte messages, list queue names and print one log line per handled
 * message.
 */
package no.dalraro.ecp;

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
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.qpid.amqp_1_0.jms.impl.ConnectionFactoryImpl;

public class AMQPConnector {
    /**
     * Formats the local wall-clock time printed at the start of each log line in logMessage.
     */
    private static final DateTimeFormatter tmsF =  DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * makeJNDIProperties registers the factory under this key and createSession looks it up by the
	 * same key, so the two must agree.
	 */
	private static final String CONNECTION_FACTORY_NAME = "myClientJmsFactory";
    /**
     * JNDI name under which the chosen queue is registered, whether it is written as a destination
     * or as a queue entry.
     */
    public final static String JNDI_QUEUE_REFERENCE = "queue";
    /**
     * A relative path, so the file is written to and read from the process working directory;
     * makeJNDIProperties must run before the context reads it.
     */
    private static final String JNDI_PROPERTY_FILE = "jndi.properties";
    private static final String JNDI_CONNECTION_FACTORY_PREFIX = "connectionfactory.";
	private static final String JNDI_DESTINATION_PREFIX = "destination.";
	private static final String JNDI_QUEUE_PREFIX = "queue.";

    /**
     * The returned map always holds "url", plus an "ecp" or "edx" flag and a "yml" path in the
     * directory cases. When authentication is on it also holds keystore-file and keystore-pw,
     * which explicit non-null arguments override. Throws RuntimeException when the path is not a
     * directory, when neither properties file exists, or when the keystore file is missing.
     */
    public static Map<String, String> findBrokerConfig(String urlPathArg, String keystoreFile, String keystorePW) throws IOException {
    	Map<String, String> configMap = new HashMap<>();

    	// Any argument starting with "amqp" (so "amqps" too) is used as the URL unchanged and no
    	// properties are read, so keystore values can only come from the arguments.
    	if (urlPathArg.startsWith("amqp")) {
    		configMap.put("url", urlPathArg);
    	}
    	else {
    		String url = "";
    		File f = new File(urlPathArg);
    		if (!f.isDirectory()) {
    			throw (new RuntimeException("Argument " + urlPathArg + " is not a directory, if you intend it to be a URL make sure it starts with 'amqp'" ));
    		}
            // ecp.properties is checked first; when both files exist, edx.properties is ignored.
            File prop = new File(urlPathArg + "/ecp.properties");
    		if (prop.exists()) {
    			String host = findHost(urlPathArg);
        		List<String> lines = Files.readAllLines(prop.toPath());
        		Map<String,String> map = makeMap(lines);
    			
        		// Lower-cased so "TRUE" also counts as true; a missing key defaults to an
        		// authenticated amqps URL.
        		String auth = getProp(map, "internalBroker.useAuthentication", "true", true);
        		if (auth.equals("true")) {
        			url +=  "amqps://" +getProp(map, "internalBroker.auth.user", "endpoint") + ":" +getProp(map, "internalBroker.auth.password", "password") + "@"+host+":";
        			findKeystoreInfo(configMap, map);
        		}
        		else {
        			url +=  "amqp://" + host + ":";
        		}
        		// ECP reads internalBroker.port while the EDX branch below reads
        		// internalBroker.amqp.port; both default to 5672.
        		url += getProp(map, "internalBroker.port", "5672");
        		configMap.put("url", url);
        		configMap.put("ecp", "true");
    		}
    		else {
    			prop = new File(urlPathArg + "/edx.properties");
    			if (!prop.exists())
    				throw (new RuntimeException("Did not find ecp.properties nor edx.properties in " + urlPathArg ));

    			String host = findHost(urlPathArg);
        		List<String> lines = Files.readAllLines(prop.toPath());
        		Map<String,String> map = makeMap(lines);
    			
        		String auth = getProp(map, "internalBroker.useAuthentication", "true", true);
        		if (auth.equals("true")) {
        			url +=  "amqps://" +getProp(map, "internalBroker.auth.user", "toolbox") + ":" +getProp(map, "internalBroker.auth.password", "password") + "@"+host+":";
        			findKeystoreInfo(configMap, map);
        		}
        		else {
        			url +=  "amqp://" + host + ":";
        		}
        		url += getProp(map, "internalBroker.amqp.port", "5672");
        		configMap.put("url", url);
        		configMap.put("edx", "true");
        		// findQueuenames later reads this path to list the EDX queues.
        		configMap.put("yml", urlPathArg + "/edx.yml");
            }
    	}
    	
    	// Explicit arguments overwrite whatever findKeystoreInfo derived from the properties file.
    	if (keystoreFile != null) configMap.put("keystore-file", keystoreFile);
    	if (keystorePW != null) configMap.put("keystore-pw", keystorePW);
    	
    	// Checking now makes a wrong keystore path fail before any JNDI file is written.
    	if (configMap.get("keystore-file") != null) {
    		File f = new File(configMap.get("keystore-file"));
    		if (!f.exists())
    			throw (new RuntimeException("Cannot find the referred (directly or indirectly) keystore file:  " + configMap.get("keystore-file")));
    	}
    	
        return configMap;
    }		
	
	/**
	 * Overwrites jndi.properties on each call. In producer mode the queue is written as a
	 * destination.queue entry, otherwise as queue.queue; both bind the name "queue" to queueName.
	 */
	private static void makeJNDIProperties(boolean produce, Map<String, String> configMap, String queueName) throws IOException {
		FileWriter fw = new FileWriter(JNDI_PROPERTY_FILE, false);

		String ksfile = configMap.get("keystore-file");
		String kspass = configMap.get("keystore-pw");
		String url =configMap.get("url");
		// SSL query options are appended only when both keystore values are present and the URL is
		// amqps; otherwise the URL is written unchanged. The same file and password serve as both
		// trust store and key store.
		boolean keystoreArgs = ksfile != null && kspass != null && url.contains("amqps");		
		if (keystoreArgs) {
	    	// Random suffix in 0..9999 makes the client id differ between runs.
	    	int rndId = (new Random()).nextInt(10000);

			url += "?ssl=true&clientid=myclient"+rndId+"&remote-host=default&sync-publish=false"
    				+ "&trust-store=" + ksfile
    				+ "&trust-store-password=" + kspass
    				+ "&key-store-password=" + kspass
    				+ "&key-store=" + ksfile;
		}
		// Stores the final URL back into the caller's map, so it can be read after getContext
		// returns.
		configMap.put("url-jndi", url);

		fw.write(JNDI_CONNECTION_FACTORY_PREFIX + CONNECTION_FACTORY_NAME + " = " + url + "\n");
        if (produce) {
    		fw.write(JNDI_DESTINATION_PREFIX + JNDI_QUEUE_REFERENCE + " = " + queueName + "\n");        	
        }
        else {
    		fw.write(JNDI_QUEUE_PREFIX + JNDI_QUEUE_REFERENCE + " = " + queueName + "\n");
        }
		fw.close();
		
	}
	
	/**
	 * Writes the properties file as a side effect, and the Qpid factory reads it through
	 * PROVIDER_URL. Calling again with another queue rewrites the file before the new context is
	 * created.
	 */
	public static Context getContext(boolean produce, Map<String, String> config, String queueName) throws IOException, NamingException {
        // set up the jndi.properties in the local directory first
        makeJNDIProperties(produce, config, queueName);

    	Hashtable env = new Hashtable<String,String>();
    	env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.qpid.amqp_1_0.jms.jndi.PropertiesFileInitialContextFactory");
    	env.put(Context.PROVIDER_URL, JNDI_PROPERTY_FILE);
    	Context context = new InitialContext(env);
		return context;
    }
	
	/**
	 * The connection is returned already started; the caller creates sessions on it and must close
	 * it.
	 */
	public static Connection createSession(Context context) throws NamingException, JMSException   {
        ConnectionFactoryImpl factory = (ConnectionFactoryImpl) context.lookup(CONNECTION_FACTORY_NAME);
        Connection connection = factory.createConnection();
        connection.start();
        return connection;
    }	
	
	
	/**
	 * Resolves one ${name} placeholder against the same properties: with dataDirectory=/var/ecp,
	 * "${dataDirectory}/authKeystore.jks" becomes "/var/ecp/authKeystore.jks". Only the first
	 * placeholder is replaced, and a referenced property that is absent throws RuntimeException.
	 */
	private static void findKeystoreInfo(Map<String, String> configMap, Map<String,String> map) {
		// internalBroker.keystore.location=${dataDirectory}/authKeystore.jks

		String keystore = getProp(map, "internalBroker.keystore.location","${dataDirectory}/authKeystore.jks");
    	int varPosStart = keystore.indexOf("${");
    	int varPosStop = keystore.indexOf("}");
    	if (varPosStart >-1 && varPosStop > -1) {
    		// found variable in path
    		String refPropName = keystore.substring(varPosStart+2, varPosStop);
    		if (map.get(refPropName) == null)    		
        		throw (new RuntimeException("Could not find the referenced property " + refPropName + " (referenced in " +keystore + " property)"));
    		
    		String substKeystore = keystore.substring(0,varPosStart) + map.get(refPropName) + keystore.substring(varPosStop+1);
    		configMap.put("keystore-file", substKeystore);
    	}
    	else {
    		// did not find variable in path
    		configMap.put("keystore-file", keystore);    		
    	}
    	
    	configMap.put("keystore-pw", getProp(map, "internalBroker.keystore.password","password"));
	}
	
	/**
	 * Reads the whole host file, trimmed; any failure, including a missing file, falls back to
	 * "localhost".
	 */
	private static String findHost(String urlPathArg) {
		try {
			return Files.readString(Path.of(urlPathArg + "/host")).trim();
		}
		catch (Throwable t) {
			return "localhost";
		}
	}
	
	private static String getProp(Map<String,String> map, String name, String defaultValue) {
		return getProp(map, name, defaultValue, false);
	}
	/**
	 * Present values are trimmed before being returned; an absent key returns the default exactly
	 * as given.
	 */
	private static String getProp(Map<String,String> map, String name, String defaultValue, boolean toLowerCase) {
		if (map.get(name) != null) {
			return toLowerCase ? map.get(name).trim().toLowerCase() : map.get(name).trim();
		}
		return defaultValue;
	}
	
	/**
	 * Keeps only uncommented lines that split on '=' into exactly two parts: "a=b=c" and "key="
	 * are dropped, so such keys fall back to their defaults. A repeated key keeps its last value.
	 */
	private static Map<String,String> makeMap(List<String> lines) {
		Map<String,String> map = new HashMap<>();
		for(String line : lines) {
			if (!line.trim().startsWith("#") && line.contains("=") && line.split("=").length ==2)
				map.put(line.split("=")[0].trim(), line.split("=")[1].trim());
		}
		return map;
	}
	
	/**
	 * The bytes form the body, and the string properties set below are what selectors built by
	 * buildSelector filter on.
	 */
	public static BytesMessage buildBytesMessage(Session session,  byte[] message, String receiverCode, String messageType) throws JMSException
    {	
        BytesMessage bytesMessage = session.createBytesMessage();
        bytesMessage.writeBytes(message);
        setMessageProperties(bytesMessage, receiverCode, messageType);
        return bytesMessage;
    }	

    private static void setMessageProperties(Message message, String receiverCode, String messageType) throws JMSException
    {
    	message.setStringProperty("receiverCode", receiverCode);
        message.setStringProperty("messageType", messageType);
        // businessType gets the same value as messageType, so a selector matching either property
        // finds the message.
        message.setStringProperty("businessType", messageType);
        message.setStringProperty("senderApplication", "AMQPConnector");
    }
    
    /** 
     * Generates the AMQP Selector String
     */
	public static String buildSelector(String messageType, String TTL, String senderCode, String senderBA, String receiverCode) {
    	// Stays null when messageType is "ALL" and every other filter is null or TTL is not
    	// positive, meaning no selector at all. Single quotes are doubled for selector string
    	// literals, so O'Neil becomes 'O''Neil'.
    	String selector = null;

    	if (!messageType.equals("ALL")) {
    		String quotedType = messageType.replace("'", "''");
    		selector = "(messageType = '" + quotedType + "' OR businessType = '" + quotedType + "')";
    	}
    	
    	// TTL is in seconds: TTL "3600" at now = 1000000000000 ms gives "JMSTimestamp <
    	// 999996400000", which keeps only messages older than one hour. A non-numeric TTL throws
    	// NumberFormatException.
    	if (TTL != null && Long.parseLong(TTL) > 0L) {
    		String newSelector =  "JMSTimestamp < " + (System.currentTimeMillis()-(Long.parseLong(TTL) * 1000L));
    		selector = appendSelector(selector, newSelector);
    	}

    	if (senderCode != null) {
    		String newSelector =  "senderCode = '" + senderCode.replace("'", "''") + "'";
    		selector = appendSelector(selector, newSelector);
    	}

    	if (senderBA != null) {
    		String newSelector =  "senderBA = '" + senderBA.replace("'", "''") + "'";
    		selector = appendSelector(selector, newSelector);
    	}

    	if (receiverCode != null) {
    		String newSelector =  "receiverCode = '" + receiverCode.replace("'", "''") + "'";
    		selector = appendSelector(selector, newSelector);
    	}
    	
    	return selector;
    }
    
    /** Appends the default selectors together, using an *and* to constrict the search
     */
    private static String appendSelector(String selector, String newSelector) {
    	return selector==null ? newSelector : selector + " AND " + newSelector;
    }
    
    /**
     * Age is measured from the JMS timestamp, read as UTC, to the current UTC time.
     */
    public static void logMessage(boolean dryrun, Message msg, String queue) throws JMSException {
        LocalDateTime generatedLDT = tmsLDT(msg.getJMSTimestamp());
        String foundMT = msg.getStringProperty("messageType");
        if (foundMT == null) foundMT = msg.getStringProperty("businessType");
        Long ageSeconds = null;
        if (generatedLDT != null) {
	        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
	        ageSeconds = ChronoUnit.SECONDS.between(generatedLDT, now);
        }
        String receiverCode = msg.getStringProperty("receiverCode");
        String sender = msg.getStringProperty("senderCode");
        String senderBA = msg.getStringProperty("senderBA");

        // Example: ageSeconds 5430 gives hours 1 and mins (5430 % 3600 = 1830) / 60 = 30, printed
        // as "1h 30m".
        long hours = ageSeconds / 3600;
        long mins = (ageSeconds % 3600) == 0  ? 0 : (ageSeconds % 3600)/60; 
        String hourStr = hours + "h " + String.format("%02d", mins) + "m";
        String status = dryrun ? "Browsed" : "Consumed"; 
        // The queue name is padded to 55 characters so the columns line up.
        System.out.println(LocalDateTime.now().format(tmsF) + "  DEBUG [queue=" + String.format("%-55s", queue) + "]      " + status + ": BTMT=" + foundMT + ", Age=" + ageSeconds + " sec (" + hourStr + "), Sender="+sender+", Receiver=" + receiverCode + ", SenderBA=" + senderBA);
    }

	
    protected static LocalDateTime tmsLDT(Long epoch) {
		if (epoch == null)
			return null;
    	return Instant.ofEpochMilli(epoch).atZone(ZoneOffset.UTC).toLocalDateTime();
	}
	
    /**
     * Chooses by substring: an argument containing "yml" is read as an EDX yaml file, one
     * containing "ecp.properties" yields a fixed list without reading the file, and anything else
     * is split on commas into a fixed-size list.
     */
    public static List<String> findQueuenames(String arg) throws IOException {
    	if (arg.contains("yml"))
    		return findEDXQueues(arg);

    	if (arg.contains("ecp.properties"))
    		return findECPQueues();
    	
    	return Arrays.asList(arg.split(","));
    }
    
    /**
     * Fixed list of ten ECP and broker queue names.
     */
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
    	// routes:
	    // - route: {code: <code>, name: <name>, replyQueueName: edx.internal.replyDelivery.<code>, queueName: edx.internal.delivery.<code>}
    	// receiveProcess:
	    // queue: "edx.internal.receiveProcess-process"
	    // receiveDeliveryProcess:
	    // queue: "${edx.deliverer.queue}"
	    // sendProcess:
	    // requestQueue: "edx.internal.sendProcess-send"
	    // deliveryRespQueue: "${edx.deliverer.responseQueue}"
	    // sendDeliveryProcess:
	    // queue: "edx.internal.sendProcess-delivery-send"
    	
    	List<String> queues = new ArrayList<>();
    	// first collect every queueName and replyQueueName value in the file
    	for(String line: Files.readAllLines(Path.of(edxYML))) {
    		// Commented lines are skipped; every other line may add a queueName and a
    		// replyQueueName value or nulls.
    		if (line.trim().startsWith("#")) continue;
    		queues.add(findValueInYMLConfig(line, "queueName:"));
    		queues.add(findValueInYMLConfig(line, "replyQueueName:"));
    	}    	
    	// then derive delivery queues from the codes found up to the routes section
    	for(String line: Files.readAllLines(Path.of(edxYML))) {
    		if (line.trim().startsWith("#")) continue;
    		String code = findValueInYMLConfig(line, "code:");
    		if (code != null) {
    			queues.add("edx.internal.delivery."+code);
    			queues.add("edx.internal.replyDelivery." + code);
    		}
	        if (line.indexOf("routes:") > -1) break;
    	} 
    	
    	queues.add("ActiveMQ.DLQ");
		queues.add("edx.internal.receiveProcess-process");
		queues.add("edx.internal.sendProcess-delivery-send");
		queues.add("edx.internal.sendProcess-send");

		// findValueInYMLConfig returns null for lines without the term, and this removes every
		// such null.
		queues.removeAll(Collections.singleton(null));
		return queues;
    }
    
    /**
     * Takes the text after the term up to the first comma or closing brace, whichever comes first,
     * or to the end of the line, trimmed. Example: "{code: A1, name: X}" with "code:" gives "A1";
     * a line without the term gives null.
     */
    private static String findValueInYMLConfig(String line, String searchTerm) {
        int searchTermStartPos = line.indexOf(searchTerm);
        int searchTermEndPos = searchTermStartPos + searchTerm.length();
        if (searchTermStartPos > -1) {
        	// found something
        	int endPos = Integer.MAX_VALUE;
        	int commaEndPos = line.indexOf(",",searchTermEndPos);
        	if (commaEndPos > -1) endPos = commaEndPos;
        	int endBracketPos = line.indexOf("}",searchTermEndPos);
        	if (endBracketPos > -1 && endBracketPos < endPos) endPos = endBracketPos;
        	if (endPos == Integer.MAX_VALUE) {
            	return line.substring(searchTermEndPos).trim();
        	}
        	return line.substring(searchTermEndPos, endPos).trim();
        }
    	return null;
    }

    
    /** Split a full argument into the individual argument fragments
     * 
     * AAA,SNKD,TTL-1209600,SEN-888888888,SER-999999999
     * 
     * Mandatory is the BTMT (First argument)
     * Optional is 
     *     TTL-10023    Time to live. Only messages older than this value will be processed
     *     SEN-88888888 SenderID, only find messages from this specific sender
     *     BUA-88888888 Sender Business Unit, only find messages from this specific sender BA
     *     SER-88888888 Receiver code, only find messages for this receiver code
     */
    public static Map<String, String> findFilterArgs(String arg) {
    	// Example: "AAA,TTL-3600,SEN-888" gives {BTMT=AAA, TTL=3600, SEN=888}. Unknown prefixes
    	// are ignored, a repeated prefix keeps its last value, and an empty argument gives BTMT
    	// "".
    	String[] filterArgs = arg.split(",");
    	Map<String, String> filterMap = new HashMap<>();
    	filterMap.put("BTMT", filterArgs[0]);
    	for (int i = 1 ; i < filterArgs.length ; i++) {
    		if (filterArgs[i].startsWith("TTL-")) filterMap.put("TTL", filterArgs[i].substring(4));
    		else if (filterArgs[i].startsWith("SEN-")) filterMap.put("SEN", filterArgs[i].substring(4));
    		else if (filterArgs[i].startsWith("SER-")) filterMap.put("SER", filterArgs[i].substring(4));
    		else if (filterArgs[i].startsWith("BUA-")) filterMap.put("BUA", filterArgs[i].substring(4));
    		else if (filterArgs[i].startsWith("REC-")) filterMap.put("REC", filterArgs[i].substring(4));
    	}
    	return filterMap;
    }
}
