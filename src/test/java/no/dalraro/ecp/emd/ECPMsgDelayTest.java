/*
 * Drives ECPMsgDelay in a child JVM over a logs/ecp.log built with EcpLog in a temp dir. It checks
 * the JSON summary printed for sent messages (the default) or received ones (-r), and the extra
 * files named by -o, -p and -c. It also checks that -x folds saved output into month and day
 * lines, and that a delay limit not below the expire limit is rejected.
 */
package no.dalraro.ecp.emd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.EcpLog;

class ECPMsgDelayTest {
    static final String LOCAL = "10X000000000000L";
    static final String REMOTE_1 = "10X000000000001R";
    static final String REMOTE_2 = "10X000000000002R";

    @TempDir
    Path dir;

    /**
     * Collapses every whitespace run to one space, so the assertions do not depend on the column
     * padding of the output or of the line built in summaryOfStandardAndOppositeOutput.
     */
    private static String flat(String s) {
        return s.replaceAll("\\s+", " ");
    }

    private ChildJvm.Result emd(String... args) throws Exception {
        return ChildJvm.run(dir.toFile(), 60, ECPMsgDelay.class.getName(), args);
    }

    /** Two sent messages in the previous hour: one acked after 2 s (2 KB), one after 15 s (4 KB) */
    private void writeSentLog() throws Exception {
        ZonedDateTime h = EcpLog.previousHour();
        // The expected figures use whole seconds and KB: the ACK after 2.1 s gives 2000 ms and the
        // one after 15.1 s gives 15000 ms, while 2048 and 4096 bytes give 2 and 4 KB.
        new EcpLog()
                .sent(h.plusMinutes(10), "m1", LOCAL, REMOTE_1, "A01", 2048).ack(h.plusMinutes(10).plusNanos(2_100_000_000L), "m1")
                .sent(h.plusMinutes(20), "m2", LOCAL, REMOTE_2, "A01", 4096).ack(h.plusMinutes(20).plusSeconds(15).plusNanos(100_000_000), "m2")
                .line(h.plusMinutes(55), "INFO  something else")
                .write(dir.resolve("logs/ecp.log"));
    }

    @Test
    void sentMessagesGiveHourSummaryLimitAndOppositeFiles() throws Exception {
        writeSentLog();
        ChildJvm.Result r = emd("-o", "lim.json", "-p", "opp.json", "logs");
        assertEquals(0, r.exitCode(), r.out());
        // avgMs 8500 = (2000 + 15000) / 2; only m2 counts as delayed, so cntDel is 1 and avgMsDel
        // is 15000; avgKB 3 = (2 + 4) / 2.
        assertTrue(flat(r.out()).contains("\"direction\": \"snd\", \"cnt\": 2, \"cntDel\": 1, \"cntExp\": 0, \"avgMs\": 8500, \"avgMsDel\": 15000,"), r.out());
        assertTrue(flat(r.out()).contains("\"avgKB\": 3,") && flat(r.out()).contains("\"maxMs\": 15000, \"maxKB\": 4 }"), r.out());

        List<String> limits = Files.readAllLines(dir.resolve("lim.json"));
        // Only m2 is over the delay limit, so the -o file holds a single line.
        assertEquals(1, limits.size());
        assertTrue(flat(limits.get(0)).contains("\"msgId\": \"m2\", \"ms\": 15000, \"KB\": 4, \"measureEP\": \"" + LOCAL + "\", \"broker\": \"broker-1\", \"oppositeEP\": \"" + REMOTE_2 + "\""), limits.get(0));

        List<String> opposite = Files.readAllLines(dir.resolve("opp.json"));
        // The -p file has one line per opposite endpoint: REMOTE_1 with m1 and REMOTE_2 with m2.
        assertEquals(2, opposite.size());
        assertTrue(opposite.stream().anyMatch(l -> flat(l).contains("\"endpoint\": \"" + REMOTE_1 + "\", \"direction\": \"snd\", \"cnt\": 1, \"avgMs\": 2000")), opposite.toString());
    }

    @Test
    void lineThatIsNotUtf8DoesNotStopTheLog() throws Exception {
        writeSentLog();
        Path log = dir.resolve("logs/ecp.log");
        // The inserted line reuses the first 24 characters of the line before it, which carry its
        // timestamp, so only the text after them is unusual.
        List<String> lines = new ArrayList<>(Files.readAllLines(log));
        // after m1's ACK, a line written in ISO-8859-1
        lines.add(3, lines.get(2).substring(0, 24) + "INFO  Bl\u00e5b\u00e6r");
        // The whole file is rewritten as ISO-8859-1, which turns å and æ into single bytes that
        // are not valid UTF-8.
        Files.write(log, lines, StandardCharsets.ISO_8859_1);
        ChildJvm.Result r = emd("logs");
        // cnt 2 shows that m2, logged after the undecodable line, is still read.
        assertTrue(flat(r.out()).contains("\"direction\": \"snd\", \"cnt\": 2, \"cntDel\": 1,"), r.out());
    }

    @Test
    void sentWithoutAckCountsAsExpiredAtTheNoAckLimit() throws Exception {
        ZonedDateTime h = EcpLog.previousHour();
        // n1 and n2 never get an ACK; each is counted as expired with 900000 ms, the 15-minute
        // no-ack limit, so avgMsExp = (900000 + 900000) / 2.
        new EcpLog()
                .sent(h.plusMinutes(5), "n1", LOCAL, REMOTE_1, "A01", 1024)
                .sent(h.plusMinutes(10), "m1", LOCAL, REMOTE_1, "A01", 2048).ack(h.plusMinutes(10).plusNanos(2_100_000_000L), "m1")
                .sent(h.plusMinutes(15), "n2", LOCAL, REMOTE_2, "A01", 1024)
                .sent(h.plusMinutes(20), "m2", LOCAL, REMOTE_2, "A01", 4096).ack(h.plusMinutes(20).plusSeconds(15).plusNanos(100_000_000), "m2")
                .line(h.plusMinutes(55), "INFO  something else")
                .write(dir.resolve("logs/ecp.log"));
        ChildJvm.Result r = emd("logs");
        // cnt 4 counts every sent message; m2 is the one delayed and n1 and n2 the two expired, so
        // the delayed and expired counts stay apart.
        assertTrue(flat(r.out()).contains("\"direction\": \"snd\", \"cnt\": 4, \"cntDel\": 1, \"cntExp\": 2,"), r.out());
        assertTrue(flat(r.out()).contains("\"avgMsExp\": 900000,"), r.out());
    }

    @Test
    void receivedNegativeDelayGoesToClockSkewFile() throws Exception {
        ZonedDateTime h = EcpLog.previousHour();
        // Both expected delays are one second above the gap between the two times given: 12:00 −
        // 11:59 = 1 s becomes 2000 ms, and 22:00 − 23:00 = −60 s becomes −59000 ms.
        new EcpLog()
                .received(h.plusMinutes(12), "r1", REMOTE_1, LOCAL, "A02", 1024, h.plusMinutes(11).plusSeconds(59))
                .received(h.plusMinutes(22), "r2", REMOTE_2, LOCAL, "A02", 1024, h.plusMinutes(23))
                .write(dir.resolve("logs/ecp.log"));
        // -r switches the summary to received messages, and -c names the file for negative delays.
        ChildJvm.Result r = emd("-r", "-c", "neg.json", "logs");
        // r2's negative delay is kept out of the count and average, leaving r1 alone: cnt 1, avgMs
        // 2000.
        assertTrue(flat(r.out()).contains("\"direction\": \"rcv\", \"cnt\": 1, \"cntDel\": 0, \"cntExp\": 0, \"avgMs\": 2000,"), r.out());
        List<String> skew = Files.readAllLines(dir.resolve("neg.json"));
        assertEquals(1, skew.size());
        // The skew file writes the direction in upper case, unlike the summary's lower-case rcv.
        assertTrue(flat(skew.get(0)).contains("\"direction\": \"RCV\", \"msgId\": \"r2\", \"ms\": -59000, \"measureEP\": \"" + LOCAL + "\""), skew.get(0));
    }

    @Test
    void summaryOfStandardAndOppositeOutput() throws Exception {
        writeSentLog();
        ChildJvm.Result run = emd("-p", "opp.json", "logs");
        // the run's hour line plus an earlier day of the same month with 6 messages averaging 500 ms
        String month = run.out().substring(run.out().indexOf("timestamp") + 13, run.out().indexOf("timestamp") + 20);
        String earlier = "{ \"timestamp\": \"" + month + "-01T00:00:00.000Z\", \"direction\": \"snd\", \"cnt\":    6, \"cntDel\":    0, \"cntExp\":    0, "
                + "\"avgMs\":       500, \"avgMsDel\":     0, \"avgMsExp\":         0, \"avgKB\":     1, \"avgKBDel\":     0, \"avgKBExp\":     0, "
                + "\"maxMs\":        900, \"maxKB\":     9 }\n";
        // The earlier day goes first, followed by the run's stdout, which holds its hour line.
        Files.writeString(dir.resolve("std.json"), earlier + run.out());

        ChildJvm.Result std = emd("-x", "std.json");
        List<String> lines = std.out().lines().map(ECPMsgDelayTest::flat).toList();
        // One month line followed by per-day lines, two of them here.
        assertEquals(3, lines.size(), std.out());
        // 8 messages: (6 * 500 + 2 * 8500) / 8 = 2500 ms; maxima over both lines
        assertTrue(lines.get(0).startsWith("{ \"month\": \"" + month + "\", \"direction\": \"snd\", \"cnt\": 8, \"cntDel\": 1, \"cntExp\": 0, \"avgMs\": 2500, \"avgMsDel\": 15000,"), lines.get(0));
        assertTrue(lines.get(0).contains("\"maxMs\": 15000, \"maxKB\": 9 }"), lines.get(0));
        // Day lines follow the month line, with the earlier day first.
        assertTrue(lines.get(1).startsWith("{ \"date\": \"" + month + "-01\", \"direction\": \"snd\", \"cnt\": 6,"), lines.get(1));

        ChildJvm.Result opp = emd("-x", "opp.json");
        List<String> oppLines = opp.out().lines().map(ECPMsgDelayTest::flat).toList();
        // Folding opp.json gives four lines: REMOTE_1's endpoint line first, then a month line,
        // with a date line last.
        assertEquals(4, oppLines.size(), opp.out());
        // m1's 2000 ms stays within the limit, so cntOK is 1 and cntLim is 0.
        assertTrue(oppLines.get(0).contains("\"endpoint\": \"" + REMOTE_1 + "\", \"cnt\": 1, \"cntOK\": 1, \"cntLim\": 0, \"avgMs\": 2000"), oppLines.get(0));
        assertTrue(oppLines.get(1).startsWith("{ \"month\"") && oppLines.get(3).startsWith("{ \"date\""), opp.out());
    }

    @Test
    void delayLimitNotBelowExpireLimitExits() throws Exception {
        writeSentLog();
        // Limits are joined to their options, and equal values already fail, so the delay limit
        // must be strictly lower than the expire limit.
        ChildJvm.Result r = emd("-d60", "-e60", "logs");
        assertEquals(1, r.exitCode());
        assertTrue(r.out().contains("Delay limit must be less than expire limit - exiting"), r.out());
    }
}
