/*
 * Runs QueueCleaner in a child JVM against the test broker and reads the per-queue count lines it
 * prints. Messages are sent first with either ECP-style or EDX_-prefixed properties, then browsed,
 * filtered and consumed in that order. Each later count relies on the earlier steps having left
 * the queue as it was. The queues come from -q, or, given only a configuration directory, from
 * deploy lines in the log named by ecp.properties, from a fixed set when that log is absent, or
 * from edx.yml beside edx.properties.
 */
package no.dalraro.ecp.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.Host;

class QueueCleanerTest {

    @TempDir
    Path dir;

    private ChildJvm.Result qc(String... args) throws Exception {
        return ChildJvm.run(dir.toFile(), 60, QueueCleaner.class.getName(), args);
    }

    private static String count(ChildJvm.Result r, String queue) {
        // Picks the count line of one queue. The space after the name keeps a queue from matching
        // another whose name it prefixes. The whole output is returned when no line matches, so a
        // failed assertion shows it.
        return r.out().lines().filter(l -> l.contains("[queue=" + queue + " ") && l.contains(" messages with filter")).findFirst().orElse(r.out());
    }

    @Test
    void browsesConsumesAndFilters() throws Exception {
        for (int i = 0; i < 2; i++) {
            Host.send("qc.one", Map.of("senderCode", "S1", "receiverCode", "R1", "businessType", "A01", "internalType", "STANDARD_MESSAGE"));
        }
        Host.send("qc.one", Map.of("senderCode", "S2", "receiverCode", "R2", "messageType", "B02", "internalType", "DELIVERY_ACKNOWLEDGEMENT"));
        Host.send("qc.two", Map.of("EDX_SENDER", "S3", "EDX_RECEIVER_CODE", "R3", "EDX_MESSAGE_TYPE", "C03", "EDX_MESSAGE_KIND", "PLAIN", "EDX_SENDER_BA", "BA3"));
        // The log path is passed as a positional argument; an empty file suffices here because the
        // queues are named with -q.
        Files.writeString(dir.resolve("ecp.log"), "");
        String url = Host.amqpUrl();

        ChildJvm.Result browse = qc("-q", "qc.one,qc.two", "-o", "sum.json", "ecp.log", url);
        assertTrue(count(browse, "qc.one").contains("Browsed 3 messages"), browse.out());
        assertTrue(count(browse, "qc.two").contains("Browsed 1 messages"), browse.out());
        // Age must be a single digit of seconds, so the browse has to run within ten seconds of
        // sending. The EDX_ properties fill the same fields as the ECP-style ones.
        assertTrue(browse.out().matches("(?s).*Browsed: MT=C03, Age=\\d sec \\(0h 00m\\), Sender=S3, Receiver=R3, SenderBA=BA3, InternalType=PLAIN.*"), browse.out());
        // The acknowledgement has messageType instead of businessType and no senderBA, which shows
        // as null.
        assertTrue(browse.out().matches("(?s).*Browsed: MT=B02, Age=\\d sec \\(0h 00m\\), Sender=S2, Receiver=R2, SenderBA=null, InternalType=DELIVERY_ACKNOWLEDGEMENT.*"), browse.out());
        List<String> summary = Files.readAllLines(dir.resolve("sum.json"));
        assertTrue(summary.get(0).endsWith("\"status\": \"OK\", \"queues\": [{ \"queue\": \"qc.one\", \"no_of_messages\": 3 },{ \"queue\": \"qc.two\", \"no_of_messages\": 1 }]}"), summary.toString());

        assertTrue(count(qc("-q", "qc.one", "-m", "B02", "ecp.log", url), "qc.one").contains("Browsed 1 messages"));
        assertTrue(count(qc("-q", "qc.two", "-r", "R3", "-i", "PLAIN", "ecp.log", url), "qc.two").contains("Browsed 1 messages"));
        // The messages were sent seconds ago, so -t3600 leaves none of them.
        assertTrue(count(qc("-q", "qc.one", "-t3600", "ecp.log", url), "qc.one").contains("Browsed 0 messages"));

        ChildJvm.Result consume = qc("-c", "-q", "qc.one", "-s", "S1", "ecp.log", url);
        // Only the two S1 messages are consumed, leaving the B02 acknowledgement for the browse
        // that follows.
        assertTrue(count(consume, "qc.one").contains("Consumed 2 messages"), consume.out());
        assertTrue(count(qc("-q", "qc.one", "ecp.log", url), "qc.one").contains("Browsed 1 messages"));
    }

    @Test
    void confDirectoryGivesBrokerAndQueuesFromTheLog() throws Exception {
        Host.send("qc.deployed", Map.of("senderCode", "S1"));
        Files.write(dir.resolve("ecp.log"), List.of("2026-03-02 10:00:00.000 INFO [org.apache.activemq.artemis.core.server] AMQ221003: Deploying ANYCAST queue qc.deployed on address qc.deployed"));
        Files.write(dir.resolve("ecp.properties"), List.of("internalBroker.useAuthentication=false", "internalBroker.port=" + Host.amqpPort(),
                "logging.file.name=" + dir.resolve("ecp.log")));
        Files.writeString(dir.resolve("host"), "127.0.0.1");

        // The run gets only the directory, so these files are all it has to reach the broker and
        // find the queues.
        ChildJvm.Result r = qc(dir.toString());
        assertEquals(0, r.exitCode(), r.out());
        assertTrue(count(r, "qc.deployed").contains("Browsed 1 messages"), r.out());
        // Exactly one count line shows the queue list was taken from the single deploy line in the
        // log.
        assertEquals(1, r.out().lines().filter(l -> l.contains(" messages with filter")).count(), r.out());

        // without the log file: the standard ECP queues
        Files.delete(dir.resolve("ecp.log"));
        ChildJvm.Result standard = qc(dir.toString());
        // With the log file gone the tool falls back to a fixed list of ten queues.
        assertEquals(10, standard.out().lines().filter(l -> l.contains(" messages with filter")).count(), standard.out());
    }

    @Test
    void edxConfDirectoryGivesQueuesFromEdxYml() throws Exception {
        Host.send("qc.edx.in", Map.of("EDX_SENDER", "S1"));
        Files.write(dir.resolve("edx.properties"), List.of("internalBroker.useAuthentication=false", "internalBroker.amqp.port=" + Host.amqpPort()));
        Files.write(dir.resolve("edx.yml"), List.of("    services:", "      - code: SVC-A", "    # queueName: qc.edx.commented",
                "        - { id: in1, type: AMQP, queueName: qc.edx.in, replyQueueName: qc.edx.reply }", "  routes:", "      - code: ROUTE-X"));
        Files.writeString(dir.resolve("host"), "127.0.0.1");

        ChildJvm.Result r = qc(dir.toString());
        assertEquals(0, r.exitCode(), r.out());
        // The queue named in edx.yml is browsed, and service code SVC-A also yields an internal
        // delivery queue, empty here; eight queues in all.
        assertTrue(count(r, "qc.edx.in").contains("Browsed 1 messages"), r.out());
        assertTrue(count(r, "edx.internal.delivery.SVC-A").contains("Browsed 0 messages"), r.out());
        assertEquals(8, r.out().lines().filter(l -> l.contains(" messages with filter")).count(), r.out());
    }

    @Test
    void confDirectoryWithoutPropertiesFails() throws Exception {
        ChildJvm.Result r = qc(dir.toString());
        assertEquals(1, r.exitCode());
        assertTrue(r.out().contains("Did not find ecp.properties nor edx.properties in " + dir), r.out());
    }
}
