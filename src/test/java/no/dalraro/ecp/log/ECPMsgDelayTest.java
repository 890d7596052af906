/*
 * Writes a synthetic ECP log for the previous hour into logs/ecp.log and runs ECPMsgDelay with -h
 * in a child JVM. It runs once for sent messages and once with -r for received ones, checking the
 * JSON hour line each run prints.
 */
package no.dalraro.ecp.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.EcpLog;

/** The older delay analyser on lines of the previous hour, reported with -h */
class ECPMsgDelayTest {

    @Test
    void printsHourLinesForSentAndReceivedMessages(@TempDir Path dir) throws Exception {
        // The log entries must fall in the previous hour, since that is the hour -h reports. Its
        // formatted prefix builds the expected timestamps.
        ZonedDateTime h = EcpLog.previousHour();
        String hour = h.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
        new EcpLog()
                .sent(h.plusMinutes(10), "m1", "LOCAL", "REMOTE", "A01", 3072).ack(h.plusMinutes(10).plusSeconds(7), "m1")
                .received(h.plusMinutes(40), "r1", "REMOTE", "LOCAL", "A02", 1024, h.plusMinutes(39).plusSeconds(58))
                .write(dir.resolve("logs/ecp.log"));

        ChildJvm.Result snd = ChildJvm.run(dir.toFile(), 60, ECPMsgDelay.class.getName(), "-h", "logs");
        String sndOut = snd.out().replaceAll("\\s+", " ");
        // avgKB 3 matches the single 3072-byte sent message divided by 1024.
        assertTrue(sndOut.contains("{ \"timestamp\": \"" + hour + ":10:00.000Z\", \"direction\": \"snd\", \"cnt\": 1, \"avgMs\": 6900, \"avgKB\": 3,"), snd.out());

        ChildJvm.Result rcv = ChildJvm.run(dir.toFile(), 60, ECPMsgDelay.class.getName(), "-r", "-h", "logs");
        String rcvOut = rcv.out().replaceAll("\\s+", " ");
        assertTrue(rcvOut.contains("{ \"timestamp\": \"" + hour + ":10:00.000Z\", \"direction\": \"rcv\", \"cnt\": 1, \"avgMs\": 3000,"), rcv.out());
        assertEquals(0, rcv.exitCode());
    }
}
