/*
 * Runs GapMonitor in a child JVM on a temporary EML log and a one-line traffic file, then checks
 * the JSON it prints. Alarm mode (-a) judges the quarter-hour just before the current one. Report
 * mode (-r) judges a whole week of quarter-hours. A traffic line with too few fields ends the run
 * with exit code 1. Output is compared after all whitespace is collapsed to single spaces, so the
 * checks hold however the JSON is broken over lines.
 */
package no.dalraro.ecp.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;
import no.dalraro.ecp.eml.ECPMsgLogger;
import no.dalraro.ecp.utils.Div;

class GapMonitorTest {
    static final String LOCAL = "10X000000000000L";
    static final String REMOTE = "10X000000000001R";

    @TempDir
    Path dir;

    /** An EML line for a message of the given type to REMOTE in the given quarter-hour */
    private static String emlLine(int qh, String type) {
        // Three minutes past the quarter-hour's start keeps the timestamp inside that
        // quarter-hour, so the line counts for qh and not for a neighbouring one.
        ZonedDateTime t = Div.calcZDTFromQH(qh).plusMinutes(3);
        return ECPMsgLogger.makeLogline(t, Div.calcWeek(t), qh, "SND", "Y", "OK", 1200, REMOTE, "broker-1", LOCAL, "id-" + qh, 2, type, "ba-" + qh, "app");
    }

    private ChildJvm.Result gm(String mode, List<String> emlLines, String trafficLine) throws Exception {
        Files.write(dir.resolve("eml.log"), emlLines);
        // The traffic file is a comment line followed by the line under test. Its fields follow
        // the header: max-in-row, min-per-week, type, remote, local.
        Files.write(dir.resolve("traffic.txt"), List.of("# max-in-row min-per-week type remote local", trafficLine));
        return ChildJvm.run(dir.toFile(), 60, GapMonitor.class.getName(), mode, "eml.log", "traffic.txt");
    }

    @Test
    void alarmTellsWhetherThePreviousQuarterHourHadTheTraffic() throws Exception {
        // Built from the live clock because alarm mode checks the quarter-hour before now.
        int previousQH = Div.calcQH(System.currentTimeMillis()) - 1;
        String traffic = "4 664 A01 " + REMOTE + " " + LOCAL;

        ChildJvm.Result found = gm("-a", List.of(emlLine(previousQH - 1, "A01"), emlLine(previousQH, "A01")), traffic);
        assertEquals(0, found.exitCode(), found.out());
        assertTrue(found.out().replaceAll("\\s+", " ").contains("\"status\": \"INFO\", \"qh\": " + previousQH + ","), found.out());

        // Same lines, but the previous quarter-hour carries B02 instead of A01, so it has no
        // matching traffic. qhCount is then 0 and the traffic is reported as LOCAL==>REMOTE(A01).
        ChildJvm.Result missing = gm("-a", List.of(emlLine(previousQH - 1, "A01"), emlLine(previousQH, "B02")), traffic);
        assertTrue(missing.out().replaceAll("\\s+", " ").contains("\"status\": \"ERROR\", \"qh\": " + previousQH + ", \"qhStartUTC\": \""
                + Div.calcZDTFromQH(previousQH) + "\", \"qhWeek\": \"" + Div.calcWeek(Div.calcZDTFromQH(previousQH)) + "\", \"treshold\": 0, \"qhCount\": 0, \"traffic\": \""
                + LOCAL + "==>" + REMOTE + "(A01)\""), missing.out());

        // an expired message is no traffic
        ChildJvm.Result expired = gm("-a", List.of(emlLine(previousQH, "A01").replace("stat=OK", "stat=EX")), traffic);
        assertTrue(expired.out().contains("\"status\": \"ERROR\""), expired.out());
    }

    @Test
    void reportCountsTheWeekAndTheTooLongGaps() throws Exception {
        long midnight = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
        // Starts at midnight UTC seven days back; 672 quarter-hours is 7 x 24 x 4, one full week.
        int first = Div.calcQH(midnight - 7 * 24 * 3600 * 1000L);
        List<String> lines = new ArrayList<>();
        for (int qh = first; qh < first + 672; qh++) {
            // one gap of 5 and one of 4 quarter-hours: only the first is longer than allowed
            if (!(qh >= first + 100 && qh < first + 105) && !(qh >= first + 200 && qh < first + 204)) {
                lines.add(emlLine(qh, "A01"));
            }
        }
        ChildJvm.Result r = gm("-r", lines, "4 664 A01 " + REMOTE + " " + LOCAL);
        // Nine quarter-hours are left out (5 + 4), so 663 of 672 are found, one short of the 664
        // required, which makes the status ERROR. Only the run of 5 exceeds the allowed 4, giving
        // one missing-in-row event.
        assertTrue(r.out().replaceAll("\\s+", " ").contains("\"status\": \"ERROR\", \"startUTC\": \"" + Div.calcZDTFromQH(first) + "\""), r.out());
        assertTrue(r.out().contains("\"qh-total-required\": 664, \"qh-total-found\": 663, \"qh-max-missing-in-row\": 4, \"qh-missing-in-row-events\": 1,"), r.out());
    }

    @Test
    void trafficLineWithFourFieldsExits() throws Exception {
        ChildJvm.Result r = gm("-a", List.of(), "4 664 A01 " + REMOTE);
        assertEquals(1, r.exitCode());
        assertTrue(r.out().contains("Expected 5 fields, found 4 fields"), r.out());
    }
}
