/*
 * Starts a StandInHost at most once per test JVM, on free local ports picked on first use, and
 * hands tests its AMQP and HTTP addresses. amqpPort(), httpUrl() and connect() each reach start()
 * first, so whichever is called first starts the host; send() opens its own connection through
 * connect() for each message.
 */
package no.dalraro.ecp;

import java.net.ServerSocket;
import java.util.Map;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import org.apache.qpid.jms.JmsConnectionFactory;

import ecphost.StandInHost;

/** The stand-in ECP/EDX host from stubs/, started once per test JVM on free ports. */
public final class Host {
    public static final String USER = "admin";
    public static final String PASSWORD = "secret";
    /**
     * Stays zero until start() has run, and start() uses that zero as its only started flag; both
     * ports are set together under the class lock.
     */
    private static int amqpPort;
    private static int httpPort;

    private static synchronized void start() throws Exception {
        if (amqpPort == 0) {
            // Binding port 0 lets the system choose two free ports; both sockets close at the end
            // of the try block, before StandInHost binds those same port numbers.
            try (ServerSocket a = new ServerSocket(0); ServerSocket h = new ServerSocket(0)) {
                amqpPort = a.getLocalPort();
                httpPort = h.getLocalPort();
            }
            // The instance is not kept, so nothing in this class stops the host.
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
        // Each call builds a new factory and connection; the caller owns the connection and must
        // close it.
        Connection connection = new JmsConnectionFactory(amqpUrl()).createConnection();
        // Starting lets consumers on this connection receive; a producer can send without it.
        connection.start();
        return connection;
    }

    /** Sends a text message with the given string headers */
    public static void send(String queue, Map<String, String> headers) throws Exception {
        // Closing the connection at the end of the try block also closes its session and producer,
        // after the send.
        try (Connection c = connect()) {
            Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue(queue));
            // The body is fixed; only the string properties differ, set from the map in its
            // iteration order.
            Message m = session.createTextMessage("<xml/>");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                m.setStringProperty(h.getKey(), h.getValue());
            }
            producer.send(m);
        }
    }
}
