package no.dalraro.ecp.edx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.LogOut;

/**
 * Collects per-minute measurements for one direction, SND or RCV, chosen by snd. findBestDiff then
 * picks the diff for a window of minutes.
 */
public class Flow {

    private final boolean snd;
    /**
     * Keyed by the minute stamp as a yyyyMMddHHmm number. There is one Measurement per minute.
     */
    private final Map<Long,Measurement> allMeasurements = new HashMap<>();
    private Measurement main;
    /**
     * Stays 0, and main stays null, until findBestDiff has run.
     */
    private int diff = 0;

    public Flow(boolean snd) {
        this.snd = snd;
    }

    public void addEcpId(long yyyyMMddHHmm, String ecpId, String logLine) {
        Measurement measurement = getOrCreateMeasurement(yyyyMMddHHmm);
        measurement.addEcpId(ecpId, logLine);
    }

    public void addEdxId(long yyyyMMddHHmm, String edxId, String logLine) {
        Measurement measurement = getOrCreateMeasurement(yyyyMMddHHmm);
        measurement.addEdxId(edxId, logLine);
    }

    /**
     * The id may have been recorded under any minute, so every measurement is searched.
     */
    public void removeEdxId(String edxMessageId) {
        for(Measurement m : allMeasurements.values()) {
            m.removeEdxId(edxMessageId);
        }
    }

    public void correlate(long yyyyMMddHHmm, String edxMessageId, String ecpMessageId) {
        Measurement measurement = getOrCreateMeasurement(yyyyMMddHHmm);
        measurement.correlate(edxMessageId, ecpMessageId);
    }

    public void addEcpExpired(long yyyyMMddHHmm, String expiration) {
        Measurement measurement = getOrCreateMeasurement(yyyyMMddHHmm);
        measurement.addEcpExpired(expiration);
    }

    public void addNegativeACK(long yyyyMMddHHmm, String negativeACK) {
        Measurement measurement = getOrCreateMeasurement(yyyyMMddHHmm);
        measurement.addNegativeACK(negativeACK);
    }

    private Measurement getOrCreateMeasurement(long yyyyMMddHHmm) {
        Measurement measurement = allMeasurements.get(yyyyMMddHHmm);
        if(measurement == null) {
            measurement = new Measurement(yyyyMMddHHmm, snd);
            allMeasurements.put(yyyyMMddHHmm, measurement);
        }
        return measurement;
    }

    private Measurement getMeasurement(long yyyyMMddHHmm) {
        // Unlike getOrCreateMeasurement, an absent minute yields a fresh empty Measurement that is
        // not stored. Scanning a window therefore never grows the map.
        return allMeasurements.get(yyyyMMddHHmm) == null ? new Measurement(yyyyMMddHHmm, snd) : allMeasurements.get(yyyyMMddHHmm);
    }

    /**
     * Computes the diff for the minute in the middle of the tolerance band. If that diff is negative, combinations
     * of neighbouring minutes (always including the middle minute) are tried, and the first non-negative sum is used.
     * If none is found, expired messages (RCV) or negative ACKs (SND) within the interval are added.
     * @param nowZDT the point in time the interval is counted back from
     * @param toleranceBandMinute number of minutes on each side of the main minute to take into account
     */
    public void findBestDiff(ZonedDateTime nowZDT, int toleranceBandMinute) {
        List<Measurement> measurements = new ArrayList<>();
        int expSize = 0;
        int negativeACKSize = 0;
        // With toleranceBandMinute 2 this is 5 minutes.
        int completeIntervalMinutes = 1 + 2 * toleranceBandMinute; // first + tolerance + tolerance
        for(int i = 0; i < completeIntervalMinutes; i++) {
            // i+1 means the minute nowZDT falls in is never included. At 12:07:30 with tolerance
            // 2, index 0 is 12:06 and index 4 is 12:02, so the main minute is 12:04.
            long yyyyMMddHHmm = Long.parseLong(nowZDT.minusMinutes(i+1).format(Const.tmsNumberMinute));
            Measurement measurement = getMeasurement(yyyyMMddHHmm);
            if (!snd) {
                expSize += measurement.getEcpExpired().size();
            } else {
                negativeACKSize += measurement.getNegativeACK().size();
            }
            measurements.add(measurement);
        }
        // First try the main minute in the middle of the interval
        main = measurements.get(toleranceBandMinute);
        if(main.diff() >= 0) {
            diff = main.diff();
            return;
        }
        // Then try ever larger combinations of minutes that include the main minute
        int bestCombinationDiff = Integer.MIN_VALUE;
        for(int length = 2; length <= completeIntervalMinutes; length++) {
            List<Set<Integer>> combinationSets = Combination.getCombinationSets(completeIntervalMinutes, length);
            for(Set<Integer> combination : combinationSets) {
                if(!combination.contains(toleranceBandMinute)) {
                    continue;
                }
                int combinationDiff = combination.stream().mapToInt(measureIndex -> measurements.get(measureIndex).diff()).sum();
                // Adding a positive count to MIN_VALUE cannot overflow, and the result stays
                // negative, so that fallback is then never taken.
                if(combinationDiff >= bestCombinationDiff) {
                    bestCombinationDiff = combinationDiff;
                }
                // Shorter combinations are tried first. The first non-negative sum wins, not the
                // largest one.
                if(combinationDiff >= 0) {
                    diff = combinationDiff;
                    return;
                }
            }
        }

        // RCV: add the expired count, SND: add the negative ACK count
        if(!snd && expSize > 0) {
            if(main.diff()+expSize >= 0) {
                diff = main.diff()+expSize;
                return;
            } else if(bestCombinationDiff+expSize >= 0) {
                diff = bestCombinationDiff+expSize;
                return;
            }
        } else if(snd && negativeACKSize > 0) {
            if(main.diff()+negativeACKSize >= 0) {
                diff = main.diff()+negativeACKSize;
                return;
            } else if(bestCombinationDiff+negativeACKSize >= 0) {
                diff = bestCombinationDiff+negativeACKSize;
                return;
            }
        }
        // If still not determinable then just go with the original
        diff = main.diff();
    }

    public int diff() {
        return diff;
    }

    public Measurement getMain() {
        return main;
    }


    /**
     * Adds the relevant log lines for the main-measurement that was used to compute the diff, to the debug output.
     * @param debugFile the file to write the debug data to
     */
    public void debug(File debugFile) {
        try {
            // APPEND without CREATE requires debugFile to exist already. Otherwise the write fails
            // and is reported below.
            Files.writeString(debugFile.toPath(), "Negative diff: " + diff() + " occurred - see loglines below:\n", StandardOpenOption.APPEND);
            String direction = snd ? "\tSND" : "\tRCV";
            if(snd) {
                // SND writes only the diff lines of the main minute. RCV writes its ECP, EDX and
                // expired lines.
                for(String diffLine : main.getSndDiff()) {
                    Files.writeString(debugFile.toPath(), direction + " EDX " + diffLine + "\n", StandardOpenOption.APPEND);
                }
            } else { // RCV
                for(String logLine : main.getEcpLogLines()) {
                    Files.writeString(debugFile.toPath(), direction + " ECP " + logLine + "\n", StandardOpenOption.APPEND);
                }
                for(String logLine : main.getEdxLogLines()) {
                    Files.writeString(debugFile.toPath(), direction + " EDX " + logLine + "\n", StandardOpenOption.APPEND);
                }
                for(String expiration : main.getEcpExpired()) {
                    Files.writeString(debugFile.toPath(), direction + " EXP " + expiration + "\n", StandardOpenOption.APPEND);
                }
            }
        } catch (IOException e) {
            // The first failed write ends the output without rethrowing, so the file may hold a
            // partial block.
            System.err.println(LogOut.e() + " Cannot write to debug-file " + debugFile.getAbsolutePath() + ": " + e.getMessage());
        }
    }
}
