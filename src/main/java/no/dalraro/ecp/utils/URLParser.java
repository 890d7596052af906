package no.dalraro.ecp.utils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import no.dalraro.ecp.AMQPConnector;

public class URLParser {

    /**
     * With amqp: an amqp[s]://user:pass@host:port URL or an ECP/EDX conf directory gives the
     * connection config of AMQPConnector plus protocol, host and port. Without: an
     * http[s]://user:pass@host:port URL gives protocol, host, port, user and password.
     */
    public static Map<String, String> parse(String urlOrDir, boolean amqp) throws IOException {
        Map<String, String> config = amqp ? AMQPConnector.findBrokerConfig(urlOrDir, null, null, false) : new HashMap<>();
        URI uri = URI.create(amqp ? config.get("url") : urlOrDir);
        config.put("protocol", uri.getScheme());
        config.put("host", uri.getHost());
        config.put("port", "" + (uri.getPort() > -1 ? uri.getPort() : amqp ? 5672 : uri.toURL().getDefaultPort()));
        if (!amqp && uri.getUserInfo() != null) {
            config.put("user", uri.getUserInfo().split(":")[0]);
            config.put("password", uri.getUserInfo().split(":", 2)[1]);
        }
        return config;
    }
}
