/*
 * Drains a JMS queue one sender at a time, logging each received message and, when a directory is
 * given, saving its headers and body as files. consume opens one selector-filtered consumer per
 * sender and hands each message to processConsume. processConsume reads the ECP fields and writes
 * files only for STANDARD_MESSAGE or PLAIN internal types, then logs a one-line summary.
 * writeToFile picks the file layout by message class, checks every path with resolveInDirectory,
 * and returns a status string instead of throwing when writing fails.
 */
package no.dalraro.ecp.qp;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageEOFException;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Set;
import java.util.UUID;

import no.dalraro.ecp.utils.Broker;
import no.dalraro.ecp.utils.Div;
import no.dalraro.ecp.utils.EcpMsg;
import no.dalraro.ecp.Utils;

import org.apache.qpid.jms.message.JmsMessage;

/**
 * Consume all messages
 */
public class Protect {

	/**
	 * Returns the number of messages received across all senders, each selected by senderHeader. An
	 * empty set consumes nothing and returns 0.
	 */
	public static int consume(Session session, Queue queue, File directory, Set<String> senders, int maxAgeSeconds, String senderHeader, String receiverCode) throws JMSException {
		int counter = 0;
		for (String sender : senders) {
			// The age limit goes in as text through string concatenation, so 3600 becomes "3600".
			String selector = Broker.buildSenderSelector("" + maxAgeSeconds, senderHeader, sender);
			MessageConsumer consumer = session.createConsumer(queue, selector);
			System.out.println(Utils.i() + "Trying to consume messages from queue " + queue.getQueueName() + " with selector: " + selector);
			
            while (true) {
            	// Waits at most 100 ms, and a null result ends this sender's loop, so any pause
            	// longer than that between messages also stops draining. The counter counts every
            	// message handed to processConsume.
            	Message message = consumer.receive(100);
            	if (message == null) break;
            	processConsume(message, directory, receiverCode);
            	counter++;
			}
			// Closed before the next sender's consumer, so it holds no more messages of the queue.
			consumer.close();
		}
		return counter;
	}
	
	/**
	 * If cleanup-directory is given, then write headers, and STANDARD or PLAIN body/metadata to file(s)
	 * 
	 * @param msg to be persisted
	 * @param directory or null to NOT persist any files
	 * @param receiverCode used in the file names when the message has no receiver
	 * @throws JMSException but failing to write file will NOT cause any such exception
	 */
	static void processConsume(Message msg, File directory, String receiverCode) throws JMSException {
		String messageType = EcpMsg.findMessageType(msg);
		long ageSeconds = EcpMsg.calculateAgeSeconds(msg);

		String messageID = EcpMsg.getMessageID(msg);
		// A random UUID stands in when there is no message ID, so each such message still gets
		// distinct file names.
		String uniqueId = (messageID == null ? UUID.randomUUID().toString() : messageID);
		String sender = EcpMsg.getSender(msg);
		String receiver = EcpMsg.getReceiver(msg) == null ? receiverCode : EcpMsg.getReceiver(msg);
		String internalType = EcpMsg.getInternalType(msg);
		// Forms the file-name prefix, for example sender A, receiver B and type T give "A_B_T".
		String naturalKeys = sender + "_" + receiver + "_" + messageType;
		
		String persisted = "NO";
		if (directory != null && ("STANDARD_MESSAGE".equals(internalType) || "PLAIN".equals(internalType))) {
			String headers = readHeaders(msg);
			persisted = writeToFile(msg, naturalKeys, uniqueId, headers, directory);
		}

		long hours = ageSeconds / 3600;
		// Example: 7322 seconds gives 2 hours, and 7322 % 3600 = 122, then 122 / 60 = 2, so the
		// log shows "2h 02m".
		long mins = ageSeconds % 3600 == 0 ? 0 : ageSeconds % 3600 / 60;
		String hourStr = hours + "h " + String.format("%02d", mins) + "m";
		System.out.println(Utils.d() + "      Consume : MsgType=" + messageType + ", Age=" + ageSeconds + " sec (" + hourStr + "), Sender=" + sender + ", InternalType=" + internalType + ", Persisted: " + persisted);
	}

	public static String writeToFile(Message msg, String naturalKeys, String uniqueId, String headers, File directory) {
		try {
			// The headers file is written first, so if it fails the body is never written and the
			// catch below returns a FAILED status.
			Files.writeString(resolveInDirectory(directory, "QP-" + naturalKeys + "_" + uniqueId + ".headers.txt"), headers);
			// Write metadata or payload to file
			if (msg instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) msg;
				Path pathMetadata = resolveInDirectory(directory, "QP-" + naturalKeys + "_" + uniqueId + ".metadata.xml");
				Files.writeString(pathMetadata, textMessage.getText());
				return directory.getAbsolutePath();
			} else if (msg instanceof BytesMessage) {
				BytesMessage bytesMessage = (BytesMessage) msg;
				// Reads the whole body into one array sized from the body length cast to int.
				byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
				bytesMessage.readBytes(bytes);
				Path pathMetadata = resolveInDirectory(directory, "QP-" + naturalKeys + "_" + uniqueId + ".metadata.xml");
				Files.write(pathMetadata, bytes);
				return directory.getAbsolutePath();
			} else if (msg instanceof StreamMessage) {
				StreamMessage streamMessage = (StreamMessage) msg;
				try {
					// Reading stops only when MessageEOFException signals the end of the stream,
					// which is the normal success path. Each String overwrites the same metadata
					// file and each byte[] overwrites the same payload file, so the last of each
					// kind is what stays on disk. Other object types are skipped.
					while (true) {
						Object obj = streamMessage.readObject();
						if (obj instanceof String) {
							Path pathMetadata = resolveInDirectory(directory, "QP-" + naturalKeys + "_" + uniqueId + ".metadata.xml");
							Files.writeString(pathMetadata, obj.toString());
						} else if (obj instanceof byte[]) {
							Path pathPayload = resolveInDirectory(directory, "QP-" + naturalKeys + "_" + uniqueId + ".payload.bin");
							Files.write(pathPayload, (byte[]) obj);
						}
					}
				} catch (MessageEOFException e) {
					return directory.getAbsolutePath();
				}
			} else if (msg instanceof JmsMessage) {
				JmsMessage jmsMessage = (JmsMessage) msg;
				// This check sits after the Text, Bytes and Stream branches, so it only catches
				// JmsMessage instances of other kinds.
				return "FAILED because we don't know how to handle " + JmsMessage.class.getSimpleName() + " yet, its type is " + jmsMessage.getJMSType();
			} else {
				return "FAILED because message is of type " + msg.getClass().getName() + " which is not supported";
			}
		} catch (Exception e) {
			System.out.println(Utils.e() + "Cannot write to file, exception: " + e.getMessage() + ", Stacktrace: " + Div.onelinerStacktrace(e.getStackTrace(), "no.dalraro.ecp"));
			return "FAILED because of exception " + e.getMessage();
		}
	}

	private static Path resolveInDirectory(File directory, String fileName) {
		// Both paths are normalized so that "." and ".." segments are resolved before the
		// containment check.
		Path base = Paths.get(directory.getAbsolutePath()).normalize();
		Path path = base.resolve(fileName).normalize();
		// A name such as "QP-x/../../y" would normalize outside the base and is rejected. A name
		// that normalizes to the base itself is also rejected. writeToFile's catch turns the
		// exception into a FAILED status.
		if (!path.startsWith(base) || path.equals(base)) {
			throw new IllegalArgumentException("File name " + fileName + " does not resolve to a location inside " + base);
		}
		return path;
	}

	private static String readHeaders(Message msg) throws JMSException {
		StringBuilder headerSB = new StringBuilder();
	    Enumeration<String> propertyNames = msg.getPropertyNames();
	    while (propertyNames.hasMoreElements()) {
	        String propertyName = propertyNames.nextElement();
	        Object objectProperty = msg.getObjectProperty(propertyName);
	        // Properties with a null value are left out of the output.
	        if (objectProperty != null) {
 				// Each property becomes one line, for example "java.lang.Integer count=5".
 				headerSB.append(objectProperty.getClass().getName()).append(" ").append(propertyName).append("=").append(objectProperty).append("\n"); 
	        }
	    }
		return headerSB.toString();
	}
}
