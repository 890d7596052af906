/*
 * Takes the protocol, host, port and credentials from the URL in the first argument, sends a GET
 * for a fixed delayed-messages query through EcpHTTP and prints the response.
 */
package no.dalraro.ecp.edx;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import no.dalraro.ecp.utils.EcpHTTP;

public class EDXMonitorRejected {
	public final static String VERSION = "0.1.0";

	private static String user;
	private static String pw;
	private static URL url;

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		URL initialURL = new URL(args[0]);
		// Path and query of the argument are dropped and replaced by a fixed query for page 0,
		// ordered by time ascending.
		url = new URL(initialURL.getProtocol(), initialURL.getHost(), initialURL.getPort(),
				"/api/rest/messages/delayed/page/0?count=10&filter=all&getMessages=true&orderBy=time&orderDir=asc&range=200");

		if (initialURL.getUserInfo() != null) {
			// The password is all after the first colon, and empty when there is none.
			String[] userInfo = initialURL.getUserInfo().split(":", 2);
			user = userInfo[0];
			pw = userInfo.length > 1 ? userInfo[1] : "";
		}

		// User and pw stay null when the argument has no user info.
		String response = EcpHTTP.getECPHTTResponse("GET", url, user, pw, null);
		System.out.println(response);

	}

}
