/*
 * Converts epoch milliseconds to and from quarter-hour numbers counted from a fixed UTC origin,
 * formats ISO week ids and folds a stack trace onto one line.
 */
package no.dalraro.ecp.utils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.Arrays;
import java.util.stream.Collectors;

public class Div {
    private static final long QH_MS = 15 * 60 * 1000L;
    // Quarter-hour 0 starts at 2020-01-01 00:00 UTC
    private static final long QH_EPOCH_MS = ZonedDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();

    /**
     * Floor division keeps times before the origin in the right slot, so 14 minutes before it
     * gives -1, not 0. Likewise 2020-01-01 00:31 UTC is 1,860,000 ms, giving 2.
     */
    public static int calcQH(long epochMs) {
        return (int) Math.floorDiv(epochMs - QH_EPOCH_MS, QH_MS);
    }

    public static ZonedDateTime calcZDTFromQH(int qh) {
        // The product is computed as a long because QH_MS is long; calcZDTFromQH(calcQH(t)) gives
        // the start of t's quarter-hour.
        return Instant.ofEpochMilli(QH_EPOCH_MS + qh * QH_MS).atZone(ZoneOffset.UTC);
    }

    /** The ISO week id, e.g. 2024W17 */
    public static String calcWeek(ZonedDateTime zdt) {
        // Uses the week-based year, not the calendar year: Monday 2024-12-30 falls in week 1 of
        // 2025, giving 2025W01.
        return String.format("%dW%02d", zdt.get(IsoFields.WEEK_BASED_YEAR), zdt.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }

    /** The frames of the given package on one line, innermost first */
    public static String onelinerStacktrace(StackTraceElement[] stackTrace, String packagePrefix) {
        // Frames outside packagePrefix are dropped, and the result is an empty string when none
        // match.
        return Arrays.stream(stackTrace)
                .filter(e -> e.getClassName().startsWith(packagePrefix))
                .map(StackTraceElement::toString)
                .collect(Collectors.joining(" <- "));
    }
}
