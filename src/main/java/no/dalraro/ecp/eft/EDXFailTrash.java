/*
 * Reports the files in a fail directory and a trash directory that were last modified in the last
 * few whole hours. main reads the -h hours option and the two directory arguments, and stops with
 * status 1 if either argument is not a directory. It then computes a period ending at the top of
 * the current hour. scanForFiles picks each directory's files from that period, and printFiles
 * writes one line per file, built from the fields of its "_"-separated name.
 */
package no.dalraro.ecp.eft;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.Options;

public class EDXFailTrash {
    public static final String VERSION = "v0.9.1";

    private static File failDir;
    private static File trashDir;
    /**
     * Length of the look-back period in hours; stays 1 unless parseOptions sets it.
     */
    private static int hours = 1;

    private static List<String> parseOptions(String[] initialArgs) {
        List<String> initArgsList = new ArrayList<>(Arrays.asList(initialArgs));
        // Reads the -h value into hours; main treats the returned list as the positional
        // arguments.
        hours = Options.parseInt(initArgsList, "-h", 1, 168, 1);
        return initArgsList;
    }

    /**
     * 1. Parse arguments - stop if the fail- or trash-directory is missing
     * 2. The period is the last X hours, ending at the top of the current hour
     * 3. Go through every file in both directories and keep those last modified within the period
     * 4. Print out the files that were kept
     */
    public static void main(String[] args) {
        List<String> mandatoryArgs = parseOptions(args);

        // Exactly two positional arguments are needed, the fail directory first and then the trash
        // directory.
        if(mandatoryArgs.size() != 2) {
            usage();
            System.exit(1);
        } else {
            String failDirStr = mandatoryArgs.get(0);
            String trashDirStr = mandatoryArgs.get(1);

            // Only an existing directory is assigned. Any other argument stops the run with
            // status 1.
            if(new File(failDirStr).isDirectory()) {
                failDir = Utils.checkDirectory(failDirStr, false);
            } else {
                System.out.println(Utils.e() + "Argument " + failDirStr + " is not a directory - exiting");
                System.exit(1);
            }
            if(new File(trashDirStr).isDirectory()) {
                trashDir = Utils.checkDirectory(trashDirStr, false);
            } else {
                System.out.println(Utils.e() + "Argument " + trashDirStr + " is not a directory - exiting");
                System.exit(1);
            }
        }

        ZonedDateTime now = ZonedDateTime.now();
        // Truncating to the top of the hour makes each run cover whole hours, e.g. a run at 14:37
        // with hours=2 covers 12:00 up to 14:00.
        ZonedDateTime endOfPeriod = now.withMinute(0).withSecond(0).withNano(0);
        ZonedDateTime startOfPeriod = endOfPeriod.minusHours(hours);

        List<File> failFiles = scanForFiles(failDir, startOfPeriod, endOfPeriod);
        List<File> trashFiles = scanForFiles(trashDir, startOfPeriod, endOfPeriod);

        printFiles(failFiles, "FAIL");
        printFiles(trashFiles, "TRASH");
    }

    private static List<File> scanForFiles(File directory, ZonedDateTime startOfPeriod, ZonedDateTime endOfPeriod) {
        List<File> files = new ArrayList<>();
        // listFiles returns null if the directory cannot be listed, so requireNonNull ends the run
        // with a NullPointerException instead of reporting no files.
        for(File f : Objects.requireNonNull(directory.listFiles())) {
            // change milliseconds to seconds
            long modifiedSec = f.lastModified() / 1000;
            // The interval is half-open: a file modified exactly at 14:00:00 is left out of the
            // 13:00 to 14:00 run and belongs to the next hourly period, so back-to-back hourly
            // runs don't print it twice.
            if(startOfPeriod.toEpochSecond() <= modifiedSec && modifiedSec < endOfPeriod.toEpochSecond()) {
                files.add(f);
            }
        }
        return files;
    }

    private static void printFiles(List<File> files, String errorType) {
        for(File file : files) {
            String filename = file.getName();
            // A name with fewer than five "_"-separated fields gets the missing ones as null, so
            // every file is printed. The fourth field is not printed.
            String[] fields = filename.split("_");
            fields = Arrays.copyOf(fields, Math.max(fields.length, 5));

            // The printed time is in UTC, whereas the period above is computed in the system
            // default zone.
            ZonedDateTime fileZDT = ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC);
            // E.g. "X_Y_Z_W_V" prints bSn=X, code=Y, msgType=Z, id=V, while "_Y" gives
            // bSn=Unknown, code=Y, and null for msgType and id.
            String bSn = (fields[0] == null || fields[0].equals("")) ? "Unknown," : fields[0] + ",";
            String code = fields[1] + ",";
            String msgType = fields[2] + ",";
            String id = fields[4];
            String logLine = String.format(fileZDT + " errorType=%-6s bSn=%-20s code=%s msgType=%-35s id=%s", errorType, bSn, code, msgType, id);
            System.out.println(logLine);
        }
    }

    private static void usage() {
        System.out.println("EDXFailTrash (EFT) v0.9.1 is a simple tool to monitor two folders in which EDX is expected");
        System.out.println("to output files that either FAIL (the fail attribute in edx.yml) or was not routed anywhere and");
        System.out.println("therefore was routed to the default endpoint in edx.yml - AKA as TRASH");
        System.out.println("The expected way to run the tool is by using a crontab to run every hour");
        System.out.println("\nUsage  : java -jar ekit.jar EFT [OPTION] <fail-directory> <trash-directory>\n");
        System.out.println(" OPTION:");
        System.out.println("     -h <hours>   : Default i 1 hour, but increase if you want to run this at a rarer interval");
        System.out.println("\nExample - default");
        System.out.println("java -jar ekit.jar EFT /opt/fssf/failed /opt/fssf/trash");
        System.out.println("\nExample - same as above, but excludes a businessType that never goes through both ECP and EDX");
    }
}
