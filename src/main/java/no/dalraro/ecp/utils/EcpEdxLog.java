package no.dalraro.ecp.utils;

import java.time.ZonedDateTime;

/**
 * Readers of the key=value parts of ECP/EDX log lines.
 */
public class EcpEdxLog {

	public static String findMessageIDInLogLine(String s) {
		// The value runs from just after the key to the next comma.
		int idPosStart = s.indexOf("messageID=") + "messageId=".length();
		int idPosSlutt = s.indexOf(",", idPosStart);
		return s.substring(idPosStart, idPosSlutt);
	}

	public static String findUploadBrokerInLogLine(String s) {
		int idPosStart = s.indexOf("uploaded to ") + "uploaded to ".length();
		// Broker names and payload sizes end at ".," rather than a plain comma.
		int idPosSlutt = s.indexOf(".,", idPosStart);
		return s.substring(idPosStart, idPosSlutt);
	}

	public static String findDownloadBrokerInLogLine(String s) {
		int idPosStart = s.indexOf("has been received from ") + "has been received from ".length();
		int idPosSlutt = s.indexOf(".,", idPosStart);
		return s.substring(idPosStart, idPosSlutt);
	}

	public static String findReceiverCodeInLogLine(String s) {
		int idPosStart = s.indexOf("receiverCode=") + "receiverCode=".length();
		int idPosSlutt = s.indexOf(",", idPosStart);
		return s.substring(idPosStart, idPosSlutt);
	}

	public static String findSenderCodeInLogLine(String s) {
		int idPosStart = s.indexOf("senderCode=") + "senderCode=".length();
		int idPosSlutt = s.indexOf(",", idPosStart);
		return s.substring(idPosStart, idPosSlutt);
	}

	public static Long findGeneratedTmsInLogLine(String s) {
		int idPosStart = s.indexOf("generated=") + "generated=".length();
		// The +1 keeps the first ']' of "]]" so the bracketed zone id stays closed for
		// ZonedDateTime.parse, e.g. "...Z[UTC]".
		int idPosSlutt = s.indexOf("]]", idPosStart) + 1;
		String tmsStr = s.substring(idPosStart, idPosSlutt);
		return ZonedDateTime.parse(tmsStr).toInstant().toEpochMilli();
	}

	public static long findPayloadSizeInLogLine(String s) {
		int idPosStart = s.indexOf("payloadSize=") + "payloadSize=".length();
		int idPosSlutt = s.indexOf(".,", idPosStart);
		return Long.parseLong(s.substring(idPosStart, idPosSlutt));
	}

	public static String findBusinessTypeInLogLine(String s) {
		return getString(s, "businessType=", ",");
	}

	public static String findBaMessageIdInLogLine(String s) {
		return getString(s, "baMessageID=", ",");
	}

	public static String findSenderApplicationInLogLine(String s) {
		return getString(s, "senderApplication=", ",");
	}

	/**
	 * The text between startKey and the next endMark (or the end of the line), or null when the
	 * line does not hold startKey.
	 */
	public static String getString(String s, String startKey, String endMark) {
		int start = s.indexOf(startKey);
		if (start < 0) {
			return null;
		}
		start += startKey.length();
		int end = s.indexOf(endMark, start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}
}
