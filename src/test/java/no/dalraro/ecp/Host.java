package no.dalraro.ecp;

import java.net.ServerSocket;

import jakarta.jms.Connection;

import org.apache.qpid.jms.JmsConnectionFactory;

import ecphost.StandInHost;

/** The stand-in ECP/EDX host from stubs/, started once per test JVM on free ports. */
public final class Host {
    public static final String USER = "admin";
    public static final String PASSWORD = "secret";
    private static int amqpPort;
    private static int httpPort;

    private static synchronized void start() throws Exception {
        if (amqpPort == 0) {
            try (ServerSocket a = new ServerSocket(0); ServerSocket h = new ServerSocket(0)) {
                amqpPort = a.getLocalPort();
                httpPort = h.getLocalPort();
            }
            new StandInHost(amqpPort, httpPort, USER, PASSWORD);
        }
    }

    public static int amqpPort() throws Exception {
        start();
        return amqpPort;
    }

    public static String amqpUrl() throws Exception {
        return "amqp://127.0.0.1:" + amqpPort();
    }

    public static String httpUrl() throws Exception {
        start();
        return "http://" + USER + ":" + PASSWORD + "@127.0.0.1:" + httpPort;
    }

    /** A started client connection to the broker */
    public static Connection connect() throws Exception {
        Connection connection = new JmsConnectionFactory(amqpUrl()).createConnection();
        connection.start();
        return connection;
    }
}
