// STAND-IN for the host of an ECP endpoint and an EDX toolbox (see README); not part of ekit.jar.
package ecphost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.artemis.api.core.management.QueueControl;
import org.apache.activemq.artemis.api.core.management.ResourceNames;
import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.config.MetricsConfiguration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.server.metrics.ActiveMQMetricsPlugin;
import org.jolokia.jvmagent.JolokiaServer;
import org.jolokia.jvmagent.JolokiaServerConfig;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

/**
 * STAND-IN for the host of an ECP endpoint and an EDX toolbox, so that ekit's broker tools can run
 * without one. Not part of ekit.jar. It hands the work to served packages:
 * <ul>
 * <li>the endpoint's internal broker: an embedded ActiveMQ Artemis broker with an AMQP acceptor on
 * 127.0.0.1, persistence and security off, JMX management on;</li>
 * <li>one HTTP port on 127.0.0.1 with the broker's web console API (the Jolokia agent at
 * /console/jolokia), the broker's own metrics in Prometheus text (/metrics, Micrometer) and the EDX
 * toolbox's REST call for delayed messages (/api/rest/messages/delayed/page/N, basic auth), answered
 * from the messages waiting in the broker's queues at that moment.</li>
 * </ul>
 * Start: StandInHost [amqp-port (5672)] [http-port (8161)] [user (admin)] [password (admin)]
 */
public class StandInHost {
    private final EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
    private final HttpServer http;
    private final JolokiaServer jolokia;

    public static void main(String[] args) throws Exception {
        int amqpPort = args.length > 0 ? Integer.parseInt(args[0]) : 5672;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8161;
        String user = args.length > 2 ? args[2] : "admin";
        String password = args.length > 3 ? args[3] : "admin";
        new StandInHost(amqpPort, httpPort, user, password);
        System.out.println("Stand-in ECP/EDX host: amqp://127.0.0.1:" + amqpPort + ", http://" + user + ":" + password + "@127.0.0.1:" + httpPort
                + " (/console/jolokia, /metrics, /api/rest/messages/delayed/page/0)");
    }

    public StandInHost(int amqpPort, int httpPort, String user, String password) throws Exception {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        String dataDir = Files.createTempDirectory("stand-in-broker").toString();
        Configuration config = new ConfigurationImpl()
                .setName("amq")
                .setPersistenceEnabled(false)
                .setSecurityEnabled(false)
                .setJMXManagementEnabled(true)
                .setMaxDiskUsage(-1)
                .setMetricsConfiguration(new MetricsConfiguration().setPlugin(new Metrics(registry)));
        config.setBrokerInstance(new java.io.File(dataDir));
        config.addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + amqpPort + "?protocols=AMQP");
        broker.setConfiguration(config).start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/metrics", exchange -> reply(exchange, 200, "text/plain; version=0.0.4", registry.scrape()));
        http.createContext("/api/rest/messages/delayed/page/", this::delayedMessages).setAuthenticator(new BasicAuthenticator("edx") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
        Map<String, String> jolokiaConfig = new HashMap<>();
        jolokiaConfig.put("host", "127.0.0.1");
        jolokiaConfig.put("port", "" + httpPort);
        jolokiaConfig.put("agentContext", "/console/jolokia");
        jolokiaConfig.put("user", user);
        jolokiaConfig.put("password", password);
        jolokia = new JolokiaServer(http, new JolokiaServerConfig(jolokiaConfig), null);
        jolokia.start();
        http.start();
    }

    public void stop() throws Exception {
        jolokia.stop();
        http.stop(0);
        broker.stop();
    }

    /**
     * GET /api/rest/messages/delayed/page/N?count=C&orderBy=time&orderDir=asc|desc: the messages
     * waiting in all queues, ordered by their time, page N of C messages.
     */
    private void delayedMessages(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            int page = Integer.parseInt(uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
            Map<String, String> query = new HashMap<>();
            if (uri.getQuery() != null) {
                for (String pair : uri.getQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            int count = Integer.parseInt(query.getOrDefault("count", "10"));

            ActiveMQServer server = broker.getActiveMQServer();
            List<Map<String, Object>> waiting = new ArrayList<>();
            for (String queueName : server.getActiveMQServerControl().getQueueNames()) {
                QueueControl queue = (QueueControl) server.getManagementService().getResource(ResourceNames.QUEUE + queueName);
                if (queue != null && !queueName.startsWith("$")) {
                    for (Map<String, Object> message : queue.listMessages("")) {
                        Map<String, Object> m = new HashMap<>(message);
                        m.put("queue", queueName);
                        waiting.add(m);
                    }
                }
            }
            Comparator<Map<String, Object>> byTime = Comparator.comparingLong(m -> ((Number) m.getOrDefault("timestamp", 0L)).longValue());
            waiting.sort("desc".equals(query.get("orderDir")) ? byTime.reversed() : byTime);

            StringBuilder json = new StringBuilder("{\"page\":" + page + ",\"count\":" + count + ",\"total\":" + waiting.size() + ",\"messages\":[");
            List<Map<String, Object>> onPage = waiting.subList(Math.min(page * count, waiting.size()), Math.min((page + 1) * count, waiting.size()));
            for (int i = 0; i < onPage.size(); i++) {
                Map<String, Object> m = onPage.get(i);
                json.append(i == 0 ? "" : ",").append("{")
                        .append(field("queue", m.get("queue"))).append(",")
                        .append(field("messageID", m.get("messageID"))).append(",")
                        .append(field("time", Instant.ofEpochMilli(((Number) m.getOrDefault("timestamp", 0L)).longValue()))).append(",")
                        .append(field("senderCode", m.get("senderCode"))).append(",")
                        .append(field("receiverCode", m.get("receiverCode"))).append(",")
                        .append(field("messageType", m.getOrDefault("businessType", m.get("messageType")))).append("}");
            }
            reply(exchange, 200, "application/json", json.append("]}").toString());
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    private static String field(String name, Object value) {
        return "\"" + name + "\":" + (value == null ? "null" : "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The broker's metrics plugin: Artemis registers its meters in this Prometheus registry */
    private static class Metrics implements ActiveMQMetricsPlugin {
        private final transient PrometheusMeterRegistry registry;

        Metrics(PrometheusMeterRegistry registry) {
            this.registry = registry;
        }

        @Override
        public ActiveMQMetricsPlugin init(Map<String, String> options) {
            return this;
        }

        @Override
        public MeterRegistry getRegistry() {
            return registry;
        }
    }
}
