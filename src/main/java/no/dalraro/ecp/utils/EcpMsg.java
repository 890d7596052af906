/*
 * Reads ECP header properties from a JMS message and falls back to the EDX-named property when the
 * ECP one is absent. It also works out the message's age in seconds. All readers except
 * getMessageID try the ECP name first and the EDX name second.
 */
package no.dalraro.ecp.utils;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import no.dalraro.ecp.AMQPConnector;

/**
 * Reads the ECP headers of a message and, where one is absent, its EDX twin.
 */
public class EcpMsg {

    public static String findMessageType(Message msg) throws JMSException {
        // Three names are tried in order: businessType, then messageType, then EDX_MESSAGE_TYPE.
        // The result is null only when all three are absent.
        String messageType = header(msg, "businessType", "messageType");
        return messageType != null ? messageType : msg.getStringProperty("EDX_MESSAGE_TYPE");
    }

    /** The age from the earlier of JMSTimestamp and the generated property; 0 when unknown */
    public static long calculateAgeSeconds(Message msg) {
        LocalDateTime ldt = AMQPConnector.tmsLDT(msg);
        // now is taken as UTC wall-clock time, so the age is right only when the LocalDateTime
        // from tmsLDT is also UTC. A timestamp 90 s in the past gives 90.
        return ldt == null ? 0 : ChronoUnit.SECONDS.between(ldt, LocalDateTime.now(ZoneOffset.UTC));
    }

    public static String getMessageID(Message msg) throws JMSException {
        // Unlike the other readers, this one has no EDX fallback.
        return msg.getStringProperty("messageID");
    }

    public static String getSender(Message msg) throws JMSException {
        return header(msg, "senderCode", "EDX_SENDER");
    }

    public static String getReceiver(Message msg) throws JMSException {
        return header(msg, "receiverCode", "EDX_RECEIVER_CODE");
    }

    public static String getSenderBA(Message msg) throws JMSException {
        return header(msg, "senderBA", "EDX_SENDER_BA");
    }

    public static String getInternalType(Message msg) throws JMSException {
        return header(msg, "internalType", "EDX_MESSAGE_KIND");
    }

    /**
     * An ECP property set to the empty string is returned as is; only a null, absent value falls
     * back to the EDX name.
     */
    private static String header(Message msg, String ecpName, String edxName) throws JMSException {
        String value = msg.getStringProperty(ecpName);
        return value != null ? value : msg.getStringProperty(edxName);
    }
}
