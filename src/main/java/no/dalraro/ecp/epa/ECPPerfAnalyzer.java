/*
 * Counts message events in an ECP log directory and an EDX log directory per second, then prints
 * per-minute and per-hour totals for the send and receive directions, with their differences. main
 * reads the matching logs of each directory, oldest first, through processDirectory, processGZIP
 * or processPlainText into processLogLine. processLogLine picks one of four static nested count
 * maps by the line's text and tracks the oldest and newest timestamps seen. Those timestamps set
 * the report window: removeExcessFromMap trims the maps to it, and print formats rows through
 * mCount and hCount. With tailing, main then loops without end, waking about five seconds after
 * each minute, re-reading the current plain logs for that minute only and printing one row with
 * CPU figures. All state lives in static fields, so the methods rely on main's call order.
 */
package no.dalraro.ecp.epa;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * ECP Performance Analyzer
 */
public class ECPPerfAnalyzer {

    public static final String VERSION = "v2.0.2";
    /**
     * Parses the 14-digit yyyyMMddHHmmss longs that processLogLine builds from line prefixes.
     * dateF gives the yyyyMMdd integers used as outer map keys.
     */
    private static final DateTimeFormatter tmsF  = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter dateF = DateTimeFormatter.ofPattern("yyyyMMdd");

    // Message counts between ECP and EDX
    //                   date        hour      minute    second
    private static TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> ecp2BroMap = new TreeMap<>();
    /**
     * Filled from ECP lines: MSG-08 standard messages, plus SendEvent lines when acks are counted.
     * Shown as the ECP column under RECEIVE.
     */
    private static TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> ecp2EdxMap = new TreeMap<>();
    /**
     * Filled from EDX MSG-01 lines and shown as the EDX column under SEND, beside ecp2BroMap as
     * the ECP column.
     */
    private static TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> edx2EcpMap = new TreeMap<>();
    /**
     * Filled from EDX lines routed to an endpoint other than toolbox-gateway, plus ACK lines when
     * acks are counted. Shown as the EDX column under RECEIVE.
     */
    private static TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> edx2BapMap = new TreeMap<>();

    /**
     * Held as yyyyMMddHHmmss digits, so numeric order matches time order. The MAX_VALUE and 0
     * start values let the first line win both comparisons.
     */
    private static long oldestEcpTms = Long.MAX_VALUE;
    private static long newestEcpTms = 0;
    private static long oldestEdxTms = Long.MAX_VALUE;
    private static long newestEdxTms = 0;
    /**
     * These stay null until a timestamped line is seen for that side; mCount and hCount then
     * show "- " for that side.
     */
    private static LocalDateTime oldestEcpLdt = null;
    private static LocalDateTime oldestEdxLdt = null;
    /**
     * Length of the last plain log read for each side. Tail mode compares the next length with it
     * and treats a smaller one as a rotation.
     */
    private static long ecpLogSize = 0;
    private static long edxLogSize = 0;

    public static void main(String[] args) throws IOException, InterruptedException {

        // Two arguments are the two directories; three means an option argument comes first.
        if (args.length < 2 || args.length > 3) {
            usage();
            System.exit(1);
        }

        boolean acks = false;
        boolean tail = false;
        boolean latest = false;
        String ecpLog = args[0];
        String edxLog = args[1];
        // Letters are found anywhere in the option argument, so "-af" and "-fa" both set acks and
        // tail.
        if (args[0].startsWith("-")) {
            if (args[0].contains("a")) {
                acks = true;
            }
            if (args[0].contains("f")) {
                tail = true;
            }
            if (args[0].contains("l")) {
                latest = true;
            }
            ecpLog = args[1];
            edxLog = args[2];
        }

        // Process the directories
        ecpLogSize = processDirectory(ecpLog, true, acks, latest);
        edxLogSize = processDirectory(edxLog, false, acks, latest);

        // At least one timestamped line must have been read from one of the logs. Otherwise the
        // Long.MAX_VALUE and 0 start values reach the parse below. A log without one leaves
        // oldestEcpLdt or oldestEdxLdt null for mCount and hCount.
        Long oldestTms = Math.min(oldestEcpTms, oldestEdxTms);
        Long newestTms = Math.max(newestEcpTms, newestEdxTms);
        // Parsing the digits back gives LocalDateTime values for minute arithmetic.
        LocalDateTime oldest = LocalDateTime.parse("" + oldestTms, tmsF);
        LocalDateTime newest = LocalDateTime.parse("" + newestTms, tmsF);
        // Truncating newest means its unfinished minute falls outside the history print, since
        // print stops before endTms.
        LocalDateTime startTms = oldest.truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime endTms = newest.truncatedTo(ChronoUnit.MINUTES);

        // Counts at or after endTms are dropped. Tail mode's first pass re-reads that minute from
        // the plain log and counts it again, so keeping those counts would count those lines
        // twice.
        edx2EcpMap = removeExcessFromMap(edx2EcpMap, oldest, endTms);
        ecp2BroMap = removeExcessFromMap(ecp2BroMap, oldest, endTms);
        ecp2EdxMap = removeExcessFromMap(ecp2EdxMap, oldest, endTms);
        edx2BapMap = removeExcessFromMap(edx2BapMap, oldest, endTms);

        heading();

        // diffSec 5 gives no adjustment prefix, and the null CPU values print blank columns for
        // history rows. Starting from the oldest hour makes the first hour summary appear at the
        // first hour boundary.
        Integer nextHourToPrint = print(startTms, endTms, oldest.getHour(), false, false, 5, null, null);
        // endTms is the first minute not yet printed, so tailing starts there.
        LocalDateTime minuteStart = endTms;

        while (tail) {
            // Measures how far the log clock has moved into the current minute, using the newest
            // timestamp from either log.
            long diffSec =  (LocalDateTime.parse("" + Math.max(newestEcpTms, newestEdxTms), tmsF).toEpochSecond(ZoneOffset.UTC)
                    - minuteStart.toEpochSecond(ZoneOffset.UTC));

            // keep the difference within 0-60 seconds
            diffSec = diffSec > 60 ?  60 : diffSec;
            diffSec = diffSec < 0  ?  0  : diffSec;
            long sleepMs = (60 - diffSec + 5) * 1000;

            OperatingSystemMXBean mxBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            Thread.sleep(sleepMs);
            // The system CPU load is sampled after the sleep, so it reflects the waiting period. A
            // platform that cannot report it gives a negative value, kept as -1 for N/A.
            double cpuLoad = mxBean.getSystemCpuLoad();
            long cpuPercent = cpuLoad < 0 ? -1 : (long)(100 * cpuLoad);
            double loadAverage = mxBean.getSystemLoadAverage();
            
            // Each tail pass covers [minuteStart, minuteEnd). processLogLine skips lines outside
            // it, yet lines at or after minuteStart still advance the newest timestamp.
            LocalDateTime minuteEnd = minuteStart.plusMinutes(1); 
            long nyEcpLogSize = 0;
            // Only the current plain log is re-read, preferring ecp.log over ecp-endpoint.log. If
            // neither exists the size is 0, which shows as a rotation when the previous size was
            // larger.
            if (new File(ecpLog + "/ecp.log").exists()) {
                nyEcpLogSize = processPlainText(ecpLog + "/ecp.log", Long.parseLong(minuteStart.format(tmsF)), Long.parseLong(minuteEnd.format(tmsF)), true, acks);
            } else {
                if (new File(ecpLog + "/ecp-endpoint.log").exists()) {
                    nyEcpLogSize = processPlainText(ecpLog + "/ecp-endpoint.log", Long.parseLong(minuteStart.format(tmsF)), Long.parseLong(minuteEnd.format(tmsF)), true, acks);
                }
            }
            
            long nyEdxLogSize = 0;
            // Same choice for EDX: edx.log first, then edx-toolbox.log.
            if (new File(edxLog + "/edx.log").exists()) {
                nyEdxLogSize = processPlainText(edxLog + "/edx.log", Long.parseLong(minuteStart.format(tmsF)), Long.parseLong(minuteEnd.format(tmsF)), false, acks);
            } else {
                if (new File(edxLog + "/edx-toolbox.log").exists()) {
                    nyEdxLogSize = processPlainText(edxLog + "/edx-toolbox.log", Long.parseLong(minuteStart.format(tmsF)), Long.parseLong(minuteEnd.format(tmsF)), false, acks);
                }
            }

            // A log that shrank since the last pass is taken as rotated, so that side's minute
            // counts print in parentheses.
            nextHourToPrint = print(minuteStart, minuteEnd, nextHourToPrint, nyEcpLogSize < ecpLogSize, nyEdxLogSize < edxLogSize, diffSec, cpuPercent, loadAverage);

            // for next iteration
            minuteStart = minuteEnd;
            // Sizes carry over so the next pass can detect a rotation.
            ecpLogSize = nyEcpLogSize;
            edxLogSize = nyEdxLogSize;
        }
    }

    private static void usage() {
        System.out.println("ECPPerfAnalyzer (EPA) " + VERSION);
        System.out.println("Usage  : java -jar ekit.jar EPA [-afl] <ecp-log-directory> <edx-log-directory>\n");
        System.out.println("Example: java -jar ekit.jar EPA /var/log/ecp-endpoint /var/log/edx-toolbox");
        System.out.println("Example: java -jar ekit.jar EPA -af /var/log/ecp-endpoint /var/log/edx-toolbox");
        System.out.println("\nThe analyzer is compatible with ECP 4.14+ - it depends upon certain log events. Older");
        System.out.println("versions of ECP/EDX is not tested as of now. By default it only counts PLAIN/STANDARD msg.");
        System.out.println("Numbers in parenthesis denotes an incomplete count (not a full minute/hour or log-rotation).\n");
        System.out.println("Option: a     Also count the ACKs, not just PLAIN/STANDARD msg");
        System.out.println("Option: f     Tailing the logs");
        System.out.println("Option: l     Only process the newest logfile (the gz-files will be skipped)");
    }

    /**
     * Returns the length of the last plain log read, which the mtime ordering makes the newest
     * one. A directory with no plain log returns 0. A path that is not a directory ends the
     * process with status 1.
     */
    private static long processDirectory(String dir, boolean ecp, boolean acks, boolean latest) throws IOException {
        File fileDir = new File(dir);
        long logSize = 0;

        if (fileDir.isDirectory()) {
            // The name filter keeps ecp.log, ecp-endpoint.log, edx*.log and the gz archives. Sorting
            // by modification time, oldest first, lets the newest plain log be read last, so its
            // length is what gets returned.
            List<Path> logfiles;
            // The listing stream is closed by try-with-resources once the list is built.
            try (Stream<Path> files = Files.list(Path.of(dir))) {
                logfiles = files.
                    filter(path -> path.getFileName().toString().matches("ecp(-endpoint)?.(log|.*gz)|edx(.*log|.*gz)")).
                    sorted((o1,o2)-> Long.compare(o1.toFile().lastModified(), o2.toFile().lastModified())).
                    collect(Collectors.toList());
            }

            for (Path p: logfiles) {
                // A failure on one file is printed and the loop goes on with the rest.
                try {
                    if (p.toString().endsWith("gz")) {
                        // The l option skips archives, so only the plain logs feed the maps.
                        if (!latest) {
                            processGZIP(ecp, p, acks);
                        }
                    } else {
                        logSize = processPlainText(p.toString(), null, null, ecp, acks);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            System.err.println("Input argument " + fileDir + " is not a directory - exiting");
            System.exit(1);
        }
        return logSize;
    }

    /**
     * Archives are read whole, with no time window, and their size is not tracked.
     */
    private static void processGZIP(boolean ecp, Path p, boolean acks) throws IOException {
        try (InputStream fileStream = new FileInputStream(p.toFile());
             InputStream gzipStream = new GZIPInputStream(fileStream);
             Reader decoder = new InputStreamReader(gzipStream, StandardCharsets.UTF_8)) {
            new BufferedReader(decoder).lines().forEach(s -> processLogLine(null, null, s, ecp, acks));
        }
    }

    /**
     * Null bounds mean every timestamped line counts. The returned length is read after
     * processing, and File.length gives 0 for a missing file, also when reading failed.
     */
    private static long processPlainText(String log, Long startProcessTms, Long endProcessTms, boolean ecp, boolean acks) {
        // Bytes that are not UTF-8 are replaced, as in processGZIP, so such a line does not end the
        // reading of the file.
        try (Reader decoder = new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8);
             Stream<String> stream = new BufferedReader(decoder).lines()) {
            stream.forEach(s -> processLogLine(startProcessTms, endProcessTms, s, ecp, acks));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(log).length();
    }

    private static void processLogLine(Long startProcessTms, Long endProcessTms, String s, boolean ecp, boolean acks) {
        try {
            // substring calls below reach index 19, so very short lines are dropped before
            // parsing.
            if (s == null || s.length() <= 20) {
                return;
            }
            // Only lines that begin with a timestamp ("202...") are read.
            if (s.startsWith("202")) {
                // Keeps only the digits of the first 19 characters. A prefix shaped YYYY-MM-DD
                // HH:MM:SS becomes the 14 digits yyyyMMddHHmmss.
                long tms = Long.parseLong(s.substring(0, 19).replaceAll("[^\\d]", ""));

                // only process the indicated tms if requested
                if (startProcessTms == null || tms >= startProcessTms) {
                    if (endProcessTms == null || tms < endProcessTms) {
                        if (ecp) {
                            // The else-if order means a line is counted at most once, in the first
                            // map whose test matches.
                            if (acks && s.contains("SendEvent for message")) { /* Msg sent to toolbox is also counted as ack */
                                populateMap(s, ecp2EdxMap);
                            } else if (s.contains("ID=MSG-08") && s.contains("STANDARD_MESSAGE")){
                                populateMap(s, ecp2EdxMap);
                            }
                            else if (s.contains("ID=MSG-01")) {
                                if (acks) {
                                    populateMap(s, ecp2BroMap);
                                } else {
                                    if (s.contains("STANDARD_MESSAGE")) {
                                        populateMap(s, ecp2BroMap);
                                    }
                                }
                            }
                        } else {
                            // On the EDX side, a line that is routed and also has MSG-01 goes only
                            // to edx2BapMap.
                            if (s.contains("routed to endpoint") &&
                                !s.contains("toolbox-gateway")) {
                                populateMap(s, edx2BapMap);
                            } else if (acks && s.contains("ACK for message:")) {
                                populateMap(s, edx2BapMap);
                            } else if (s.contains("ID=MSG-01")) {
                                populateMap(s, edx2EcpMap);
                            }
                        }
                    }

                    // The range tracking runs for every timestamped line at or after the start,
                    // counted or not, and it ignores the end bound.
                    if (ecp) {
                        if (tms < oldestEcpTms) {
                            // Parsing comes before the assignment, so a parse failure leaves
                            // oldestEcpTms and oldestEcpLdt unchanged together.
                            oldestEcpLdt = LocalDateTime.parse("" + tms, tmsF);
                            oldestEcpTms = tms;
                        }
                        if (tms > newestEcpTms) {
                            newestEcpTms = tms;
                        }
                    } else {
                        if (tms < oldestEdxTms) {
                            oldestEdxLdt = LocalDateTime.parse("" + tms, tmsF);
                            oldestEdxTms = tms;
                        }
                        if (tms > newestEdxTms) {
                            newestEdxTms = tms;
                        }
                    }
                }
            }
        } catch (NumberFormatException | DateTimeParseException ex) {
            System.err.println("Error occurred: " + ex + " with input text: " + s);
        }
    }

    /**
     * Keys come from fixed positions: date from characters 0-9 with hyphens removed (matching
     * dateF), hour 11-12, minute 14-15, second 17-18. Each call adds one message to that second.
     */
    private static void populateMap(String s, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> logMap) {
        // need to group msg per second
        TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>> dateMap = logMap.merge(Integer.parseInt(s.substring(0, 10).replaceAll("-","")),
                new TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>(Comparator.naturalOrder()), (a, b) -> a != null ? a : b);
        // merge with a function that returns the existing value acts as get-or-create: the new
        // empty map is stored only when the key is absent, and the stored map is returned.
        TreeMap<Integer, TreeMap<Integer, Integer>> hourMap = dateMap.merge(Integer.parseInt(s.substring(11, 13)),
                new TreeMap<Integer, TreeMap<Integer, Integer>>(Comparator.naturalOrder()), (a, b) -> a != null ? a : b);
        TreeMap<Integer, Integer> minuteMap = hourMap.merge(Integer.parseInt(s.substring(14, 16)),
                new TreeMap<Integer, Integer>(Comparator.naturalOrder()), (a, b) -> a != null ? a : b);
        // A first message in a second stores 1; later ones add 1.
        minuteMap.merge(Integer.parseInt(s.substring(17, 19)), 1, (a, b) -> Integer.sum(a, b));
    }

    /**
     * Builds a new map holding only the counts whose second lies in [oldest, newest). The input
     * map is left as it was.
     */
    private static TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> removeExcessFromMap(
            TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> logMap,
            LocalDateTime oldest,
            LocalDateTime newest) {

        TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> newLogMap = new TreeMap<>();

        // Steps one second at a time, so the work grows with the span: a one-day span makes 86400
        // lookups per map. Example: oldest 10:15:30, newest 12:07:00 copies 10:15:30 through
        // 12:06:59.
        for (LocalDateTime tms = oldest; tms.compareTo(newest) < 0; tms = tms.plusSeconds(1)) {
            int date = Integer.parseInt(tms.format(dateF));
            int hour = tms.getHour();
            int minute = tms.getMinute();
            int second = tms.getSecond();

            TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>> hourMap = logMap.get(date);
            if (hourMap != null) {
                TreeMap<Integer, TreeMap<Integer, Integer>> minuteMap = hourMap.get(hour);
                if (minuteMap != null) {
                    TreeMap<Integer, Integer> secondMap = minuteMap.get(minute);
                    if (secondMap != null) {
                        Integer antPrSec = secondMap.get(second);
                        if (antPrSec != null) {
                            // The new map starts empty, so the merge at the innermost level only
                            // stores antPrSec.
                            TreeMap<Integer, TreeMap<Integer,TreeMap<Integer, Integer>>> newDateMap = newLogMap.merge(date, new TreeMap<Integer, TreeMap<Integer,TreeMap<Integer, Integer>>>(Comparator.naturalOrder()), (a, b) -> a != null ? a : b);
                            TreeMap<Integer,TreeMap<Integer, Integer>> newHourMap = newDateMap.merge(hour, new TreeMap<Integer,TreeMap<Integer, Integer>>(Comparator.naturalOrder()), (a, b) -> a != null ? a : b);
                            TreeMap<Integer, Integer> newMinuteMap = newHourMap.merge(minute, new TreeMap<Integer, Integer>(Comparator.naturalOrder()), (a, b) -> a != null ? a : b);
                            newMinuteMap.merge(second, antPrSec, (a, b) -> Integer.sum(a, b));
                        }
                    }
                }
            }
        }
        return newLogMap;
    }

    /**
     * Column widths match print's formats: 30 for the time label, then three 10-wide columns per
     * direction, then CPU.
     */
    private static void heading() {
        System.out.println("-".repeat(115));
        System.out.println(String.format("%30s%30s  |%30s  |%20s"           , "Time", "SEND         ", "RECEIVE       ", "     CPU         "));
        System.out.println(String.format("%30s%10s%10s%10s  |%10s%10s%10s  |%10s%10s", "", "EDX", "ECP", "Diff", "ECP", "EDX", "Diff", " PERCENT ", "   LOAD "));
        System.out.println("-".repeat(115));
    }

    /**
     * Prints one row per minute in [startTms, endTms) and an hour summary when the hour changes.
     * It returns the hour of the last row so the next call carries the hour boundary across tail
     * passes.
     */
    private static Integer print(LocalDateTime startTms, LocalDateTime endTms, Integer hourToPrint, boolean ecpRotate, boolean edxRotate, long diffSec, Long cpuPercent, Double loadAvg) {
        // Truncating before adding a minute moves a mid-minute start to the next whole minute.
        for (LocalDateTime tms = startTms; tms.compareTo(endTms) < 0; tms = tms.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)) {
            int tmsDate = Integer.parseInt(tms.format(dateF));
            int tmsHour = tms.getHour();
            int tmsMinute = tms.getMinute();

            // The prefix shows how far the wake-up was from the planned 5 seconds. Example:
            // diffSec 20 prints "15" before MINUTE.
            String adjustStr = diffSec == 5 ? "" : ("" + (diffSec-5));

            // The second test catches the midnight wrap: hourToPrint 23 and tmsHour 0 gives 23 -
            // 22 = 1 > 0.
            if (hourToPrint < tmsHour || (hourToPrint -22 > tmsHour)) { // new hour, also across midnight
                StringBuilder hourPrint = new StringBuilder();
                // The date is the finished hour's, which is the day before tms after midnight.
                hourPrint.append(String.format("%30s", "   HOUR: " + tms.minusHours(1).format(dateF) + "-" + String.format("%02d   ", hourToPrint)));

                // The summary covers the hour before tms, which begins on the hour because tms is
                // a whole minute at an hour change.
                String hEDX2ECP  = hCount(edx2EcpMap, oldestEdxLdt, tms.minusHours(1));
                String hECP2BRO  = hCount(ecp2BroMap, oldestEcpLdt, tms.minusHours(1));
                String hECP2EDX  = hCount(ecp2EdxMap, oldestEcpLdt, tms.minusHours(1));
                String hEDX2BAP  = hCount(edx2BapMap, oldestEdxLdt, tms.minusHours(1));

                String sendDiff = "N/A";
                String receiveDiff = "N/A";
                // Only plain digit counts are subtracted. "- " and parenthesised counts give N/A.
                if (hEDX2ECP.trim().matches("[0-9]+") && hECP2BRO.trim().matches("[0-9]+")) {
                    sendDiff = "" + (Integer.parseInt(hEDX2ECP.trim()) - Integer.parseInt(hECP2BRO.trim()));
                }
                if (hECP2EDX.trim().matches("[0-9]+") && hEDX2BAP.trim().matches("[0-9]+")) {
                    receiveDiff = "" + (Integer.parseInt(hECP2EDX.trim()) - Integer.parseInt(hEDX2BAP.trim()));
                }

                hourPrint.append(String.format("%10s%10s%10s  |", hEDX2ECP, hECP2BRO, sendDiff));
                hourPrint.append(String.format("%10s%10s%10s  |", hECP2EDX, hEDX2BAP, receiveDiff));
                System.out.println(hourPrint);

                heading();
                // Later rows in this hour do not trigger another summary.
                hourToPrint = tmsHour;
            }

            StringBuilder minutePrint = new StringBuilder();
            minutePrint.append(String.format("%30s", adjustStr + " MINUTE: " + tmsDate + "-" + String.format("%02d:%02d", tmsHour, tmsMinute)));

            // Each column's count uses its own side's oldest time and rotation flag.
            String cEDX2ECP  = mCount(edx2EcpMap, oldestEdxLdt, tms, edxRotate);
            String cECP2BRO  = mCount(ecp2BroMap, oldestEcpLdt, tms, ecpRotate);
            String cECP2EDX  = mCount(ecp2EdxMap, oldestEcpLdt, tms, ecpRotate);
            String cEDX2BAP  = mCount(edx2BapMap, oldestEdxLdt, tms, edxRotate);

            String sendDiff = "N/A";
            String receiveDiff = "N/A";
            if (cEDX2ECP.trim().matches("[0-9]+") && cECP2BRO.trim().matches("[0-9]+")) {
                sendDiff = "" + (Integer.parseInt(cEDX2ECP.trim()) - Integer.parseInt(cECP2BRO.trim()));
            }
            if (cECP2EDX.trim().matches("[0-9]+") && cEDX2BAP.trim().matches("[0-9]+")) {
                receiveDiff = "" + (Integer.parseInt(cECP2EDX.trim()) - Integer.parseInt(cEDX2BAP.trim()));
            }

            minutePrint.append(String.format("%10s%10s%10s  |", cEDX2ECP, cECP2BRO, sendDiff));
            minutePrint.append(String.format("%10s%10s%10s  |", cECP2EDX, cEDX2BAP, receiveDiff));

            // Null means a history row and prints blank. -1 prints N/A, as for a load average the
            // platform cannot report.
            minutePrint.append(String.format("%10s%10s   ",
                    cpuPercent == null ? "" : (cpuPercent == -1 ? "N/A " : cpuPercent + " "),
                    loadAvg == null ? "" : (loadAvg == -1 ? "N/A  " : String.format("%.2f  ", loadAvg))));
            System.out.println(minutePrint);
        }
        return hourToPrint;
    }

    private static String mCount(TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> map, LocalDateTime oldestTms, LocalDateTime tmsStart, boolean rotate) {
        // "- " means this log has no lines before the end of the minute, or none at all. The
        // count goes in parentheses when the log started inside the minute or was rotated.
        // Example: oldest 12:03:20 for minute 12:03 gives "(n)".
        if (oldestTms == null || oldestTms.compareTo(tmsStart.plusMinutes(1)) >= 0) {
            return "- ";
        }

        // Complete when the log had lines at or before the minute's start.
        boolean complete = oldestTms.compareTo(tmsStart) <= 0;
        Integer count = 0;
        TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>> hourMap = map.get(Integer.parseInt(tmsStart.format(dateF)));
        if (hourMap != null) {
            TreeMap<Integer, TreeMap<Integer, Integer>> minuteMap = hourMap.get(tmsStart.getHour());
            if (minuteMap != null) {
                TreeMap<Integer, Integer> secondMap = minuteMap.get(tmsStart.getMinute());
                if (secondMap != null) {
                    // Adds the seconds 0-59 stored for this minute; seconds with no messages are
                    // absent and add nothing.
                    for (int second = 0; second < 60; second++) {
                        Integer counter = secondMap.get(second);
                        if (counter != null) {
                            count += counter;
                        }
                    }
                }
            }
        }
        // Example: oldest 12:02:10 and minute 12:03 with 7 messages gives "7 ". A rotated log
        // gives "(7)".
        return (complete && !rotate) ? (count + " ") : ("(" + count + ")");
    }

    /**
     * Hour version of mCount, summing all minutes and seconds of the hour starting at tmsStart. It
     * takes no rotation flag, so only a late log start marks the hour incomplete. Example: oldest
     * 12:30 for hour 12:00 gives "(n)", and oldest 13:00 or later gives "- ".
     */
    private static String hCount(TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>>> map, LocalDateTime oldestTms, LocalDateTime tmsStart) {
        if (oldestTms == null || oldestTms.compareTo(tmsStart.plusHours(1)) >= 0) {
            return "- ";
        }
        boolean complete = oldestTms.compareTo(tmsStart) <= 0;
        Integer count = 0;
        TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, Integer>>> hourMap = map.get(Integer.parseInt(tmsStart.format(dateF)));
        if (hourMap != null) {
            TreeMap<Integer, TreeMap<Integer, Integer>> minuteMap = hourMap.get(tmsStart.getHour());
            if (minuteMap != null) {
                for (int minute = 0; minute < 60; minute++) {
                    TreeMap<Integer, Integer> secondMap = minuteMap.get(minute);
                    if (secondMap != null) {
                        for (int second = 0; second < 60; second++) {
                            Integer counter = secondMap.get(second);
                            if (counter != null) {
                                count += counter;
                            }
                        }
                    }
                }
            }
        }
        return complete ? (count + " ") : ("(" + count + ")");
    }
}
