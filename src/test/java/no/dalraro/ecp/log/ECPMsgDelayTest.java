package no.dalraro.ecp.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.EcpLog;

/** The older delay analyser, which reads only 2023/2024 log lines */
class ECPMsgDelayTest {

    @Test
    void printsHourLinesForSentAndReceivedMessages(@TempDir Path dir) throws Exception {
        ZonedDateTime h = ZonedDateTime.of(2024, 4, 26, 10, 0, 0, 0, ZoneOffset.UTC);
        new EcpLog()
                .sent(h.plusMinutes(10), "m1", "LOCAL", "REMOTE", "A01", 3072).ack(h.plusMinutes(10).plusSeconds(7), "m1")
                .received(h.plusMinutes(70), "r1", "REMOTE", "LOCAL", "A02", 1024, h.plusMinutes(69).plusSeconds(58))
                .write(dir.resolve("logs/ecp.log"));

        ChildJvm.Result snd = ChildJvm.run(dir.toFile(), 60, ECPMsgDelay.class.getName(), "logs");
        String sndOut = snd.out().replaceAll("\\s+", " ");
        assertTrue(sndOut.contains("{ \"timestamp\": \"2024-04-26 10:10:00.000Z\", \"direction\": \"snd\", \"cnt\": 1, \"avgMs\": 6900, \"avgKB\": 3,"), snd.out());
        assertTrue(sndOut.contains("{ \"timestamp\": \"2024-04-26 11:00:00.000Z\", \"direction\": \"snd\", \"cnt\": 0,"), snd.out());

        ChildJvm.Result rcv = ChildJvm.run(dir.toFile(), 60, ECPMsgDelay.class.getName(), "-r", "logs");
        String rcvOut = rcv.out().replaceAll("\\s+", " ");
        assertTrue(rcvOut.contains("{ \"timestamp\": \"2024-04-26 11:00:00.000Z\", \"direction\": \"rcv\", \"cnt\": 1, \"avgMs\": 3000,"), rcv.out());
        assertEquals(0, rcv.exitCode());
    }
}
