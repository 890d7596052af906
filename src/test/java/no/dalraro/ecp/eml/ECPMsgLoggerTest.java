/*
 * Starts ECPMsgLogger as a long-running child JVM over a logs/ecp.log written in a temp dir. The
 * tests poll the eml.log it writes and stop the run by creating a shutdown file. They check the
 * line written per message, that a restart appends only new lines, and that day rotation with -z
 * gzips the earlier day's lines.
 */
package no.dalraro.ecp.eml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.EcpLog;

class ECPMsgLoggerTest {
    /**
     * A fixed UTC hour makes the expected timestamps and the wk and qh fields exact.
     */
    static final ZonedDateTime H = ZonedDateTime.of(2026, 3, 2, 10, 0, 0, 0, ZoneOffset.UTC);

    @TempDir
    Path dir;

    private static void waitFor(BooleanSupplier condition, ChildJvm eml) throws Exception {
        // Polls up to 300 times, 100 ms apart, which is about 30 s, and the final assert then
        // shows the child's output.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), eml.output());
    }

    /**
     * Returns an empty list while eml.log is missing or cannot be read, so polling can start
     * before the child creates it; whitespace runs are collapsed to one space.
     */
    private List<String> emlLines() {
        try {
            return Files.readAllLines(dir.resolve("eml.log")).stream().map(l -> l.replaceAll("\\s+", " ")).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** EML checks for the shutdown file every 10 s and then exits */
    private void shutdown(ChildJvm eml) throws Exception {
        // The child is expected to delete this file as it exits, which the assert below checks.
        Files.writeString(dir.resolve("eml.shutdown"), "");
        eml.await(25);
        assertTrue(!dir.resolve("eml.shutdown").toFile().exists());
    }

    private ChildJvm startEml(String... options) throws Exception {
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        // Options come first, then the shutdown-file option, the log folder and the output file,
        // all as paths relative to the temp dir.
        System.arraycopy(new String[] {"-s", "eml.shutdown", "logs", "eml.log"}, 0, args, options.length, 4);
        return ChildJvm.start(dir.toFile(), ECPMsgLogger.class.getName(), args);
    }

    private Path writeLog() throws Exception {
        // m2 and m4 have no ACK in this log; m4 is sent at 10:40, and the last line, at 10:41:55,
        // is less than 15 minutes later.
        return new EcpLog()
                .sent(H.plusMinutes(10), "m1", "LOCAL", "REMOTE1", "A01", 2048).ack(H.plusMinutes(10).plusNanos(2_100_000_000L), "m1")
                .sent(H.plusMinutes(11), "m2", "LOCAL", "REMOTE2", "A01", 1024)
                .sent(H.plusMinutes(20), "m3", "LOCAL", "REMOTE1", "A01", 1024).ack(H.plusMinutes(20).plusSeconds(15).plusNanos(100_000_000), "m3")
                .received(H.plusMinutes(30), "r1", "REMOTE1", "LOCAL", "A02", 3072, H.plusMinutes(29).plusSeconds(58))
                .sent(H.plusMinutes(40), "m4", "LOCAL", "REMOTE2", "A01", 1024)
                .line(H.plusMinutes(41).plusSeconds(55), "INFO  end")
                .write(dir.resolve("logs/ecp.log"));
    }

    @Test
    void logsOneLinePerMessageAndContinuesAfterRestart() throws Exception {
        Path ecpLog = writeLog();
        ChildJvm eml = startEml();
        // Four lines are expected: m1, m3, the expired m2 and r1; m4 is not logged yet because its
        // 15 minutes have not passed by the log's last line.
        waitFor(() -> emlLines().size() == 4, eml);
        List<String> lines = emlLines();
        // The line starts with the ACK time rather than the send time; the 2.1 s delay is logged
        // as ms=2000 and 2048 bytes as sz=2.
        assertTrue(lines.get(0).startsWith("2026-03-02T10:10:02.100Z wk=2026W10, qh=216232, dir=SND ack=Y, stat=OK, ms=2000, rem=REMOTE1, bro=broker-1, loc=LOCAL, mId=m1, sz=2, type=A01, bId=ba-m1, bSn=app-m1"), lines.get(0));
        // Lines come in the order their messages close, not the order they were sent: m3 closes at
        // 10:20:15, before m2's 15-minute limit runs out at 10:26.
        assertTrue(lines.get(1).startsWith("2026-03-02T10:20:15.100Z") && lines.get(1).contains("dir=SND ack=Y, stat=DL, ms=15000, rem=REMOTE1"), lines.toString());
        // m2 got no ACK within 15 minutes
        assertTrue(lines.get(2).startsWith("2026-03-02T10:26:00.100Z") && lines.get(2).contains("dir=SND ack=N, stat=EX, ms=900000, rem=REMOTE2"), lines.toString());
        // The received line is stamped 10:30:01, one second after the given receive time, and
        // ms=3000 is 10:30:01 minus the send time of 10:29:58; it names broker-2.
        assertTrue(lines.get(3).startsWith("2026-03-02T10:30:01.000Z") && lines.get(3).contains("dir=RCV ack=-, stat=OK, ms=3000, rem=REMOTE1, bro=broker-2, loc=LOCAL, mId=r1, sz=3"), lines.toString());
        shutdown(eml);

        // m4's ACK arrives later; a new run logs it after the last logged minute and repeats nothing
        Files.write(ecpLog, List.of("2026-03-02 10:42:10.000 INFO  ID=MSG-09 ACK for messageID=m4, status=DELIVERED",
                "2026-03-02 10:44:55.000 INFO  end"), StandardOpenOption.APPEND);
        eml = startEml();
        waitFor(() -> emlLines().size() == 5, eml);
        // The extra second lets a duplicate written after the fifth line show up in the size check
        // below.
        Thread.sleep(1000);
        assertEquals(lines, emlLines().subList(0, 4));
        // m4 gets ack=Y but stat=EX; ms=129900 is 0.1 s under the 130 s from 10:40 to 10:42:10,
        // matching the .100 seen in m2's expiry time.
        assertTrue(emlLines().get(4).contains("dir=SND ack=Y, stat=EX, ms=129900, rem=REMOTE2, bro=broker-1, loc=LOCAL, mId=m4"), emlLines().toString());
        assertEquals(5, emlLines().size());
        shutdown(eml);
    }

    @Test
    void rotatesTheEarlierDayIntoItsOwnCompressedFile() throws Exception {
        writeLog();
        // A line dated the day before the log, in the same layout as the tool's own lines, placed
        // in eml.log before the run.
        String yesterday = "2026-03-01T23:50:00.000Z wk=2026W09, qh=216191, dir=SND ack=Y, stat=OK, ms=1000, rem=REMOTE1, bro=broker-1, loc=LOCAL, mId=m0, sz=2, type=A01, bId=ba-m0, bSn=app-m0";
        Files.writeString(dir.resolve("eml.log"), yesterday + "\n");
        // -r day rotates by day and -z compresses the rotated file, which is named
        // eml-yyyyMMdd.log.gz after the day it holds.
        ChildJvm eml = startEml("-r", "day", "-z");
        File rotated = dir.resolve("eml-20260301.log.gz").toFile();
        waitFor(rotated::exists, eml);
        shutdown(eml);
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(rotated))) {
            // The rotated file holds exactly the earlier line and nothing else.
            assertEquals(yesterday + "\n", new String(in.readAllBytes()));
        }
        List<String> live = emlLines();
        // The live eml.log keeps only the four lines of the log's own day.
        assertEquals(4, live.size());
        assertTrue(live.stream().allMatch(l -> l.startsWith("2026-03-02T")), live.toString());
    }
}
