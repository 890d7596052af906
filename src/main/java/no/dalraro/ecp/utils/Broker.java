package no.dalraro.ecp.utils;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;

import java.util.Map;

import no.dalraro.ecp.AMQPConnector;

/**
 * The broker calls of the tools, done by AMQPConnector.
 */
public class Broker {

    public static Connection createAndStartConnection(Map<String, String> config) throws JMSException {
        return AMQPConnector.createAndStartConnection(config);
    }

    /** A null messageType means no type filter */
    public static String buildSelector(String messageType, String ttl, String sender, String receiver, String internalType) {
        return AMQPConnector.buildSelector(messageType == null ? "ALL" : messageType, ttl, sender, null, receiver, internalType);
    }

    /** Messages older than ttl seconds whose sender, as the header named by QP's -S defines it, is sender */
    public static String buildSenderSelector(String ttl, String senderHeader, String sender) {
        switch (senderHeader) {
            case "senderCode": return buildSelector(null, ttl, sender, null, null);
            case "senderBA": return AMQPConnector.buildSelector("ALL", ttl, null, sender, null, null);
            case "receiverCode": return buildSelector(null, ttl, null, sender, null);
            default: return buildSelector(null, ttl, null, null, null) + " AND " + senderHeader + " = '" + sender.replace("'", "''") + "'";
        }
    }
}
