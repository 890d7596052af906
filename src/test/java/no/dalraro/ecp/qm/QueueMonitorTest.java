/*
 * Exercises QueueMonitor in two ways: as a child JVM that reads a metrics URL, and directly
 * through QMIHistory. The child runs append JSON status lines to qm.log, which the tests poll
 * until enough lines exist; the first line is OK and later lines judge the queues. The direct
 * checks feed QMIHistory a minute-by-minute series of dequeue counts and sizes to pin down the
 * stop, restart, slow and pruning rules.
 */
package no.dalraro.ecp.qm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.jms.Connection;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.Host;

class QueueMonitorTest {

    @TempDir
    Path dir;

    private List<String> qmLog() throws Exception {
        Path log = dir.resolve("qm.log");
        // Returns an empty list until the monitor has created the file, so polling loops can call
        // it from the start.
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    @Test
    void stoppedQueueTurnsErrorWhileDrainedAndIgnoredQueuesDoNot() throws Exception {
        for (int i = 0; i < 3; i++) {
            Host.send("qm.stuck", Map.of("senderCode", "S1"));
            Host.send("qm.ignored", Map.of("senderCode", "S1"));
        }
        for (int i = 0; i < 30; i++) {
            Host.send("qm.drained", Map.of("senderCode", "S1"));
        }
        ChildJvm qm = ChildJvm.start(dir.toFile(), QueueMonitor.class.getName(), "-x", "-s1", "-i", "ignored", "qm.log", Host.httpUrl());
        // a slow consumer takes one message every 5 s from qm.drained
        try (Connection c = Host.connect()) {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer drain = s.createConsumer(s.createQueue("qm.drained"));
            // Each pass takes at most one message and then waits 4 s, so the dequeue count of
            // qm.drained keeps rising. The loop ends once qm.log has two lines, or after 30
            // passes, about 150 s at most.
            for (int i = 0; i < 30 && qmLog().size() < 2; i++) {
                drain.receive(1000);
                Thread.sleep(4000);
            }
        }
        String out = qm.stop();
        List<String> log = qmLog();
        assertTrue(log.size() >= 2, out);
        assertTrue(log.get(0).matches("\\{\"statustime\": \"[-0-9 :]{19}\", \"timestamp\": \\d+, \"status\": \"OK\"}"), log.get(0));
        assertTrue(log.get(1).contains("\"status\": \"ERROR\", \"queues\": ["), log.get(1));
        assertTrue(log.get(1).contains("{\"name\": \"qm.stuck\", \"size\": 3, \"cons\": 0, \"reason\": \"stopped\"}"), log.get(1));
        // qm.drained kept moving and qm.ignored matches -i, so neither may appear in the ERROR
        // line.
        assertFalse(log.get(1).contains("qm.drained") || log.get(1).contains("qm.ignored"), log.get(1));
        assertTrue(out.matches("(?s).*ERROR \\[stop\\] => qm.stuck +\\[ 0m +0, 3,0\\]\\[ 1m +0, 3,0\\].*"), out);
    }

    @Test
    void dequeueCountPastFloatPrecisionThatGrowsByOneIsNoStop() throws Exception {
        // the metrics of a busy queue that acknowledges one message between two scrapes
        AtomicLong acked = new AtomicLong(20_000_000);
        HttpServer metrics = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metrics.createContext("/metrics", exchange -> {
            String q = "{address=\"busy\",broker=\"amq\",queue=\"busy\"}";
            byte[] body = ("artemis_consumer_count" + q + " 1.0\nartemis_message_count" + q + " 3.0\nartemis_messages_acknowledged" + q + " "
                    + (double) acked.getAndIncrement() + "\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        metrics.start();
        try {
            // Port 0 let the server take a free port, which is read back here to build the metrics
            // URL.
            ChildJvm qm = ChildJvm.start(dir.toFile(), QueueMonitor.class.getName(), "-s1", "qm.log", "http://127.0.0.1:" + metrics.getAddress().getPort());
            for (int i = 0; i < 80 && qmLog().size() < 2; i++) {
                Thread.sleep(1000);
            }
            String out = qm.stop();
            assertEquals(2, qmLog().size(), out);
            // The counter starts past 2^24 = 16,777,216, beyond which a float cannot hold every
            // integer; 20,000,000 and 20,000,001, for example, give the same float. The
            // one-message step must still not read as a stop.
            assertTrue(qmLog().get(1).contains("\"status\": \"OK\""), qmLog().get(1));
        } finally {
            metrics.stop(0);
        }
    }

    @Test
    void weekRotationNamesNewYearDaysByTheirWeeksYearAndKeepsThisWeek() throws Exception {
        Path log = dir.resolve("qm.log");
        String newYearsWeek = "{\"statustime\": \"2024-12-30 10:00:00\", \"timestamp\": 1735552800, \"status\": \"OK\"}";
        Files.write(log, List.of(newYearsWeek, "java.lang.IllegalStateException: a line that is no status line"));
        // with -n7 the last finished week is the one before this week
        ChildJvm qm = ChildJvm.start(dir.toFile(), QueueMonitor.class.getName(), "-r", "week", "-n7", "qm.log", Host.httpUrl());
        // The statustime's day falls in ISO week 1 of the following year, so the rotated file
        // takes that week's year and not the calendar year.
        Path rotated = dir.resolve("qm-2025W01.log");
        // Waits up to 10 s, in 100 ms steps, for the rotated file to exist and for the live log to
        // no longer hold the old line.
        for (int i = 0; i < 100 && !(Files.exists(rotated) && Files.exists(log) && !Files.readString(log).contains("2024-12-30")); i++) {
            Thread.sleep(100);
        }
        String out = qm.stop();
        assertEquals(List.of(newYearsWeek), Files.readAllLines(rotated), out);
        List<String> live = qmLog();
        // The non-status line went to neither file; the one live line is the monitor's own new
        // status line from the current year.
        assertEquals(1, live.size(), out + live);
        assertTrue(live.get(0).startsWith("{\"statustime\": \"" + LocalDateTime.now().getYear()), live.get(0));
    }

    /** QMIs of one queue, one minute apart: {dequeueCount, size} */
    private static QMIHistory history(boolean delayed, int[]... qmis) {
        QMIHistory history = new QMIHistory("q", delayed);
        LocalDateTime start = LocalDateTime.of(2026, 3, 2, 10, 0);
        for (int i = 0; i < qmis.length; i++) {
            QMI qmi = new QMI("q", start.plusMinutes(i).toInstant(ZoneOffset.UTC).toEpochMilli());
            qmi.setDequeueCount(qmis[i][0]);
            qmi.setSize(qmis[i][1]);
            // Removing first and adding after lets a lower dequeue count, as after a restart,
            // clear the earlier QMIs before the new one joins.
            history.removeWithHigherDequeueCount(qmi);
            history.addQMI(qmi);
        }
        return history;
    }

    @Test
    void historyRules() {
        // stop: no dequeue over the period; a shorter history (or a delayed queue's 60 minutes) is not enough
        assertTrue(history(false, new int[] {5, 3}, new int[] {5, 3}).hasStopped(1));
        assertFalse(history(false, new int[] {5, 3}, new int[] {6, 3}).hasStopped(1));
        // A delayed queue is judged over 60 minutes, which a one-minute history does not cover.
        assertFalse(history(true, new int[] {5, 3}, new int[] {5, 3}).hasStopped(60));
        // restart: a lower dequeue count drops the earlier QMIs
        assertFalse(history(false, new int[] {5, 3}, new int[] {5, 3}, new int[] {0, 3}).hasStopped(1));
        // slow: the size did not decrease once within the period
        int[][] growing = new int[11][];
        for (int i = 0; i <= 10; i++) {
            // i/3 gives sizes 3,3,3,4,4,4,5,5,5,6,6 for minutes 0 to 10, never a decrease.
            growing[i] = new int[] {i, 3 + i / 3};
        }
        assertTrue(history(false, growing).isSlow(10));
        // Dropping minute 7's size from 5 to 1 is one decrease, enough to make the history not
        // slow.
        growing[7] = new int[] {7, 1};
        assertFalse(history(false, growing).isSlow(10));
        // only the last 70 minutes are kept
        QMIHistory old = history(false, new int[] {5, 3}, new int[] {5, 3});
        // Cutting one minute after the start removes the first QMI, so a single QMI is left and
        // there is no period to judge a stop over.
        old.removeOlderThan(LocalDateTime.of(2026, 3, 2, 10, 1));
        assertFalse(old.hasStopped(1));
    }
}
