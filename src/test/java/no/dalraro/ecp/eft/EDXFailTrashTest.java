/*
 * Runs EDXFailTrash in a child JVM on fail and trash folders in a temp dir. The files there get
 * modification times set relative to the start of the current hour, and the tests check which
 * files are listed by default and with -h 2, how a name is split into fields, and the exit code
 * and message for each bad argument.
 */
package no.dalraro.ecp.eft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dalraro.ecp.ChildJvm;

class EDXFailTrashTest {

    @TempDir
    Path dir;

    /**
     * Creates the folder if needed and backdates the file: 30 sets it 30 minutes before the start
     * of this hour, and -1 sets it one minute after.
     */
    private void file(String folder, String name, int minutesBeforeThisHour) throws Exception {
        Path f = Files.createDirectories(dir.resolve(folder)).resolve(name);
        Files.writeString(f, "x");
        // Truncating to the hour keeps the result independent of the minute at which the test
        // runs.
        long topOfHour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
        // setLastModified returns false when it cannot set the time, so the assert catches a file
        // system that refuses.
        assertTrue(f.toFile().setLastModified(topOfHour - minutesBeforeThisHour * 60_000L));
    }

    private ChildJvm.Result eft(String... args) throws Exception {
        return ChildJvm.run(dir.toFile(), 60, EDXFailTrash.class.getName(), args);
    }

    @Test
    void listsFailAndTrashFilesOfTheLastHours() throws Exception {
        file("fail", "BSN1_10X000000000001R_A01_x_id-1", 30);
        file("trash", "BSN2_10X000000000002R_B02_x_id-2", 90);
        // A file dated after the start of this hour appears in neither run below.
        file("trash", "BSN3_10X000000000003R_C03_x_id-3", -1);

        ChildJvm.Result r = eft("fail", "trash");
        // By default only the fail file 30 minutes back is listed; the trash file 90 minutes back
        // and the one after the hour are not.
        assertEquals(1, r.out().lines().count(), r.out());
        // Whitespace is collapsed to ignore column padding; the name splits on underscores into
        // bSn, code, msgType and, after the skipped fourth part, id.
        assertTrue(r.out().replaceAll("\\s+", " ").contains("errorType=FAIL bSn=BSN1, code=10X000000000001R, msgType=A01, id=id-1"), r.out());

        // -h 2 widens the window so the trash file 90 minutes back is listed too, giving two
        // lines.
        ChildJvm.Result twoHours = eft("-h", "2", "fail", "trash");
        assertEquals(2, twoHours.out().lines().count(), twoHours.out());
        assertTrue(twoHours.out().replaceAll("\\s+", " ").contains("errorType=TRASH bSn=BSN2, code=10X000000000002R, msgType=B02, id=id-2"), twoHours.out());
    }

    @Test
    void nameWithFewerFieldsIsListedToo() throws Exception {
        // A name without underscores is still listed, as bSn with null for code, msgType and id.
        file("fail", "broken.xml", 30);
        file("fail", "BSN1_10X000000000001R_A01_x_id-1", 30);
        // The trash folder must exist, otherwise the run exits as shown in wrongArgumentsExit.
        Files.createDirectories(dir.resolve("trash"));

        ChildJvm.Result r = eft("fail", "trash");
        assertEquals(2, r.out().lines().count(), r.out());
        assertTrue(r.out().replaceAll("\\s+", " ").contains("errorType=FAIL bSn=broken.xml, code=null, msgType=null, id=null"), r.out());
    }

    @Test
    void wrongArgumentsExit() throws Exception {
        // A single folder argument is too few: the run exits with 1 and prints the usage text.
        ChildJvm.Result r = eft("fail");
        assertEquals(1, r.exitCode());
        assertTrue(r.out().contains("Usage  : java -jar ekit.jar EFT"), r.out());

        // The value may be joined to -h; 0 is outside the allowed range of 1 to 168.
        ChildJvm.Result badHours = eft("-h0", "fail", "trash");
        assertEquals(1, badHours.exitCode());
        assertTrue(badHours.out().contains("Option -h must be a number from 1 to 168"), badHours.out());

        // Each test gets a fresh temp dir, so no folder exists here and the first argument is the
        // one reported.
        ChildJvm.Result missing = eft("fail", "trash");
        assertEquals(1, missing.exitCode());
        assertTrue(missing.out().contains("Argument fail is not a directory - exiting"), missing.out());
    }
}
