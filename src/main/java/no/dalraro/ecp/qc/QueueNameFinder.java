package no.dalraro.ecp.qc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.dalraro.ecp.AMQPConnector;

/**
 * Finds the queues of an ECP/EDX installation.
 */
public class QueueNameFinder {
	// ECP 4.14 and later run Artemis, which logs each queue it deploys at start-up
	private static final Pattern DEPLOYED = Pattern.compile("AMQ221003: Deploying ANYCAST queue (\\S+) on address");

	/**
	 * EDX: the queues named in edx.yml. ECP: the queues the log names as deployed by its broker, or
	 * else (no log file, or one that names none) the standard ECP queues.
	 */
	public static String[] findQueueNamesFromECP414AndAbove(String logFile, Map<String, String> config) throws IOException {
		if (config.get("yml") != null) {
			return AMQPConnector.findQueuenames(config.get("yml")).toArray(new String[0]);
		}
		Set<String> queues = new LinkedHashSet<>();
		if (logFile != null && Files.exists(Path.of(logFile))) {
			for (String line : Files.readAllLines(Path.of(logFile))) {
				Matcher m = DEPLOYED.matcher(line);
				if (m.find()) {
					queues.add(m.group(1));
				}
			}
		}
		if (queues.isEmpty()) {
			queues.addAll(AMQPConnector.findQueuenames("ecp.properties"));
		}
		return queues.toArray(new String[0]);
	}
}
