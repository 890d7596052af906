/*
 * Pins down helpers the tools share: option parsing that removes what it reads from the argument
 * list, quarter-hour numbering and ISO weeks, and reading a value between a key and an end mark in
 * a log line.
 */
package no.dalraro.ecp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The option, quarter-hour/week and log-reading rules that the tools share */
class SharedRulesTest {

    @Test
    void optionsAreTakenOutOfTheArguments() {
        // A mutable list is needed because each parse removes the option and its value from it.
        List<String> args = new ArrayList<>(List.of("-d20", "-c", "-h", "2", "-o", "out.json", "-q", "dir"));
        assertEquals(20, Options.parseInt(args, "-d", 1, 3600, 10));
        assertEquals(2, Options.parseInt(args, "-h", 1, 168, 1));
        // -y is absent, so the last argument, 7, is returned.
        assertEquals(7, Options.parseInt(args, "-y", 1, 365, 7));
        assertEquals("out.json", Options.parseString(args, "-o"));
        assertNull(Options.parseString(args, "-x"));
        assertTrue(Options.parseBoolean(args, "-c"));
        // The first call removed -c, so a second call finds nothing.
        assertFalse(Options.parseBoolean(args, "-c"));
        // Only -q is left as an option and is dropped, leaving the positional dir.
        assertEquals(List.of("dir"), Options.removeLeftoverOptions(args));
    }

    @Test
    void quarterHoursCountFrom2020AndWeeksAreIso() {
        ZonedDateTime start = ZonedDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
        long ms = start.toInstant().toEpochMilli();
        // Quarter-hour 0 starts at this instant; one millisecond before 15 minutes later is still
        // quarter-hour 0.
        assertEquals(0, Div.calcQH(ms + 15 * 60 * 1000 - 1));
        assertEquals(1, Div.calcQH(ms + 15 * 60 * 1000));
        ZonedDateTime t = ZonedDateTime.of(2024, 4, 26, 13, 48, 34, 0, ZoneOffset.UTC);
        assertEquals(ZonedDateTime.of(2024, 4, 26, 13, 45, 0, 0, ZoneOffset.UTC), Div.calcZDTFromQH(Div.calcQH(t.toInstant().toEpochMilli())));
        assertEquals("2024W17", Div.calcWeek(t));
        // The day given is an early Sunday of the year, which ISO rules place in week 53 of the
        // year before.
        assertEquals("2020W53", Div.calcWeek(ZonedDateTime.of(2021, 1, 3, 12, 0, 0, 0, ZoneOffset.UTC)));
    }

    @Test
    void getStringReadsBetweenKeyAndMarkOrGivesNull() {
        String line = "2024-04-26T13:48:34.031Z wk=2024W17, qh=153283, stat=OK, bSn=app";
        assertEquals("153283", EcpEdxLog.getString(line, "qh=", ","));
        // bSn=app ends the line without a comma and is still found, so the end of the line also
        // closes a value.
        assertEquals("app", EcpEdxLog.getString(line, "bSn=", ","));
        assertNull(EcpEdxLog.getString(line, "qhNo=", ","));
    }
}
