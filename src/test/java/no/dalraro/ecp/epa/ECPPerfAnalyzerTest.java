/*
 * Runs ECPPerfAnalyzer in a child JVM over an ecp and an edx log folder and checks its per-minute
 * and per-hour count rows. It also covers the -a option that adds acknowledgements, reading
 * ecp-endpoint.log, a dash for a folder with no lines, and exit 1 when an argument is not a
 * directory.
 */
package no.dalraro.ecp.epa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;

class ECPPerfAnalyzerTest {

    @TempDir
    Path dir;

    /**
     * The lines are chosen so the rows show what is counted: at 10:59 ecp.log sends two standard
     * messages and one acknowledgement, while edx.log routes m1 to bap-1 at 10:59 and m2 to
     * toolbox-gateway at 11:00.
     */
    private void writeLogs() throws Exception {
        Files.createDirectories(dir.resolve("ecp"));
        Files.createDirectories(dir.resolve("edx"));
        Files.write(dir.resolve("ecp/ecp.log"), List.of(
                "2026-03-02 10:59:00.000 INFO  start",
                "2026-03-02 10:59:05.000 INFO  ID=MSG-01 type=STANDARD_MESSAGE sent",
                "2026-03-02 10:59:06.000 INFO  ID=MSG-01 type=STANDARD_MESSAGE sent",
                "2026-03-02 10:59:07.000 INFO  ID=MSG-01 type=ACKNOWLEDGEMENT sent",
                "2026-03-02 10:59:10.000 INFO  ID=MSG-08 type=STANDARD_MESSAGE received",
                "2026-03-02 10:59:11.000 INFO  SendEvent for message m1",
                "2026-03-02 11:00:10.000 INFO  ID=MSG-08 type=STANDARD_MESSAGE received",
                "2026-03-02 11:01:00.000 INFO  end"));
        Files.write(dir.resolve("edx/edx.log"), List.of(
                "2026-03-02 10:59:00.000 INFO  start",
                "2026-03-02 10:59:04.000 INFO  ID=MSG-01 handed to ECP",
                "2026-03-02 10:59:05.500 INFO  ID=MSG-01 handed to ECP",
                "2026-03-02 10:59:12.000 INFO  Message m1 routed to endpoint bap-1",
                "2026-03-02 10:59:13.000 INFO  ACK for message: m1",
                "2026-03-02 11:00:12.000 INFO  Message m2 routed to endpoint toolbox-gateway",
                "2026-03-02 11:01:00.000 INFO  end"));
    }

    private static boolean hasRow(String out, String row) {
        // Collapses padding and trims, so a row matches on its values alone; the expected row must
        // equal a whole output line.
        return out.lines().anyMatch(l -> l.replaceAll("\\s+", " ").trim().equals(row));
    }

    @Test
    void countsMessagesPerMinuteAndHour() throws Exception {
        writeLogs();
        ChildJvm.Result r = ChildJvm.run(dir.toFile(), 60, ECPPerfAnalyzer.class.getName(), "ecp", "edx");
        assertEquals(0, r.exitCode(), r.out());
        // Group one pairs edx's two handed-to-ECP lines with ecp's two standard sends, and group
        // two pairs ecp's one receive with edx's one routing; the third value of each group is the
        // first minus the second.
        assertTrue(hasRow(r.out(), "MINUTE: 20260302-10:59 2 2 0 | 1 1 0 |"), r.out());
        // The log starts inside hour 10, so its hour counts are partial
        assertTrue(hasRow(r.out(), "HOUR: 20260302-10 (2) (2) N/A | (1) (1) N/A |"), r.out());
        // At 11:00 ecp receives MSG-08, but edx's only line routes to toolbox-gateway and is not
        // counted, so 1 − 0 = 1.
        assertTrue(hasRow(r.out(), "MINUTE: 20260302-11:00 0 0 0 | 1 0 1 |"), r.out());
    }

    @Test
    void acksAreCountedWithOptionA() throws Exception {
        writeLogs();
        ChildJvm.Result r = ChildJvm.run(dir.toFile(), 60, ECPPerfAnalyzer.class.getName(), "-a", "ecp", "edx");
        // With -a, the ACKNOWLEDGEMENT send raises ecp's count to 3, giving 2 − 3 = −1, and the
        // second group rises to 2 and 2.
        assertTrue(hasRow(r.out(), "MINUTE: 20260302-10:59 2 3 -1 | 2 2 0 |"), r.out());
    }

    @Test
    void readsEcpEndpointLogAndShowsALogDirectoryWithoutLinesAsDash() throws Exception {
        writeLogs();
        // With no ecp.log in the folder, the run is expected to read ecp-endpoint.log instead.
        Files.move(dir.resolve("ecp/ecp.log"), dir.resolve("ecp/ecp-endpoint.log"));
        Files.createDirectories(dir.resolve("empty"));
        ChildJvm.Result r = ChildJvm.run(dir.toFile(), 60, ECPPerfAnalyzer.class.getName(), "ecp", "empty");
        assertEquals(0, r.exitCode(), r.out());
        // The empty folder's columns show '-' and both differences become N/A, while the ecp
        // columns keep their 2 and 1.
        assertTrue(hasRow(r.out(), "MINUTE: 20260302-10:59 - 2 N/A | 1 - N/A |"), r.out());
    }

    @Test
    void logArgumentThatIsNoDirectoryExits() throws Exception {
        writeLogs();
        // A plain file is given where a log folder is expected.
        File notDir = Files.writeString(dir.resolve("plain.txt"), "x").toFile();
        ChildJvm.Result r = ChildJvm.run(dir.toFile(), 60, ECPPerfAnalyzer.class.getName(), "ecp", notDir.getName());
        assertEquals(1, r.exitCode());
        // The run exits with code 1 and prints the not-a-directory message.
        assertTrue(r.out().contains("is not a directory - exiting"), r.out());
    }
}
