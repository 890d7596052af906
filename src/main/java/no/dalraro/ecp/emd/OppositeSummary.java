/*
 * Aggregates call counts and average times, parsed from comma-separated lines, per endpoint for
 * one time value and direction, then renders one JSON-like line per endpoint. The constructor
 * stores the time, direction and two limits and adds the first line. Later add calls merge more
 * lines into the summary for their endpoint. The inner class reads time, direction, delayLim and
 * expireLim from its enclosing instance, and print measures each endpoint against totals over all
 * endpoints.
 */
package no.dalraro.ecp.emd;

import java.util.Map;
import java.util.TreeMap;

public class OppositeSummary {
    private String time;
    private String direction;
    private int delayLim;
    private int expireLim;
    /**
     * The TreeMap keeps one entry per distinct endpoint, sorted by endpoint name, which fixes the
     * order of print's output.
     */
    private Map<String, OppositeEndpointSummary> endpointMap = new TreeMap<>();

    public OppositeSummary(String time, String direction, String endpoint, int delayLim, int expireLim, String line) {
        this.time = time;
        this.direction = direction;
        this.delayLim = delayLim;
        this.expireLim = expireLim;
        add(endpoint, line);
    }
    
    public String getTime() {
        return time;
    }

    /**
     * Creates the endpoint's summary on first sight, then folds the line into it; returns this so
     * calls can be chained.
     */
    public OppositeSummary add(String endpoint, String line) {
        OppositeEndpointSummary endpointSummary = endpointMap.get(endpoint);
        if (endpointSummary == null) {
            endpointSummary = new OppositeEndpointSummary(endpoint);
            endpointMap.put(endpoint, endpointSummary);
        }
        endpointSummary.add(line);
        return this;
    }

    public String print() {
        StringBuffer sb = new StringBuffer();
        // These totals are summed before the loop because every endpoint's percentages are
        // computed relative to them.
        long totalCnt = endpointMap.values().stream().mapToLong(e -> e.cnt).sum();
        long totalLimitCnt = endpointMap.values().stream().mapToLong(e -> e.cntLim).sum();
        for (OppositeEndpointSummary endpointSummary : endpointMap.values()) {
            sb.append(endpointSummary.print(totalCnt, totalLimitCnt));
        }
        return sb.toString();
    }

    public class OppositeEndpointSummary {
        private String endpoint;
        private long cnt;
        private long cntLim;
        /**
         * Totals are count times average, so averages derived later are weighted by count.
         */
        private long totMs;
        private long totMsLim;
        
        public OppositeEndpointSummary(String endpoint) {
            this.endpoint = endpoint;
        }

        /**
         * Cells 0 and 1 hold the count and average ms, and cells 4 and 5 hold the limited count
         * and its average; for example, cells "n: 4" and "avg: 250" add 4 to cnt and 1000 to
         * totMs.
         */
        public OppositeEndpointSummary add(String line) {
            String[] array = line.split(",");
            long cnt = get(array[0]);
            long cntLim = get(array[4]);
            long avgMs = get(array[1]);
            long avgMsLim = get(array[5]);
            long totMs = cnt * avgMs;
            long totMsLim = cntLim * avgMsLim;
            this.cnt += cnt;
            this.cntLim += cntLim;
            this.totMs += totMs;
            this.totMsLim += totMsLim;
            return this;
        }

        private long get(String cell) {
            // Takes the number after the first colon; a cell without a colon throws
            // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
            return Long.parseLong(cell.split(":")[1].trim());
        }

        public String print(long totalCount, long totalLimitCount) {
            StringBuffer sb = new StringBuffer();
            // OK figures come from subtracting the limited figures from the whole; averages use
            // integer division and are 0 when their count is 0.
            long cntOK = cnt - cntLim;
            long avgMs = cnt > 0 ? totMs / cnt : 0;
            long avgMsOK = cntOK > 0 ? (totMs - totMsLim) / cntOK : 0;
            long avgMsDel = cntLim > 0 ? totMsLim / cntLim : 0;
            // A time of exactly seven characters is labeled month; any other length is labeled
            // date.
            if (time.length() == 7) {
                sb.append("{ \"month\": \"").append(time).append("\",    ");
            } else {
                sb.append("{  \"date\": \"").append(time).append("\", ");
            }
            long freqAll = beregnProsent(cnt, totalCount);
            long freqDelayLimitAll = beregnProsent(cntLim, totalLimitCount);
            // Share of this endpoint's own calls that hit the limit.
            long freqDelayLimitSelf = cnt > 0 ? 100 * cntLim / cnt : 0;
            // Share of limited calls divided by share of all calls, times 100, so 30% of limited
            // but 10% of all gives 300.
            long delayLimitOverrepresentation = freqAll == 0 ? 0 : 100 * freqDelayLimitAll / freqAll;
            int delayLimitMs = delayLim * 1000;
            long avgLimLimDiff = avgMsDel - delayLimitMs;
            // Limits are seconds scaled to milliseconds; the larger one sets the range for the
            // average index.
            long maxExpire = Math.max(expireLim, delayLim) * 1000L;
            // Scales how far the average delayed time exceeds the delay limit to 0..100
            long delayLimitAvgIndex = avgLimLimDiff <= 0 ? 0 : avgLimLimDiff >= maxExpire ? 100 : 1 + 99 * avgLimLimDiff / maxExpire;
            // Example: 300 * 20 * 5 limited calls * index 50 / 100 gives 15000; any zero factor
            // gives 0.
            long troubleIndex= delayLimitOverrepresentation * freqDelayLimitSelf * cntLim * delayLimitAvgIndex/100;
                    
            // Fixed-width number formats line the values up in columns across output lines.
            sb.append("\"direction\": \"").append(direction).append("\", ")
                .append("\"endpoint\": \"").append(endpoint).append("\", ")
                .append("\"cnt\": ").append(String.format("%7d", cnt)).append(", ")
                .append("\"cntOK\": ").append(String.format("%7d", cntOK)).append(", ")
                .append("\"cntLim\": ").append(String.format("%5d", cntLim)).append(", ")
                .append("\"avgMs\": ").append(String.format("%10d", avgMs)).append(", ")
                .append("\"avgMsOK\": ").append(String.format("%5d", avgMsOK)).append(", ")
                .append("\"avgMsLim\": ").append(String.format("%10d", avgMsDel)).append(", ")
                .append("\"pct\": ").append(String.format("%3d", freqAll)).append(", ")
                .append("\"pctLim\": ").append(String.format("%3d", freqDelayLimitAll)).append(", ")
                .append("\"pctLimSelf\": ").append(String.format("%3d", freqDelayLimitSelf)).append(", ")
                .append("\"troubleIndex\": ").append(String.format("%9d", troubleIndex)).append(" }\n");
            return sb.toString();
        }
        
        // Rounded percentage; a non-zero count never rounds down to 0
        private int beregnProsent(long cnt, long totalCount) {
            if (totalCount == 0)
                return 0;
            // Example: 1 of 300 is 0.33%, which rounds to 0 and is then raised to 1.
            int prosent = Math.round(100f*cnt/totalCount);
            if (prosent == 0 && cnt > 0)
                return 1;
            else
                return prosent;
        }
    }
}
