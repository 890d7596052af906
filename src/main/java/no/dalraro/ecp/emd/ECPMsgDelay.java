/*
 * Measures message delays from an ECP log directory, or rolls up its own earlier output into
 * monthly and daily summaries. parseOptions must run first, because it fills the static fields
 * that every other method reads; whether -x set summaryFile decides the mode. In log mode a parser
 * builds message maps and one UTC hour is chosen from the clock and -t. That hour's messages are
 * split by the delay and expire limits, one summary line goes to standard output, and optional
 * per-message, per-endpoint and clock-skew lines are appended to files. In summary mode the file's
 * lines are grouped by month and by day and printed, with values read at fixed character offsets,
 * so the hand-built output formats and the readers must change together.
 */
package no.dalraro.ecp.emd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import no.dalraro.ecp.Utils;
import no.dalraro.ecp.em.EcpLog2MessageParser;
import no.dalraro.ecp.em.Message;
import no.dalraro.ecp.utils.DebugLog;
import no.dalraro.ecp.utils.Options;

public class ECPMsgDelay {
    public static final String VERSION = "v1.12.1";

    private static final DateTimeFormatter tmsF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");    // 20210518120136001
    private static final DateTimeFormatter tmsHourF = DateTimeFormatter.ofPattern("yyyyMMddHH");    // 2021051812
    private static final DateTimeFormatter dateF = DateTimeFormatter.ofPattern("yyyyMMdd");           // 20210518
    private static final DateTimeFormatter jsonF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");    // 2021-05-15T00:00:00.000Z

    /**
     * Delay threshold in seconds, 10 unless -d sets it; it is compared as delayLim * 1000 against
     * millisecond delays and is inclusive, so a delay of exactly 10000 ms already counts.
     */
    private static int delayLim = 10;
    /**
     * Expire threshold in seconds, 60 unless -e sets it; parseOptions stops the program unless it
     * is greater than delayLim, which makes every expired message also a delayed one.
     */
    private static int expireLim = 60;
    /**
     * No-ACK limit in seconds (900); it is handed to the parser and subtracted from the newest log
     * minute to find sends that have waited too long.
     */
    private static int noAckLim = 15 * 60;

    /**
     * How many of the newest daily rollups summary mode keeps, set by -y.
     */
    private static int noDaysSummary = 7;

    /**
     * Exactly one of snd and rcv is true once parseOptions has run; snd selects the sent-message
     * map and rcv the received one.
     */
    private static boolean snd = false;
    private static boolean rcv = false;

    /**
     * Append targets for -o, -c and -p; each stays null when its option is absent, and that null
     * is what switches the matching output off.
     */
    private static File limitFile;
    private static File clockSkewFile;
    private static File oppositeFile;

    /**
     * Set by -x; when it is non-null, main skips log parsing and rolls up this file instead.
     */
    private static File summaryFile;
    private static DebugLog debugLog = null;
    /**
     * Hours subtracted from the current UTC time before truncating to the hour: 1 reports the
     * previous full hour and 0 the running one.
     */
    private static int offsethour = 1;

    /**
     * Catches every Throwable and only prints it, so a failure in either mode still ends with
     * normal exit status; only the explicit System.exit calls return 1.
     */
    public static void main(String[] args) {

        List<String> mandatoryArgs = parseOptions(args);
        try{
            if (summaryFile == null) {
                String ecpLogDirectory = null;
                // Log mode needs exactly one leftover argument, the log directory; anything else
                // prints the usage text and exits with 1.
                if (mandatoryArgs.size() != 1) {
                    usage();
                    System.exit(1);
                } else {
                    ecpLogDirectory = mandatoryArgs.get(0);
                }
                // processDirectory must finish before the newest timestamp or either message map
                // is read, since they are taken from the parser afterwards.
                EcpLog2MessageParser ecpLog2MessageParser = new EcpLog2MessageParser(ecpLogDirectory, debugLog, noAckLim);
                ecpLog2MessageParser.processDirectory();
                Long newestTms = ecpLog2MessageParser.getNewestEcpTms();
                // The newest timestamp is a 17-digit yyyyMMddHHmmssSSS number read as UTC, so a
                // value at 12:01:36.001 gives endZDT 12:01:00; a null becomes the text "null",
                // fails to parse and ends in the catch below.
                ZonedDateTime newest = (LocalDateTime.parse("" + newestTms, tmsF)).atZone(ZoneOffset.UTC);
                ZonedDateTime endZDT = newest.truncatedTo(ChronoUnit.MINUTES);
                // Example: a run at 12:34 UTC with the default offset of 1 gives runTms 11:00, so
                // the 11:00 to 12:00 hour is reported, whatever hours the logs cover.
                ZonedDateTime runTms = (Instant.now().atZone(ZoneOffset.UTC)).minusHours(offsethour).truncatedTo(ChronoUnit.HOURS);
                if (snd) {
                    // The start of the reported hour: the newest log hour when the offset is 0,
                    // otherwise runTms.
                    ZonedDateTime previousEndZDT= newest.truncatedTo(ChronoUnit.HOURS);

                    // With a positive offset, use the processed hour instead of the newest log hour
                    if (offsethour > 0) {
                        previousEndZDT = runTms.truncatedTo(ChronoUnit.HOURS);
                    }
                    // Messages without an ACK are only looked for on the sending side: one sent more
                    // than noAckLim before endZDT gets ackStatus "N" and ms = noAckLim, one whose
                    // expiry falls before previousEndZDT is left out.
                    ecpLog2MessageParser.processNoACKOnMessages(ecpLog2MessageParser.getSndMsgMap(), endZDT.minusSeconds(noAckLim), previousEndZDT);
                }
                // Runs for both directions; in send mode it sees the messages after the no-ACK
                // pass above.
                printNormalOutput(ecpLog2MessageParser, runTms);
            } else {
                String firstLine;
                // Only the first line is read to decide which kind of file this is, and the stream
                // is closed straight after.
                try (Stream<String> lines = Files.lines(summaryFile.toPath())) {
                    firstLine = lines.findFirst().orElse(null);
                }
                // An empty file stops with status 1 before either summary reader runs.
                if (firstLine == null) {
                    System.err.println("Summary file is empty");
                    System.exit(1);
                } else {
                    // Only the per-endpoint lines written by logOpposite carry an "endpoint" key,
                    // so its presence on the first line marks a -p file; anything else is read as
                    // standard output.
                    if(firstLine.contains("endpoint") ) {
                        processOppositeSummary(summaryFile);
                    } else {
                        processStandardSummary(summaryFile);
                    }
                }
            }
        } catch(Throwable t) {
            System.err.println("Error occurred: " + t);
        }
    }

    /**
     * Reads the options into the static fields and returns what is left, which main treats as the
     * positional arguments. The -z debug log is set up before any other option is read.
     */
    private static List<String> parseOptions(String[] initialArgs) {
        List<String> initArgsList = new ArrayList<>(Arrays.asList(initialArgs));

        String debugFilename = Options.parseString(initArgsList, "-z");
        File debugFile = null;
        if (debugFilename != null) {
            debugFile = Utils.checkFile(debugFilename, true);
        }
        // A DebugLog is created even without -z, with a null file.
        debugLog = new DebugLog(debugFile, false);

        delayLim = Options.parseInt(initArgsList, "-d", 1, 3600, 10);
        expireLim = Options.parseInt(initArgsList, "-e", 1, 3600, 60);
        // Equal limits are refused too: -d60 with the default expire of 60 stops here with exit
        // status 1.
        if (delayLim >= expireLim) {
            System.err.println("Delay limit must be less than expire limit - exiting");
            System.exit(1);
        }
        String clockSkewFileName = Options.parseString(initArgsList,"-c");
        if (clockSkewFileName != null) {
            clockSkewFile = Utils.checkFile(clockSkewFileName, true);
        }

        String limitFileName = Options.parseString(initArgsList,"-o");
        if (limitFileName != null) {
            limitFile = Utils.checkFile(limitFileName, true);
        }

        String oppositeFileName = Options.parseString(initArgsList,"-p");
        if (oppositeFileName != null) {
            oppositeFile = Utils.checkFile(oppositeFileName, true);
        }

        String summaryFileName = Options.parseString(initArgsList,"-x");
        if (summaryFileName != null) {
            summaryFile = Utils.checkFile(summaryFileName, true);
        }

        noDaysSummary = Options.parseInt(initArgsList, "-y",1, 365, 7);

        rcv = Options.parseBoolean(initArgsList,"-r");
        snd = Options.parseBoolean(initArgsList,"-s");

        offsethour = Options.parseInt(initArgsList ,"-t", 0, 336, 1);

        // When both -r and -s are given, or neither, sending wins, so afterwards exactly one
        // direction flag is set.
        if (rcv && snd || !rcv && !snd) {
            snd = true;
            rcv = false;
        }

        return Options.removeLeftoverOptions(initArgsList);
    }

    /**
     * Only writes text to standard output; main exits right after calling it.
     */
    private static void usage() {
        System.out.println("ECPMsgDelay (EMD) " + VERSION + ", a tool for analyzing message delays when sending/receiving from other ECP-endpoints");
        System.out.println("Usage  : java -jar ekit.jar EMD [OPTION] <ecp-log-directory>\n");
        System.out.println(" OPTION:");
        System.out.println("     -s             : process only 'sent messages' - this is default behaviour, these timestamps are most trustworthy");
        System.out.println("     -r             : process only 'received messages', -s  will override -r");
        System.out.println("     -d<sec>        : The delay-limit columns will show the number based on this limit in seconds. Default is 10");
        System.out.println("     -e<sec>        : The expire-limit columns will show the number based on this limit in seconds. Default is 60. Disabled if lower or equals to -d");
        System.out.println("     -o <filename>  : The entries that exceed the delay limit will be appended to this file");
        System.out.println("     -c <filename>  : Received entries that has been received before sent, indicating clock skew (only with -r)");
        System.out.println("     -p <filename>  : Append summary pr opposite endpoint pr hour to this file");
        System.out.println("     -x <filename>  : Produces monthly summary of the file specified. The file must contain the std-out or the opposite file (-p).");
        System.out.println("     -y<nodays>     : Only valid with -x. Specifies the number of days to include in the summary. Default is last 7 days.");
        System.out.println("     -t<hours>      : Default i 1, which means previous hour will be processed. Any other numbers is meant to be used for testing purposes.");
        System.out.println("     -z <filename>  : Debug-file will contain information about the ECPMsgDelay processing, in case something fails.");

        System.out.println("\nExample 1: Summary of all sent messages, delay/expire-limit is 10/60 sec, storing output to stdout.json (which is used in Ex 5)");
        System.out.println("\tjava -jar ekit.jar EMD /var/log/ecp-endpoint > stdout.json");

        System.out.println("Example 2: Summary of last hour received messages, delay/expire-limit is 10/60 sec:");
        System.out.println("\tjava -jar ekit.jar EMD -r /var/log/ecp-endpoint");

        System.out.println("Example 3: Summary of last hour received messages + 3 more files for different purposes, delay/expire-limit is 20/60 sec:");
        System.out.println("\tjava -jar ekit.jar EMD -r -d20 -c neg.json -o lim.json -p opp.json /var/log/ecp-endpoint");

        System.out.println("Example 4: Summary of last hour sent messages + 2 files for different purposes, delay/expire-limit is 10/60 sec:");
        System.out.println("\tjava -jar ekit.jar EMD -h -o lim.json -p opp.json /var/log/ecp-endpoint");

        System.out.println("Example 5: Summary of summary, gives daily + monthly summary based on the standard output (see Ex 1):");
        System.out.println("\tjava -jar ekit.jar EMD -x stdout.json -y7");

        System.out.println("Example 6: Summary of summary, gives daily + monthly summary based on the opposite output (see Ex 3 and 4):");
        System.out.println("\tjava -jar ekit.jar EMD -x opp.json -y7");

        System.out.println("\nThe delay analyzer is compatible with ECP 4.9-4.15 - it depends upon certain log events. Other");
        System.out.println("versions of ECP might not give any useful results. It calculates the delays of the message");
        System.out.println("transmissions in both directons, SEND and RECEIVE:");
        System.out.println("  * SEND delay is recorded when first DELIVERED or RECEVIED ACK is received and then compared with SEND tms.");
        System.out.println("  * RECEIVE delay is recorded when STANDARD message is recevied and compared with 'Generated' tms in the msg");

        System.out.println("\nThe main output is a series of json-objects, one pr hour with a summary of the delays/sizes.");
        System.out.println("The output is meant to be easy to read for humans and easy to parse for Splunk, etc. The OPTIONS allow you ");
        System.out.println("to investigate the delays in more detail.");

        System.out.println("\nSince generated tms inside the message (RECEIVE case) can come from an endpoint with a clock skewed");
        System.out.println("compared to this endpoint, we might get negative RECIEVE delays. Those are not counted, but can be");
        System.out.println("listed using the -c option. The -o option will list all messages that exceed the limits in seconds.");
        System.out.println("The -p option will give a summary of the traffic for each opposite endpoint pr hour. ");

        System.out.println("\nExplanations of the various terms used in the output:");
        System.out.println("\ttimstamp     Timestamp for the start of the time period of measurements");
        System.out.println("\tdirection    Direction, snd or rcv");
        System.out.println("\tendpoint     Sending or receiving endpoint");
        System.out.println("\tmeasureEP    The local endpoint, the endpoint we're measuring from");
        System.out.println("\toppositeEP   The opposite/remote endpoint, the endpoint we're measuring to/from");
        System.out.println("\tbroker       The ECP broker that transferred the message");
        System.out.println("\tmsgId        The ECP message id");
        System.out.println("\tcnt          Total number of messages");
        System.out.println("\tcntDel       Number of messages that exceed the delay limit and below expire limit");
        System.out.println("\tcntExp       Number of messages that exceed the expire limit");
        System.out.println("\tcntLim       Number of messages that exceed the delay limit");
        System.out.println("\tms           Delay for the message in milliseconds");
        System.out.println("\tavgMs        Average delay for all messages");
        System.out.println("\tavgMsDel     Average delay for messages that exceed the delay limit and below expire limit");
        System.out.println("\tavgMsExp     Average delay for messages that exceed the expire limit");
        System.out.println("\tavgMsLim     Average delay for messages that exceed the delay limit");
        System.out.println("\tKB           Size of the message in kilobytes");
        System.out.println("\tavgKB        Average size for all messages");
        System.out.println("\tavgKBDel     Average size for messages that exceed the delay limit and below the expire limit");
        System.out.println("\tavgKBExp     Average size for messages that exceed the expire limit");
        System.out.println("\tavgKBLim     Average size for messages that exceed the delay limit");
        System.out.println("\tpct          Percent of messages compared to all messages");
        System.out.println("\tpctLim       Percent of delayed messages compared to all delayed messages");
        System.out.println("\tpctLimSelf   Percent of delayed messages compared to all messages from this endpoint");
        System.out.println("\ttroubleIndex The higher the index, the worse the problem is. It is calculated as:");
        System.out.println("\t             overrepresentation * pctLimSelf * cntLim * avgMsLimIndex / 100");
        System.out.println("\t                 overrepresentation is 100 if limits are not overrepresented nor underrepresented");
        System.out.println("\t                 pctLimSelf is 100 if all traffic to the endpoint exceed the limit");
        System.out.println("\t                 limitCount is simply the number of messages that exceed the limit");
        System.out.println("\t                 avgMsLimIndex is 0 if avgMsLim < delayLimit, 1 if avgMsLim == delayLimit, rising to 100 if avgMsLim >= expireLimit");
    }

    /**
     * Picks the map for the chosen direction and keeps messages whose hour equals runTms's hour
     * and whose delay is not negative. It splits them by the two limits and writes each output
     * that is switched on.
     */
    private static void printNormalOutput(EcpLog2MessageParser ecpLog2MessageParser, ZonedDateTime runTms) throws IOException {
        // The key is runTms formatted as a yyyyMMddHH number, for example one ending in 11 for the
        // 11:00 hour, and is compared with each message's getTmsHour.
        long hourKey = Long.parseLong(runTms.format(tmsHourF));
        Map<String, Message> msgMap = snd ? ecpLog2MessageParser.getSndMsgMap() : ecpLog2MessageParser.getRcvMsgMap();
        // Collectors.toMap throws IllegalStateException if two kept messages share a message id;
        // main's catch then reports it and nothing is printed for the hour.
        Map<String, Message> hourMap = msgMap.values().stream()
                .filter(m -> m.getTmsHour() == hourKey && m.getMs() >= 0L)
                .collect(Collectors.toMap(Message::getMessageId, m -> m));

        Map<String, Message> delayLimitMap = hourMap.values().stream()
                .filter(m -> m.getMs() >= (delayLim * 1000L))
                .collect(Collectors.toMap(Message::getMessageId, m -> m));

        // Because expireLim is above delayLim, every message here is also in delayLimitMap;
        // logHOURSummary subtracts one from the other and relies on that.
        Map<String, Message> expireLimitMap = expireLim == -1 ? new HashMap<>() : hourMap.values().stream()
                .filter(m -> m.getMs() >= (expireLim * 1000L))
                .collect(Collectors.toMap(Message::getMessageId, m -> m));

        // Printed even for an empty hour, with all counts and averages zero.
        System.out.print(logHOURSummary(runTms, hourMap, delayLimitMap, expireLimitMap, snd));

        if (limitFile != null) {
            // Appends this hour's delayed messages, including those past the expire limit.
            logDelayLimits(delayLimitMap);
        }

        if (oppositeFile != null) {
            logOpposite(runTms, hourMap, delayLimitMap);
        }

        // Clock-skew output needs both -c and receive mode; in send mode the -c file is not
        // written.
        if (clockSkewFile != null && rcv) {
            // hourMap holds only non-negative delays, so take the negative ones from the full map
            Map<String, Message> rcvNegMap = msgMap.values().stream()
                    .filter(m -> m.getTmsHour() == hourKey && m.getMs() < 0L)
                    .collect(Collectors.toMap(Message::getMessageId, m -> m));

            logClockSkew(rcvNegMap);
        }
    }

    /**
     * Builds one JSON-style line for the hour. cntDel counts only delays from delayLim up to, but
     * not including, expireLim: 5 messages at or above 10 s, of which 2 are at or above 60 s, give
     * cntDel 3 and cntExp 2. avgMsDel is the sum over the 5 minus the sum over the 2, divided by
     * 3.
     */
    private static StringBuffer logHOURSummary(ZonedDateTime tms, Map<String, Message> hourMap, Map<String, Message> delayLimitMap, Map<String, Message> expireLimitMap, boolean snd) {
        long cntTot = hourMap.size();
        long cntExp = expireLimitMap.size();
        long cntDel = delayLimitMap.size() - cntExp;
        // average() returns a double, so the cast truncates; an empty hour yields 0 through
        // orElse.
        long avgMs = (long) hourMap.values().stream().mapToLong(Message::getMs).average().orElse(0L);
        long msExp = expireLimitMap.values().stream().mapToLong(Message::getMs).sum();
        long msDel = delayLimitMap.values().stream().mapToLong(Message::getMs).sum();
        // Integer division truncates toward zero; the zero-count guards keep an empty band at 0
        // instead of dividing by zero.
        long avgMsDel = cntDel == 0 ? 0L : (msDel-msExp) / cntDel;

        long avgMsExp = cntExp == 0 ? 0L : msExp / cntExp;
        long avgKB = (long) hourMap.values().stream().mapToLong(Message::getKB).average().orElse(0L);
        long kbExp = expireLimitMap.values().stream().mapToLong(Message::getKB).sum();
        long kbDel = delayLimitMap.values().stream().mapToLong(Message::getKB).sum();
        long avgKBDel = cntDel == 0 ? 0L : (kbDel-kbExp)/cntDel;
        long avgKBExp = cntExp == 0 ? 0L : kbExp / cntExp;
        long maxMs = hourMap.values().stream().mapToLong(Message::getMs).max().orElse(0L);
        long maxKB = hourMap.values().stream().mapToLong(Message::getKB).max().orElse(0L);

        StringBuffer sb = new StringBuffer();
        // processSummaryLine reads these lines back with -x by finding the avgKBExp key and
        // reading from fixed offsets after "timestamp" and "direction", so the keys and their
        // quoting must stay as they are; the padding widths only set a minimum.
        sb.append("{ ").append("\"timestamp\": \"").append(tms.format(jsonF)).append("\", ")
                .append("\"direction\": \"").append(snd ? "snd" : "rcv").append("\", ")
                .append("\"cnt\": ").append(String.format("%4d", cntTot)).append(", ")
                .append("\"cntDel\": ").append(String.format("%4d", cntDel)).append(", ")
                .append("\"cntExp\": ").append(String.format("%4d", cntExp)).append(", ")
                .append("\"avgMs\": ").append(String.format("%9d", avgMs)).append(", ")
                .append("\"avgMsDel\": ").append(String.format("%5d", avgMsDel)).append(", ")
                .append("\"avgMsExp\": ").append(String.format("%9d", avgMsExp)).append(", ")
                .append("\"avgKB\": ").append(String.format("%5d", avgKB)).append(", ")
                .append("\"avgKBDel\": ").append(String.format("%5d", avgKBDel)).append(", ")
                .append("\"avgKBExp\": ").append(String.format("%5d", avgKBExp)).append(", ")
                .append("\"maxMs\": ").append(String.format("%10d", maxMs)).append(", ")
                .append("\"maxKB\": ").append(String.format("%5d", maxKB)).append(" }\n");
        return sb;
    }
    /**
     * Writes one line per delayed message for the -o file, oldest first by getTms.
     */
    private static void logDelayLimits(Map<String, Message> delayLimitMap) throws IOException {
        StringBuffer sb = new StringBuffer();
        for(Message message : delayLimitMap.values().stream()
                .sorted(Comparator.comparingLong(Message::getTms))
                .collect(Collectors.toList())) {
            // Here getTms is taken as epoch milliseconds and shown in UTC with the same pattern as
            // the hour lines.
            sb.append("{ ").append("\"timestamp\": \"").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC).format(jsonF)).append("\", ")
                    .append("\"direction\": \"").append(snd ? "snd" : "rcv").append("\", ")
                    .append("\"msgId\": \"").append(message.getMessageId()).append("\", ")
                    .append("\"ms\": ").append(String.format("%7d", message.getMs())).append(", ")
                    .append("\"KB\": ").append(String.format("%5d", message.getKB())).append(", ")
                    .append("\"measureEP\": \"").append(message.getMeasureEP()).append("\", ")
                    .append("\"broker\": \"").append(message.getBroker()).append("\", ")
                    .append("\"oppositeEP\": \"").append(message.getOppositeEP()).append("\"").append(" }\n");
        }
        // With APPEND and no CREATE option, Files.writeString throws NoSuchFileException if the
        // file is missing, and that exception reaches main's catch.
        Files.writeString(limitFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
    }

    /**
     * Same layout as logDelayLimits but for negative delays, with the direction taken from each
     * message; unlike that method it writes nothing when the map is empty.
     */
    private static void logClockSkew(Map<String, Message> negMap) throws IOException {
        if(negMap.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for(Message message : negMap.values().stream()
                    .sorted(Comparator.comparingLong(Message::getTms))
                    .collect(Collectors.toList())) {
                sb.append("{ ").append("\"timestamp\": \"").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.getTms()), ZoneOffset.UTC).format(jsonF)).append("\", ")
                        .append("\"direction\": \"").append(message.getDirection()).append("\", ")
                        .append("\"msgId\": \"").append(message.getMessageId()).append("\", ")
                        .append("\"ms\": ").append(String.format("%6d", message.getMs())).append(", ")
                        .append("\"measureEP\": \"").append(message.getMeasureEP()).append("\", ")
                        .append("\"oppositeEP\": \"").append(message.getOppositeEP()).append("\"").append(" }\n");
            }
            Files.writeString(clockSkewFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
        }
    }
    /**
     * Writes one line per opposite endpoint seen this hour. Each line compares the endpoint's
     * share of delayed messages with its share of all traffic and folds that into troubleIndex.
     */
    private static void logOpposite(ZonedDateTime tms, Map<String, Message> hourMap, Map<String, Message> delayLimitMap) throws IOException {
        // groupingBy throws NullPointerException if any message returns a null opposite endpoint.
        Map<String, Integer> hourCountMap = hourMap.values().stream()
                .collect(Collectors.groupingBy(Message::getOppositeEP, Collectors.summingInt(m -> 1)));
        // Equals hourMap.size(), since each message counts once.
        int totalCount = hourCountMap.values().stream().mapToInt(Integer::intValue).sum();

        Map<String, Long> hourMsMap = hourMap.values().stream()
                .collect(Collectors.groupingBy(Message::getOppositeEP, Collectors.summingLong(Message::getMs)));

        Map<String, Long> hourKBMap = hourMap.values().stream()
                .collect(Collectors.groupingBy(Message::getOppositeEP, Collectors.summingLong(Message::getKB)));

        Map<String, Integer> delayLimitCountMap = delayLimitMap.values().stream()
                .collect(Collectors.groupingBy(Message::getOppositeEP, Collectors.summingInt(m -> 1)));
        int totalDelayLimitCount = delayLimitCountMap.values().stream().mapToInt(Integer::intValue).sum();
        Map<String, Long> delayLimitMsMap = delayLimitMap.values().stream()
                .collect(Collectors.groupingBy(Message::getOppositeEP, Collectors.summingLong(Message::getMs)));
        Map<String, Long> delayLimitKBMap = delayLimitMap.values().stream()
                .collect(Collectors.groupingBy(Message::getOppositeEP, Collectors.summingLong(Message::getKB)));
        StringBuffer sb = new StringBuffer();

        // The grouping map's iteration order is not specified, so endpoint lines within one hour
        // come in no fixed order.
        for (String oppositeEP: hourCountMap.keySet()) {

            // count is at least 1 because the key came from hourCountMap, so the divisions below
            // cannot be by zero.
            long count = hourCountMap.get(oppositeEP);
            long avgMs = hourMsMap.get(oppositeEP) / count;
            long avgKB = hourKBMap.get(oppositeEP) / count;
            // Integer percent: 3 of 8 messages gives 37, and an endpoint under 1 percent gets 0.
            long pct = (100 * count) / totalCount;

            // Endpoints with no delayed message are absent from the limit maps, hence the defaults
            // of 0.
            long countLim = delayLimitCountMap.getOrDefault(oppositeEP,0);
            long avgMsLim = countLim == 0 ? 0 : delayLimitMsMap.getOrDefault(oppositeEP, 0L) / countLim;
            long avgKBLim = countLim == 0 ? 0 : delayLimitKBMap.getOrDefault(oppositeEP, 0L) / countLim;
            long pctLim = totalDelayLimitCount == 0 ? 0 : (100 * countLim) / totalDelayLimitCount;

            // Evaluated left to right as (100 * pctLim) / pct, so 100 means a fair share: pct 37
            // and pctLim 50 give 135. The guard covers endpoints rounded down to 0 percent.
            long delayLimitOverrepresentation = pct == 0L ? 0L : 100 * pctLim/pct;
            // 2 delayed out of 3 messages gives 66.
            long pctLimSelf = 100 * countLim/count;

            // Calculate the AVG limit index:
            // 0 when avgMsLim <= delayLim
            // 100 when avgMsLim - delayLim >= maxExpire
            // <1..99> in between, rising linearly
            // The formula is: 1 + 99 * avgLimLimDiff / maxExpire
            int delayLimitMs = delayLim * 1000;
            // With the default limits, delayLimitMs is 10000 and maxExpire 60000. An avgMsLim of
            // 25000 gives a diff of 15000 and an index of 1 + 1485000 / 60000 = 25, and the index
            // reaches 100 once avgMsLim is 70000 or more.
            long avgLimLimDiff = avgMsLim - delayLimitMs;

            long maxExpire = Math.max(expireLim, delayLim) * 1000L;
            long delayLimitAvgIndex = avgLimLimDiff <= 0 ? 0L : (avgLimLimDiff >= maxExpire ? 100L : 1L + (99L * avgLimLimDiff) / maxExpire);

            // Continuing the examples, 135 * 66 * 2 * 25 / 100 gives 4455; any factor of 0, such
            // as no delayed messages, makes the index 0.
            long troubleIndex = (delayLimitOverrepresentation * pctLimSelf * countLim * delayLimitAvgIndex)/100;

            // processOppositeSummaryLine takes the endpoint at a fixed offset after its key and
            // keeps the text from "cnt" onward, so this key order and spacing must stay as they
            // are.
            sb.append("{ ").append("\"timestamp\": \"").append(tms.format(jsonF)).append("\", ")
                    .append("\"endpoint\": \"").append(oppositeEP).append("\", ")
                    .append("\"direction\": \"").append(snd ? "snd" : "rcv").append("\", ")
                    .append("\"cnt\": ").append(String.format("%4d", count)).append(", ")
                    .append("\"avgMs\": ").append(String.format("%7d", avgMs)).append(", ")
                    .append("\"avgKB\": ").append(String.format("%5d", avgKB)).append(", ")
                    .append("\"pct\": ").append(String.format("%3d", pct)).append(", ")
                    .append("\"cntLim\": ").append(String.format("%4d", countLim)).append(", ")
                    .append("\"avgMsLim\": ").append(String.format("%7d", avgMsLim)).append(", ")
                    .append("\"avgKBLim\": ").append(String.format("%5d", avgKBLim)).append(", ")
                    .append("\"pctLim\": ").append(String.format("%3d", pctLim)).append(", ")
                    .append("\"pctLimSelf\": ").append(String.format("%3d", pctLimSelf)).append(", ")
                    .append("\"troubleIndex\": ").append(String.format("%9d", troubleIndex)).append(" }\n");
        }
        // Appended even for an hour with no messages, in which case the string is empty.
        Files.writeString(oppositeFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
    }

    /**
     * Rolls up a file of hour lines from standard output: every month is printed in key order,
     * then the last noDaysSummary days after sorting.
     */
    private static void processStandardSummary(File summaryFile) {
        // Changes the JVM-wide default locale, so any locale-sensitive formatting done in print
        // uses US conventions.
        Locale.setDefault(Locale.US);
        // yyyy-MM and yyyy-MM-dd keys sort as text in calendar order, so months print oldest
        // first.
        TreeMap<String, StandardSummary> monthSummaryMap = new TreeMap<>(Comparator.naturalOrder());
        TreeMap<String, StandardSummary> dateSummaryMap = new TreeMap<>(Comparator.naturalOrder());
        try (Stream<String> stream = Files.lines(Paths.get(summaryFile.getPath()), StandardCharsets.UTF_8)) {
            // forEach on this sequential stream handles lines in file order; a line too short for
            // the fixed offsets throws StringIndexOutOfBoundsException, which is not an
            // IOException and so reaches main's catch.
            stream.forEach(s -> processSummaryLine(s, monthSummaryMap, dateSummaryMap));

            for(String month : monthSummaryMap.keySet()) {
                System.out.print(monthSummaryMap.get(month).print());
            }

            List<StandardSummary> dateSummaryList = new ArrayList<>(dateSummaryMap.values());
            // Sorted ascending by getTime, so removing from the front drops the lowest values
            // until at most noDaysSummary remain.
            dateSummaryList.sort(Comparator.comparing(StandardSummary::getTime));

            // Get rid of the oldest dates
            while(dateSummaryList.size() > noDaysSummary) {
                dateSummaryList.remove(0);
            }

            // Summarize and print the remaining
            for (StandardSummary dateSummary : dateSummaryList) {
                System.out.print(dateSummary.print());
            }

        } catch (IOException e) {
            // A read error prints its stack trace and the method returns normally, leaving any
            // months already printed.
            e.printStackTrace();
        }
    }

    private static void processSummaryLine(String s, Map<String, StandardSummary> monthSummaryMap, Map<String,
            StandardSummary> dateSummaryMap) {
        // Only lines with the avgKBExp key, which every logHOURSummary line has, are counted;
        // other lines are skipped.
        if(s.contains("avgKBExp")) {
            // Adding 13 skips the 9 letters of the key plus the quote, colon, space and opening
            // quote, landing on the value; its first 7 characters are yyyy-MM and its first 10
            // yyyy-MM-dd.
            int timestampStartPos = s.indexOf("timestamp") + 13;
            String month = s.substring(timestampStartPos, timestampStartPos + 7);
            String date = s.substring(timestampStartPos, timestampStartPos + 10);
            // The same 13-character skip lands on the three-letter snd or rcv value.
            int directionStartPos = s.indexOf("direction") + 13;
            String direction = s.substring(directionStartPos, directionStartPos + 3);

            // The kept part starts at the first "cnt", the cnt key, and runs to the end of the
            // line.
            String line = s.substring(s.indexOf("cnt"));
            // The first line for a key stores a new summary. For later lines the freshly built one
            // is dropped and the map keeps what add returns, so the direction kept is that of the
            // first line for the month or day.
            monthSummaryMap.merge(month, new StandardSummary(month, direction, line), (oldSummary, newSummary) -> oldSummary.add(line));
            dateSummaryMap.merge(date, new StandardSummary(date, direction, line), (oldSummary, newSummary) -> oldSummary.add(line));
        }
    }

    /**
     * Same rollup as processStandardSummary, but for -p files, where each summary also receives
     * the endpoint and this run's delay and expire limits.
     */
    private static void processOppositeSummary(File summaryFile) {
        Locale.setDefault(Locale.US);
        TreeMap<String, OppositeSummary> monthSummaryMap = new TreeMap<>(Comparator.naturalOrder());
        TreeMap<String, OppositeSummary> dateSummaryMap = new TreeMap<>(Comparator.naturalOrder());
        try (Stream<String> stream = Files.lines(Paths.get(summaryFile.getPath()), StandardCharsets.UTF_8)) {
            stream.forEach(s -> processOppositeSummaryLine(s, monthSummaryMap, dateSummaryMap));

            for(String month : monthSummaryMap.keySet()) {
                System.out.print(monthSummaryMap.get(month).print());
            }

            List<OppositeSummary> dateSummaryList = new ArrayList<>(dateSummaryMap.values());
            dateSummaryList.sort(Comparator.comparing(OppositeSummary::getTime));

            // Get rid of the oldest dates
            while(dateSummaryList.size() > noDaysSummary) {
                dateSummaryList.remove(0);
            }

            // Summarize and print the remaining
            for (OppositeSummary dateSummary : dateSummaryList) {
                System.out.print(dateSummary.print());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void processOppositeSummaryLine(String s, Map<String, OppositeSummary> monthSummaryMap, Map<String, OppositeSummary> dateSummaryMap) {
        // Any line containing "direction" is taken, and every logOpposite line does.
        if(s.contains("direction")) {
            int timestampStartPos = s.indexOf("timestamp") + 13;
            int directionStartPos = s.indexOf("direction") + 13;
            String direction = s.substring(directionStartPos, directionStartPos + 3);
            String month = s.substring(timestampStartPos, timestampStartPos + 7);
            String date = s.substring(timestampStartPos, timestampStartPos + 10);
            // Skips the 8 letters of the key plus quote, colon, space and opening quote, then
            // takes exactly 16 characters as the endpoint.
            String endpoint = s.substring(s.indexOf("endpoint") + 12, s.indexOf("endpoint") + 28);
            String line = s.substring(s.indexOf("cnt"));
            // delayLim and expireLim come from this run's -d and -e rather than from the file, so
            // the rollup uses whatever limits are given alongside -x.
            monthSummaryMap.merge(month, new OppositeSummary(month, direction, endpoint, delayLim, expireLim, line), (oldSummary, newSummary) -> oldSummary.add(endpoint, line));
            dateSummaryMap.merge(date, new OppositeSummary(date, direction, endpoint, delayLim, expireLim, line), (oldSummary, newSummary) -> oldSummary.add(endpoint, line));
        }
    }
}
