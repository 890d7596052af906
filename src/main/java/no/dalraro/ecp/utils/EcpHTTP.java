/*
 * Sends one HTTP request and returns the whole response body as UTF-8 text. The connection is
 * opened from the URL and given the method, an optional basic-auth header and an optional JSON
 * body, and only then is it read. The body must be written before getInputStream, because that
 * call sends the request and waits for the answer.
 */
package no.dalraro.ecp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP calls to the endpoint's web interfaces (console, metrics, EDX REST), with basic auth. Over
 * https the endpoint's self-signed certificate is accepted.
 */
public class EcpHTTP {

    /**
     * A null user sends no Authorization header, and a null body sends neither a body nor a
     * Content-Type.
     */
    public static String getECPHTTResponse(String method, URL url, String user, String pw, String body)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // openConnection does not connect yet, so every setting below must be made before the body
        // is written or the response is read.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            TrustManager trustAll = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trustAll}, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        // An unknown method name makes setRequestMethod throw a ProtocolException.
        connection.setRequestMethod(method);
        if (user != null) {
            // Basic auth is the Base64 of user:pw; for example, user a with pw b gives YTpi.
            String credentials = Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + credentials);
        }
        if (body != null) {
            // Without this, getOutputStream would throw.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws an IOException here for a status of 400 or above, so no error
        // body is ever returned. The stream is closed once it has been read.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
