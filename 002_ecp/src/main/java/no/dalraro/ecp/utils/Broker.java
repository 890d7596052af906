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
}
