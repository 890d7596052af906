/*
 * Reads ECP log files, plain or gzip, from one directory and builds per-message records, with sent
 * and received messages in separate maps keyed by message id. processDirectory picks matching
 * files in ascending last-modified order and passes every line to processLogLine. That method
 * classifies the line, creates or completes Message objects, caches payload sizes between MSG-01
 * and MSG-11 lines and widens the timestamp range. All of this state lives in fields, so a
 * repeated processDirectory call skips older files and lines more than about a second before the
 * newest timestamp. processNoACKOnMessages then gives unacknowledged sent messages status "N" or
 * drops them.
 */
package no.dalraro.ecp.em;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.DebugLog;
import no.dalraro.ecp.utils.Div;
import no.dalraro.ecp.utils.EcpEdxLog;

public class EcpLog2MessageParser {

    /**
     * Directory that processDirectory lists; it is not checked until processDirectory runs.
     */
    private String ecpLogDirectoryStr;
    private DebugLog debugLog;

    // how many seconds after tmpTms a message is thought to be expired, if no ACK has yet arrived
    private int expireLim = 60;

    // oldest and newest log-entry within the given list of log-files
    private long oldestEcpTms = Long.MAX_VALUE;
    /**
     * Both hold the digits of a line's date-time prefix read as one number, not epoch
     * milliseconds; MAX_VALUE and 0 mean nothing has been read yet, and emptyLog relies on the 0.
     */
    private long newestEcpTms = 0;

    // oldest and newest log-file - given by file.lastModified()
    private long oldestModifiedLogFile;
    /**
     * newestModifiedLogFile only grows, because files are read in ascending order, and it is the
     * cut-off for later calls; both stay 0 until processDirectory sees a file.
     */
    private long newestModifiedLogFile;

    // maps for sent and received messages
    private Map<String, Message> sndMsgMap = new HashMap<>();
    /**
     * An entry is replaced, not merged, when the same message id is parsed again, for example from
     * a line repeated inside the one-second overlap.
     */
    private Map<String, Message> rcvMsgMap = new HashMap<>();

    // caches payloadSizes from MSG-01 lines for the later MSG-11 lines
    // key is combination of generatedTms+receiverCode
    // value is the payloadSize
    private Map<String, Long> mapRCplusGTMStoPayloadSize = new HashMap<>();

    /**
     * expireLim is in seconds and is only used by processNoACKOnMessages.
     */
    public EcpLog2MessageParser(String ecpLogDirectoryStr, DebugLog debugLog, int expireLim) {
        this.ecpLogDirectoryStr = ecpLogDirectoryStr;
        this.debugLog = debugLog;
        this.expireLim = expireLim;
    }

    public long getOldestEcpTms() {
        return oldestEcpTms;
    }

    public long getNewestEcpTms() {
        return newestEcpTms;
    }

    public long getOldestModifiedLogFile() {
        return oldestModifiedLogFile;
    }

    public long getNewestModifiedLogFile() {
        return newestModifiedLogFile;
    }

    /**
     * The getters return the live maps, so entries removed by processNoACKOnMessages on such a map
     * are gone from the parser too.
     */
    public Map<String, Message> getSndMsgMap() {
        return sndMsgMap;
    }

    public Map<String, Message> getRcvMsgMap() {
        return rcvMsgMap;
    }

    /** True while no dated line has been read */
    public boolean emptyLog() {
        return newestEcpTms == 0;
    }

    public Map<String, Long> getMapRCplusGTMStoPayloadSize() {
        return mapRCplusGTMStoPayloadSize;
    }

    /**
     * Exits the JVM with status 1 instead of throwing when the path is not a directory or no file
     * name matches; an IOException from listing the directory is passed on to the caller.
     */
    public void processDirectory() throws IOException {
        File fileDir = new File(ecpLogDirectoryStr);
        int counter = 0;
        if (fileDir.isDirectory()) {
            List<Path> logFilesOrderedByModifiedAscending;
            try (Stream<Path> files = java.nio.file.Files.list(Path.of(ecpLogDirectoryStr))) {
                // String.matches tests the whole name, and '.' matches any character, so
                // "ecp.log", names of "ecp" plus one character ending in "gz", and "ecp-audit"
                // names ending in "log" or "gz" are all accepted.
                logFilesOrderedByModifiedAscending = files
                    .filter(logFile -> logFile.getFileName().toString().matches("ecp.(log|.*gz)|ecp-audit(.*log|.*gz)"))

                    // sort by last modified, oldest first
                    .sorted((o1, o2) -> Long.compare(o1.toFile().lastModified(), o2.toFile().lastModified()))
                    .collect(Collectors.toList());
            }

            // remember the last modified time of the oldest log-file
            if (logFilesOrderedByModifiedAscending.size() > 0) {
                // Set only when at least one file matched; otherwise the counter check below ends
                // the program anyway.
                oldestModifiedLogFile = logFilesOrderedByModifiedAscending.get(0).toFile().lastModified();
            }
            for (Path p : logFilesOrderedByModifiedAscending) {

                // Counts every matching file, whether or not it is read, so the "no files" exit
                // depends only on the file names.
                counter++;

                // process log-file if it is not older than the newest already processed
                if (p.toFile().lastModified() >= newestModifiedLogFile) {
                    // Using >= means files sharing the newest modified time are all read, and on a
                    // repeated call the newest file is read again; its old lines are then filtered
                    // by the timestamp check in processLogLine.
                    newestModifiedLogFile = p.toFile().lastModified();
                    Map<LogLine, Integer> llMap;
                    // Any name ending in "gz" is opened as gzip, including "ecp-audit" files.
                    if (p.toString().endsWith("gz")) {
                        llMap = processGZIP(p);
                    } else {
                        llMap = processPlainText(p.toString());
                    }
                    // The total sums all categories, so it equals the number of lines read from
                    // the file.
                    String debugMsg = "Process " + p.getFileName() +
                            " found " + llMap.values().stream().mapToInt(Integer::intValue).sum() + " log-lines: " +
                            "snd (init/payl-ack/later_ack): " + llMap.getOrDefault(LogLine.SND, 0) + "/" + llMap.getOrDefault(LogLine.SND_PAYLOAD, 0) + "-" + llMap.getOrDefault(LogLine.SND_ACK, 0) + "/" + llMap.getOrDefault(LogLine.SND_LATER_ACK, 0) +
                            ", rcv (init/comp/comp_fail): " + llMap.getOrDefault(LogLine.RCV, 0) + "/" + llMap.getOrDefault(LogLine.RCV_COMP, 0) + "/" + llMap.getOrDefault(LogLine.RCV_COMP_FAILED, 0) +
                            ", else (uninteresting/already_processed/error): " + llMap.getOrDefault(LogLine.UNINTERESTING, 0) + "/" + llMap.getOrDefault(LogLine.ALREADY_PROCESSED, 0) + "/" + llMap.getOrDefault(LogLine.ERROR, 0);

                    debugLog.debug(debugMsg);
                }
            }
        } else {
            System.err.println("Input argument " + fileDir + " is not a directory - exiting");
            System.exit(1);
        }
        if (counter == 0) {
            System.err.println("No files found in directory " + fileDir + " that matches the excpected filename pattern 'ecp.(log|.*gz)|ecp-audit(.*log|.*gz)' - exiting");
            System.exit(1);
        }
    }

    /**
     * Catches every exception, so a truncated or corrupt archive is logged and the counts gathered
     * up to that point are still returned; the reader chain is closed by try-with-resources.
     */
    private Map<LogLine, Integer> processGZIP(Path p) {

        Map<LogLine, Integer> countPrLogLine = new HashMap<>();

        try (InputStream fileStream = new FileInputStream(p.toFile());
             InputStream gzipStream = new GZIPInputStream(fileStream);
             Reader decoder = new InputStreamReader(gzipStream, StandardCharsets.UTF_8)) {
            new BufferedReader(decoder).lines().forEach(s -> {
                LogLine ll = processLogLine(s);
                countPrLogLine.put(ll, countPrLogLine.getOrDefault(ll, 0) + 1);
            });
        } catch (Exception e) {
            debugLog.debug("Error occurred during processing of gzip-log " + p.getFileName(), e);
        }

        return countPrLogLine;
    }

    /**
     * Takes a path string; an IOException while opening or closing is logged and the counts
     * gathered so far are returned.
     */
    private Map<LogLine, Integer> processPlainText(String log) {

        Map<LogLine, Integer> countPrLogLine = new HashMap<>();

        // read lines from plain-text log; as in processGZIP, bytes that are not UTF-8 are replaced,
        // so such a line does not end the reading of the file
        try (Reader decoder = new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8);
             Stream<String> stream = new BufferedReader(decoder).lines()) {
            stream.forEach(s -> {
                LogLine ll = processLogLine(s);
                countPrLogLine.put(ll, countPrLogLine.getOrDefault(ll, 0) + 1);
            });
        } catch (IOException e) {
            debugLog.debug("Error occurred during processing of plain-text log " + log, e);
        }

        return countPrLogLine;
    }

    /**
     * Classifies one line and applies its side effects to the maps and timestamp fields; the
     * returned category is only used for counting.
     */
    private LogLine processLogLine(String s) {

        try {

            LogLine ll = LogLine.UNINTERESTING;

            // Lines of 20 characters or fewer, or not starting with "202", return UNINTERESTING
            // without touching the timestamp range.
            if (s == null || s.length() <= 20 || !s.startsWith("202")) {
                return ll;
            }

            // Keeps only the digits of the first 23 characters, and this digit string is later
            // parsed with Const.tmsNumberMillisec; when the last three digits are milliseconds,
            // subtracting 1000 in the check below steps back one second.
            long tms = Long.parseLong(s.substring(0, 23).replaceAll("[^\\d]", ""));

            // skip lines older than the newest processed timestamp, allowing an overlap of one second
            if (tms >= newestEcpTms - 1000) {

                // payloadSize-line
                if (s.contains("MSG-01") && s.contains("STANDARD_MESSAGE") && s.contains("payloadSize=")) {
                    long payloadSize = EcpEdxLog.findPayloadSizeInLogLine(s);
                    long generatedTms = EcpEdxLog.findGeneratedTmsInLogLine(s);
                    String receiverCode = EcpEdxLog.findReceiverCodeInLogLine(s);
                    // cache the payloadSize for the later MSG-11 line
                    String key = generatedTms + receiverCode;
                    // The key is plain concatenation, e.g. generatedTms 1700000000000 and receiver
                    // "ABC" give "1700000000000ABC"; a later MSG-01 line with the same key
                    // overwrites the size.
                    mapRCplusGTMStoPayloadSize.put(key, payloadSize);
                    ll = LogLine.SND_PAYLOAD;
                } else if (s.contains("MSG-11") && s.contains("STANDARD_MESSAGE")) {
                    // A MSG-11 line starts a sent message; a repeat of the same id replaces the
                    // earlier Message, including any ACK time already set.
                    String messageId = EcpEdxLog.findMessageIDInLogLine(s);
                    Message message = new Message(messageId, true);
                    // "Y" is provisional: processNoACKOnMessages changes it to "N" when no ACK
                    // arrives in time.
                    message.setAckStatus("Y");
                    // store tmpTms-init value
                    message.setTmpTms(LocalDateTime.parse("" + tms, Const.tmsNumberMillisec).toInstant(ZoneOffset.UTC).toEpochMilli());
                    message.setBroker(EcpEdxLog.findUploadBrokerInLogLine(s));
                    long generatedTms = EcpEdxLog.findGeneratedTmsInLogLine(s);
                    String receiverCode = EcpEdxLog.findReceiverCodeInLogLine(s);
                    message.setReceiver(receiverCode);
                    message.setSender(EcpEdxLog.findSenderCodeInLogLine(s));
                    message.setMessageType(EcpEdxLog.findBusinessTypeInLogLine(s));
                    message.setBaMessageId(EcpEdxLog.findBaMessageIdInLogLine(s));
                    message.setSenderApplication(EcpEdxLog.findSenderApplicationInLogLine(s));

                    // pick up any already existing payloadSize from the previous MSG-01-line in the log
                    String key = generatedTms + receiverCode;
                    // The MSG-01 line must come earlier in reading order; if it appears only after
                    // the MSG-11 line, bytes stays unset.
                    Long payloadSize = mapRCplusGTMStoPayloadSize.get(key);
                    if (payloadSize != null) {
                        message.setBytes(payloadSize);
                    }

                    sndMsgMap.put(messageId, message);
                    ll = LogLine.SND;
                    // ACK-lines
                } else if (s.contains("MSG-09") || s.contains("MSG-10")) {
                    // MSG-09 and MSG-10 lines are both treated as ACKs of a sent message.
                    String messageId = EcpEdxLog.findMessageIDInLogLine(s);
                    Message message = sndMsgMap.get(messageId);
                    // only the first ACK of a known message sets its timestamp
                    if (message != null && message.getTms() == 0) {
                        // The line timestamp is read as UTC; ms is the time from MSG-11 to the
                        // first ACK, e.g. tmpTms 1000 and an ACK at 1250 give ms 250.
                        message.setTms(LocalDateTime.parse("" + tms, Const.tmsNumberMillisec).toInstant(ZoneOffset.UTC).toEpochMilli());
                        message.setMs(message.getTms() - message.getTmpTms());
                        ZonedDateTime tmsZDT = ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC);
                        // Hour, minute, quarter-hour and week are all derived from the ACK time,
                        // not the send time.
                        message.setTmsHour(Long.parseLong(tmsZDT.format(Const.tmsNumberHour)));
                        message.setTmsMinute(Long.parseLong(tmsZDT.format(Const.tmsNumberMinute)));
                        message.setQuarterHour(Div.calcQH(message.getTms()));
                        message.setWeek(Div.calcWeek(tmsZDT));
                        ll = LogLine.SND_ACK;
                    } else {
                        // Also counts ACKs for ids never seen in a MSG-11 line, such as sends
                        // logged before the first processed line.
                        ll = LogLine.SND_LATER_ACK;
                    }

                }

                // A separate if, not else-if, so the receive checks run even when a send branch
                // matched, and the later match sets the returned category.
                if (s.contains("MSG-08") && s.contains("STANDARD_MESSAGE")) {
                    String messageId = EcpEdxLog.findMessageIDInLogLine(s);
                    // Received messages start with ackStatus "-" and no times; they only get tms
                    // and ms when their MSG-02 line is read.
                    Message message = new Message(messageId, false);
                    message.setAckStatus("-");
                    rcvMsgMap.put(messageId, message);
                    message.setBroker(EcpEdxLog.findDownloadBrokerInLogLine(s));
                    ll = LogLine.RCV;
                } else if (s.contains("MSG-02") && s.contains("STANDARD_MESSAGE") && s.contains("payloadSize=")) {

                    String messageId = EcpEdxLog.findMessageIDInLogLine(s);
                    Message message = rcvMsgMap.get(messageId);

                    if (message != null) { // null if the MSG-08 line of this message has not been seen
                        // The start is the generated time carried in the MSG-02 line and the end
                        // is that line's own timestamp, so ms covers generation to receipt.
                        long rcvStartEpochMs = EcpEdxLog.findGeneratedTmsInLogLine(s);
                        message.setTmpTms(rcvStartEpochMs);
                        long rcvEndEpochMs = LocalDateTime.parse("" + tms, Const.tmsNumberMillisec).toInstant(ZoneOffset.UTC).toEpochMilli();
                        message.setTms(rcvEndEpochMs);
                        message.setMs(message.getTms() - message.getTmpTms());
                        ZonedDateTime tmsZDT = ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC);
                        message.setTmsHour(Long.parseLong(tmsZDT.format(Const.tmsNumberHour)));
                        message.setTmsMinute(Long.parseLong(tmsZDT.format(Const.tmsNumberMinute)));
                        message.setQuarterHour(Div.calcQH(message.getTms()));
                        String weekNo = Div.calcWeek(tmsZDT);
                        message.setWeek(weekNo);
                        message.setReceiver(EcpEdxLog.findReceiverCodeInLogLine(s));
                        message.setSender(EcpEdxLog.findSenderCodeInLogLine(s));
                        message.setMessageType(EcpEdxLog.findBusinessTypeInLogLine(s));
                        message.setBaMessageId(EcpEdxLog.findBaMessageIdInLogLine(s));
                        message.setSenderApplication(EcpEdxLog.findSenderApplicationInLogLine(s));
                        message.setBytes(EcpEdxLog.findPayloadSizeInLogLine(s));
                        ll = LogLine.RCV_COMP;

                    } else {
                        // The MSG-02 data is dropped and no Message is created for the id.
                        ll = LogLine.RCV_COMP_FAILED;
                    }
                }

                // Every dated line inside the overlap window widens the range, including lines
                // classified as UNINTERESTING, so emptyLog turns false after the first such line.
                if (tms < oldestEcpTms) {
                    oldestEcpTms = tms;
                }
                if (tms > newestEcpTms) {
                    newestEcpTms = tms;
                }

            } else {
                // Lines before the overlap window leave the maps and the range unchanged.
                ll = LogLine.ALREADY_PROCESSED;
            }

            return ll;
        } catch (NumberFormatException | DateTimeParseException ex) {
            // A bad date prefix or an unparsable number logs the line and returns ERROR instead of
            // stopping the file.
            debugLog.debug("Error occurred: " + ex + " with input text: " + s);
            return LogLine.ERROR;
        }
    }


    /**
     * Works on the map passed in, which need not be the field; expireLimitZDT is the cut-off for
     * send times and endOfPreviousRunZDT may be null, which disables removal.
     */
    public void processNoACKOnMessages(Map<String, Message> sndMsgMap, ZonedDateTime expireLimitZDT, ZonedDateTime endOfPreviousRunZDT) {

        // messages without an ACK still have ms == 0
        Set<String> msgIdSetWith0L = sndMsgMap.entrySet().stream().filter((m -> m.getValue().getMs() == 0)).map(Map.Entry::getKey).collect(Collectors.toSet());
        // counter counts only messages newly marked "N".
        int counter = 0;
        Set<String> alreadyProcessedNoACKs = new HashSet<>();

        debugLog.debug("Expire-limit is " + expireLimitZDT + " and endOfPreviousRunZDT is " + endOfPreviousRunZDT + " and number of messages with 0L: " + msgIdSetWith0L.size());

        for (String messageId : msgIdSetWith0L) {
            // Each message falls into one of three cases: expired before the previous run ended,
            // removed; sent before expireLimitZDT, marked "N"; otherwise left unchanged so a later
            // ACK can still complete it.
            Message message = sndMsgMap.get(messageId);
            // messages that expired before the end of the previous run have already been handled - remove them from the map
            if (endOfPreviousRunZDT != null && (message.getTmpTms() + expireLim * 1000L) < endOfPreviousRunZDT.toInstant().toEpochMilli()) {
                // With expireLim 60, a message sent at epoch ms T is collected for removal when T
                // + 60000 is before the end of the previous run.
                alreadyProcessedNoACKs.add(messageId);
                debugLog.debug("Message " + messageId + " with tmpTms " + ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTmpTms()), ZoneOffset.UTC) + " + expire-treshold (" + expireLim + "s)  is less than endOfPreviousRunZDT " + endOfPreviousRunZDT + " - therefore already processed - will be silently removed");
            } else if (message.getTmpTms() < expireLimitZDT.toInstant().toEpochMilli()) {
                // expired message gets tms = tmpTms + expire-limit and ackStatus "N"
                message.setTms(message.getTmpTms() + expireLim * 1000L);
                // ms therefore equals expireLim * 1000, e.g. 60000 for a 60-second limit, and is
                // no longer 0, so a later call does not pick the message up again.
                message.setMs(message.getTms() - message.getTmpTms());
                ZonedDateTime tmsZDT = ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC);
                message.setTmsHour(Long.parseLong(tmsZDT.format(Const.tmsNumberHour)));
                message.setTmsMinute(Long.parseLong(tmsZDT.format(Const.tmsNumberMinute)));
                message.setQuarterHour(Div.calcQH(message.getTms()));
                message.setWeek(Div.calcWeek(tmsZDT));
                message.setAckStatus("N");
                debugLog.debug("Message " + messageId + " with tmpTms " + ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTmpTms()), ZoneOffset.UTC) + " is older than expire-limit " + expireLimitZDT + " and will get tms " + tmsZDT + " and AckStatus 'N'");
                counter++;
            } else {
                debugLog.debug("Message " + messageId + " with tmpTms " + ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTmpTms()), ZoneOffset.UTC) + " is not older than expire-limit " + expireLimitZDT + " - we wait and see if an ACK arrives");
            }
        }

        if (!alreadyProcessedNoACKs.isEmpty()) {
            debugLog.debug("Found " + alreadyProcessedNoACKs.size() + " messages that are not ACK'ed, but have already been processed in previous runs - they will be removed");
            // Removal goes through keySet, so entries disappear from the passed map itself.
            sndMsgMap.keySet().removeAll(alreadyProcessedNoACKs);
        }

        if (counter > 0) {
            debugLog.debug("Found " + counter + " messages that are not ACK'ed and are about to disappear from the log - they will get AckStatus 'N'");
        }
    }

}
