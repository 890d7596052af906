/*
 * Runs QueueProtector through the EKit entry point with QP as the first argument, against the test
 * broker. A flood of messages is first measured, then consumed into a store folder as header,
 * metadata and payload files. It is then sent to another queue once the summary file's last line
 * no longer says PROTECT. Queue sizes are taken by browsing, so checking them leaves the messages
 * in place. File lists are sorted so index checks are stable.
 */
package no.dalraro.ecp.qp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jakarta.jms.Connection;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.EKit;
import no.dalraro.ecp.Host;

/** QP as users start it: java -jar ekit.jar QP ... */
class QueueProtectorTest {

    @TempDir
    Path dir;

    private ChildJvm.Result qp(String... args) throws Exception {
        String[] ekitArgs = new String[args.length + 1];
        ekitArgs[0] = "QP";
        System.arraycopy(args, 0, ekitArgs, 1, args.length);
        // EKit's main is given QP in front of the arguments, so argument dispatch is part of what
        // is tested.
        return ChildJvm.run(dir.toFile(), 60, EKit.class.getName(), ekitArgs);
    }

    /** Six STANDARD_MESSAGEs (StreamMessage) and one PLAIN from S1, two DELIVERY_ACKNOWLEDGEMENTs from S2 */
    private static void flood(String queue) throws Exception {
        try (Connection c = Host.connect()) {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer p = s.createProducer(s.createQueue(queue));
            for (int i = 0; i < 6; i++) {
                StreamMessage m = s.createStreamMessage();
                m.writeString("<metadata id='" + i + "'/>");
                m.writeBytes(("payload-" + i).getBytes());
                m.setStringProperty("senderCode", "S1");
                m.setStringProperty("receiverCode", "R1");
                m.setStringProperty("businessType", "A01");
                m.setStringProperty("internalType", "STANDARD_MESSAGE");
                m.setStringProperty("messageID", "mid-" + i);
                // The int property lets the restore check show that typed properties come back as
                // ints.
                m.setIntProperty("retries", 3);
                p.send(m);
            }
            // The PLAIN message has no receiverCode or businessType. Its stored file names
            // therefore carry REPLACE in the receiver place and null in the type place.
            Message plain = s.createTextMessage("<plain/>");
            plain.setStringProperty("senderCode", "S1");
            plain.setStringProperty("internalType", "PLAIN");
            plain.setStringProperty("messageID", "plain-1");
            p.send(plain);
            for (int i = 0; i < 2; i++) {
                Message ack = s.createTextMessage("ack");
                ack.setStringProperty("senderCode", "S2");
                ack.setStringProperty("internalType", "DELIVERY_ACKNOWLEDGEMENT");
                p.send(ack);
            }
        }
    }

    private static int size(String queue) throws Exception {
        try (Connection c = Host.connect()) {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            return Collections.list(s.createBrowser(s.createQueue(queue)).getEnumeration()).size();
        }
    }

    private String[] files(String folder) {
        String[] names = dir.resolve(folder).toFile().list();
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    void queueUnderTheLimitsIsOnlyMonitored() throws Exception {
        flood("qp.calm");
        ChildJvm.Result r = qp("-q", "qp.calm", "-o", "qp.json", Host.amqpUrl());
        // The 9 messages are 7 from S1 and 2 acknowledgements from S2. No sender has more than 50,
        // so the run only monitors and the queue keeps all 9.
        assertTrue(r.out().contains("Found 9 messages in qp.calm of which 2 is DELIVERY-ACK, 0 senders with more than 50 messages"), r.out());
        assertTrue(Files.readString(dir.resolve("qp.json")).contains("\"status\": \"MONITOR\", \"queueSize\": 9, \"senderCnt\": 0,"));
        assertEquals(9, size("qp.calm"));
    }

    @Test
    void floodIsConsumedAndStoredThenRestored() throws Exception {
        flood("qp.flood");
        Files.createDirectories(dir.resolve("store"));
        Thread.sleep(2500); // older than -t1

        // -d reports but consumes nothing, so the queue still holds all 9.
        ChildJvm.Result dry = qp("-d", "-q", "qp.flood", "-x5", "-s3", "-t1", "-m", "store", "-o", "qp.json", Host.amqpUrl());
        assertTrue(dry.out().contains("Dryrun - will not consume messages"), dry.out());
        assertEquals(9, size("qp.flood"));

        ChildJvm.Result protect = qp("-q", "qp.flood", "-x5", "-s3", "-t1", "-m", "store", "-o", "qp.json", Host.amqpUrl());
        assertTrue(protect.out().contains("Consumed 9 messages"), protect.out());
        assertEquals(0, size("qp.flood"));
        // Only one sender is counted (S1 sent 7, S2 sent 2), yet all 9 messages are older than -t1
        // and all 9 were consumed.
        assertTrue(Files.readString(dir.resolve("qp.json")).contains("\"status\": \"PROTECT\", \"queueSize\": 9, \"senderCnt\": 1, \"tooOldCnt\": 9, \"consumeCnt\": 9,"));
        // STANDARD_MESSAGEs give headers, metadata and payload, the PLAIN one headers and metadata
        String[] stored = files("store");
        // 6 STANDARD_MESSAGEs x 3 files + 1 PLAIN x 2 files = 20; the acknowledgements leave no
        // files.
        assertEquals(20, stored.length, String.join(",", stored));
        assertEquals("QP-S1_R1_A01_mid-0.headers.txt", stored[0]);
        assertEquals("QP-S1_REPLACE_null_plain-1.metadata.xml", stored[19]);
        for (File f : dir.resolve("store").toFile().listFiles()) {
            assertTrue(f.setLastModified(System.currentTimeMillis() - 120_000));
        }

        // The summary's last line says PROTECT: restore waits
        ChildJvm.Result wait = qp("-r", "-o", "qp.json", "-m0", "-q", "qp.restored", "store", Host.amqpUrl());
        // The 7 messages to restore are the 6 STANDARD_MESSAGE groups plus the PLAIN one. Because
        // the last line of qp.json says PROTECT, nothing is sent and all 20 files remain.
        assertTrue(wait.out().contains("Found 7 msg to restore, but QueueProtector is in PROTECT-mode -> will wait"), wait.out());
        assertEquals(20, files("store").length);

        // Appending a MONITOR line makes it the last line of qp.json, which lets the next restore
        // go ahead.
        Files.writeString(dir.resolve("qp.json"), "{ \"status\": \"MONITOR\" }\n", StandardOpenOption.APPEND);
        ChildJvm.Result restore = qp("-r", "-o", "qp.json", "-m0", "-q", "qp.restored", "store", Host.amqpUrl());
        assertEquals(6, restore.out().lines().filter(l -> l.contains("Restored QP-S1_R1_A01_mid-")).count(), restore.out());
        // Only the PLAIN message's two files are left, so it is not restored, while each restored
        // STANDARD_MESSAGE's files are gone.
        assertArrayEquals(new String[] {"QP-S1_REPLACE_null_plain-1.headers.txt", "QP-S1_REPLACE_null_plain-1.metadata.xml"}, files("store"));
        try (Connection c = Host.connect()) {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The selector picks one restored message by its messageID.
            MessageConsumer consumer = s.createConsumer(s.createQueue("qp.restored"), "messageID = 'mid-4'");
            StreamMessage m = (StreamMessage) consumer.receive(5000);
            assertEquals("<metadata id='4'/>", m.readString());
            byte[] payload = new byte[20];
            // readBytes returns 9, the length of payload-4, though the buffer holds 20.
            assertEquals(9, m.readBytes(payload));
            assertEquals("payload-4", new String(payload, 0, 9));
            assertEquals("S1", m.getStringProperty("senderCode"));
            assertEquals(3, m.getIntProperty("retries"));
        }
    }

    @Test
    void senderHeaderChoosesTheDrainAndReceiverCodeNamesTheFiles() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The senderCodes differ but senderBA is shared, and -S below names senderBA as the
            // header that groups senders.
            Host.send("qp.outbox", Map.of("senderCode", "S" + i, "senderBA", "BA-X", "internalType", "STANDARD_MESSAGE", "messageID", "out-" + i));
        }
        Files.createDirectories(dir.resolve("out"));
        Files.writeString(dir.resolve("out/testfile"), "the user's own file");
        Thread.sleep(2500); // older than -t1

        ChildJvm.Result r = qp("-q", "qp.outbox", "-S", "senderBA", "-x1", "-s1", "-t1", "-c", "10V-RCV", "-m", "out", Host.amqpUrl());
        assertTrue(r.out().contains("Consumed 3 messages"), r.out());
        // The file name still takes S0 from senderCode, and the -c value fills the receiver place
        // since the messages have no receiverCode.
        assertEquals("QP-S0_10V-RCV_null_out-0.headers.txt", files("out")[0]);
        // the write check on -m's folder leaves a file there alone
        assertEquals("the user's own file", Files.readString(dir.resolve("out/testfile")));
    }

    @Test
    void brokerThatIsNeitherUrlNorDirectory() throws Exception {
        ChildJvm.Result r = qp("no-such-dir");
        assertTrue(r.out().contains("Argument no-such-dir is not a directory, if you intend it to be a URL make sure it starts with 'amqp'"), r.out());
    }
}
