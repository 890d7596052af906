package no.dalraro.ecp.emd;

/**
 * The month or day summary of the hour lines written by ECPMsgDelay; the twin of OppositeSummary.
 */
public class StandardSummary {
    private String time;
    private String direction;
    private long cnt;
    private long cntDel;
    private long cntExp;
    private long totMs;
    private long totMsDel;
    private long totMsExp;
    private long totKB;
    private long maxMs;
    private long maxKB;

    public StandardSummary(String time, String direction, String line) {
        this.time = time;
        this.direction = direction;
        add(line);
    }

    public String getTime() {
        return time;
    }

    public StandardSummary add(String line) {
        // Cells as written by logHOURSummary: cnt, cntDel, cntExp, avgMs, avgMsDel, avgMsExp,
        // avgKB, avgKBDel, avgKBExp, maxMs, maxKB. Averages are turned back into totals so that
        // merged lines weigh by count.
        String[] array = line.split(",");
        long cnt = get(array[0]);
        long cntDel = get(array[1]);
        long cntExp = get(array[2]);
        this.cnt += cnt;
        this.cntDel += cntDel;
        this.cntExp += cntExp;
        this.totMs += cnt * get(array[3]);
        this.totMsDel += cntDel * get(array[4]);
        this.totMsExp += cntExp * get(array[5]);
        this.totKB += cnt * get(array[6]);
        this.maxMs = Math.max(this.maxMs, get(array[9]));
        this.maxKB = Math.max(this.maxKB, get(array[10]));
        return this;
    }

    private long get(String cell) {
        return Long.parseLong(cell.split(":")[1].replace("}", "").trim());
    }

    public String print() {
        StringBuffer sb = new StringBuffer();
        // A 7-character time is labelled month; anything else is labelled date.
        if (time.length() == 7) {
            sb.append("{ \"month\": \"").append(time).append("\",    ");
        } else {
            sb.append("{  \"date\": \"").append(time).append("\", ");
        }
        sb.append("\"direction\": \"").append(direction).append("\", ")
            .append("\"cnt\": ").append(String.format("%7d", cnt)).append(", ")
            .append("\"cntDel\": ").append(String.format("%5d", cntDel)).append(", ")
            .append("\"cntExp\": ").append(String.format("%5d", cntExp)).append(", ")
            .append("\"avgMs\": ").append(String.format("%9d", cnt > 0 ? totMs / cnt : 0)).append(", ")
            .append("\"avgMsDel\": ").append(String.format("%5d", cntDel > 0 ? totMsDel / cntDel : 0)).append(", ")
            .append("\"avgMsExp\": ").append(String.format("%9d", cntExp > 0 ? totMsExp / cntExp : 0)).append(", ")
            .append("\"avgKB\": ").append(String.format("%5d", cnt > 0 ? totKB / cnt : 0)).append(", ")
            .append("\"maxMs\": ").append(String.format("%10d", maxMs)).append(", ")
            .append("\"maxKB\": ").append(String.format("%5d", maxKB)).append(" }\n");
        return sb.toString();
    }
}
