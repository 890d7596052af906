package no.dalraro.ecp.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Calls to the Artemis web console's Jolokia API.
 */
public class ArtemisConsoleAPI {
    private static final String JOLOKIA = "/console/jolokia";

    /** The broker's name, quoted as in its MBean name and URL-encoded, e.g. %22amq%22 */
    public static String retrieveBrokerNameURLEncoded(String prot, String host, String port, String user, String pw)
            throws NoSuchAlgorithmException, KeyManagementException, IOException {
        URL url = new URL(prot + "://" + host + ":" + port + JOLOKIA + "/search/org.apache.activemq.artemis:broker=*");
        String response = EcpHTTP.getECPHTTResponse("GET", url, user, pw, null);
        // the value holds the MBean name as JSON text: org.apache.activemq.artemis:broker=\"amq\"
        int start = response.indexOf("broker=\\\"") + "broker=\\\"".length();
        String brokerName = response.substring(start, response.indexOf("\\\"", start));
        return URLEncoder.encode("\"" + brokerName + "\"", StandardCharsets.UTF_8);
    }

    /** The raw answer of the broker's listQueues operation (first page of up to 1000 queues) */
    public static String retrieveQueueInfoJSON(String prot, String host, String port, String brokerNameEncoded, String user, String pw)
            throws NoSuchAlgorithmException, KeyManagementException, IOException {
        String filter = URLEncoder.encode("{\"field\":\"\",\"operation\":\"\",\"value\":\"\"}", StandardCharsets.UTF_8);
        URL url = new URL(prot + "://" + host + ":" + port + JOLOKIA + "/exec/org.apache.activemq.artemis:broker=" + brokerNameEncoded
                + "/listQueues(java.lang.String,int,int)/" + filter + "/1/1000");
        return EcpHTTP.getECPHTTResponse("GET", url, user, pw, null);
    }
}
