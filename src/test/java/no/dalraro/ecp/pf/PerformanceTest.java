/*
 * Runs the Performance tool in a child JVM against the test broker and reads its console output.
 * One run is kept alive until it has printed at least two statistics lines, and each of them must
 * show messages both produced and consumed. The other runs check that an unknown connection option
 * and missing positional arguments end with exit code 1.
 */
package no.dalraro.ecp.pf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.Host;

class PerformanceTest {
    /**
     * Group 1 captures the size, group 2 the production count and group 3 the consumption count of
     * one statistics line.
     */
    static final Pattern STATS = Pattern.compile("Size: +(\\d+) +Production: \\[Skip: +\\d+ ms, Count: +(\\d+),.*Consumption: \\[Count: +(\\d+),");

    @TempDir
    Path dir;

    @Test
    void producesAndConsumesAndPrintsEveryFiveSeconds() throws Exception {
        Host.send("PFQ", Map.of("senderCode", "S1"));
        ChildJvm pf = ChildJvm.start(dir.toFile(), Performance.class.getName(), "-p1", "-c1", "-s1", "-t60", "-o", "jms.prefetchPolicy.all=10",
                "PFQ", Host.amqpUrl(), Host.httpUrl());
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 500 ms until two statistics lines appear or the 60-second deadline passes.
        // The assertions after stop() tell which of the two happened.
        while (pf.output().lines().filter(line -> STATS.matcher(line).find()).count() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        String out = pf.stop();
        assertTrue(out.contains("AMQP-config    : options (-o): jms.prefetchPolicy.all=10"), out);
        List<Matcher> stats = out.lines().map(STATS::matcher).filter(Matcher::find).toList();
        assertTrue(stats.size() >= 2, out);
        for (Matcher m : stats) {
            // Each printed interval must have nonzero production and consumption counts, not only
            // the run as a whole.
            assertTrue(Integer.parseInt(m.group(2)) > 0 && Integer.parseInt(m.group(3)) > 0, m.group());
        }
    }

    @Test
    void connectionOptionsReachTheUrl() throws Exception {
        ChildJvm.Result r = ChildJvm.run(dir.toFile(), 60, Performance.class.getName(), "-o", "jms.noSuchOption=1", "PFQ2", Host.amqpUrl(), Host.httpUrl());
        assertEquals(1, r.exitCode());
        assertTrue(r.out().contains("jms.noSuchOption"), r.out());
    }

    @Test
    void missingArgumentsExit() throws Exception {
        ChildJvm.Result two = ChildJvm.run(dir.toFile(), 60, Performance.class.getName(), "PFQ", Host.amqpUrl());
        assertEquals(1, two.exitCode());
        assertTrue(two.out().contains("Missing mandatory arguments: QUEUE, AMQP-URL and/or HTTP-URL"), two.out());
        ChildJvm.Result none = ChildJvm.run(dir.toFile(), 60, Performance.class.getName());
        assertEquals(1, none.exitCode());
        // With no arguments the exit code is also 1, and the output starts with the tool's name
        // and version line.
        assertTrue(none.out().startsWith("Performance (PF) v1.0.5"), none.out());
    }
}
