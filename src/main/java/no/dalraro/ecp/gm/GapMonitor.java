/*
 * Reads a message-log file and a traffic settings file, then prints one JSON line for each
 * settings entry saying whether the expected messages appeared in quarter-hour (QH) slots. main
 * first turns the options into either the alarm flag or the report flag. It then reads each
 * settings line into a Traffic, works out a QH range, and asks findQhSetWithTraffic for the QH
 * numbers that have matching OK or DL log lines. The find*InLogLine helpers pull key=value fields
 * out of a log line, trying a second key name when the first is absent. Alarm mode checks one QH;
 * report mode scans seven days and groups consecutive found and missing QHs.
 */
package no.dalraro.ecp.gm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.Div;
import no.dalraro.ecp.utils.EcpEdxLog;
import no.dalraro.ecp.utils.Options;

public class GapMonitor
{
  public static final String VERSION = "v1.2.3";
  /**
   * 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int; report mode subtracts it from a
   * long.
   */
  public static final int WEEK_MS    = 7*24*60*60*1000;

  /**
   * Both flags are set only by parseOptions, and after it runs exactly one of alarm and report is
   * true.
   */
  private static boolean alarm  = false;  // checking for gaps in the previous quarter-hour
  private static boolean report = false;  // reporting on gaps for previous 7 days (up until start of this day)


  private static void usage()
  {
    System.out.println("GapMonitor (GM) "+VERSION);
    System.out.println("\nGapMonitor is a tool for monitoring gaps in the ECP-message traffic. Typical scenarios are when a message");
    System.out.println("must be sent every quarter-hour, and if that is not the case, it is important to know. GapMonitor depends");
    System.out.println("upon ECPMsgLogger (EML) to work, and EML must be running and logging to a file. GapMonitor will read the EML");
    System.out.println("log and check if there are gaps in the quarter-hour (QH) traffic based on an input-file provided to GP. GP should");
    System.out.println("be run every quarter-hour (QH) to check for gaps in the previous quarter-hour, a cron-job is a good way to do this.");
    System.out.println("Once every monday a report can be made for previous week (also through a cron-job).");
    System.out.println("\nUsage  : java -jar ekit.jar GM <OPTION> <eml-log> <traffic-file>\n");
    System.out.println(" OPTION:");
    System.out.println("     -a    : Alarm mode. Check for gaps beginning from the previous quarter-hour and search backwords in time.");
    System.out.println("     -r    : Report mode. Check for gaps beginning from the previous 7 days up until start of this day. Default is -a");
    System.out.println("\nThe traffic-file is a simple text-file with the following content:");
    System.out.println("# Ex: NBM-CIM-PTZ12-MTZ35 must be sent every QH from 50V000A to 50V000B. Max 4 in a row can be missing. Min 664 in a week must be found.");
    System.out.println("# Max-missing-QH-in-a-row Min-required-QH-pr-week MessageType RemoteEP LocalEP");
    System.out.println("4 664 NBM-CIM-PTZ12-MTZ35 50V000B 50V000A");
  }


  /**
   * Arrays.asList gives a fixed-size list, so the arguments are copied into an ArrayList before
   * being passed to Options.parseBoolean; main treats the returned list as the file arguments.
   * When -a is present, -r is never examined, so -a takes precedence.
   */
  private static List<String> parseOptions(String[] initialArgs)
  {
    List<String> initArgsList = new ArrayList<String>(Arrays.asList(initialArgs));

    alarm = Options.parseBoolean(initArgsList,"-a");
    if (!alarm)
    {
      report = Options.parseBoolean(initArgsList,"-r");
      if (!report) alarm = true;  // defaults to alarm
    }
    return initArgsList;
  }


  /*
   * Report if there are gaps of events in quarter-hours (QH). Each result is
   * printed as a one-line JSON object.
   *
   */
  public static void main(String args[]) throws IOException
  {
    List<String> mandatoryArgs = parseOptions(args);

    // Exactly two arguments must remain, the log file first and the settings file second; any
    // other count prints usage and exits with status 1.
    if (mandatoryArgs.size()!=2)
    {
      usage();
      System.err.println("\n\nApart from the options, exactly two filenames must be specified (found "+mandatoryArgs.size()+" filenames), "+
                         "first the EML-log and second the GAP-settings-file");
      System.exit(1);
    }

    File logFile     = Utils.checkFile(mandatoryArgs.get(0), false);
    File trafficFile = Utils.checkFile(mandatoryArgs.get(1), false);

    for (String trafficLine : Files.readAllLines(Path.of(trafficFile.getAbsolutePath())))
    {
      // Lines starting with # and blank lines are treated as comments in the settings file.
      if (trafficLine.startsWith("#") || trafficLine.trim().isEmpty()) continue;

      // Fields are split on a single space, so two spaces in a row produce an empty field, make
      // the count differ from 5 and end the run.
      String settings[] = trafficLine.split(" ");
      if (settings.length != 5)
      {
        System.err.println("Error in settings-file: "+trafficFile+". Expected 5 fields, found "+settings.length+" fields");
        System.exit(1);
      }

      // The file puts the remote endpoint before the local one, matching the constructor's
      // parameter order; non-numeric first or second fields make Integer.parseInt throw and end
      // main.
      Traffic traffic = new Traffic(Integer.parseInt(settings[0]),   // maxInRow
                                    Integer.parseInt(settings[1]),   // minInWeek
                                    settings[2],                     // type
                                    settings[3],                     // remote
                                    settings[4]);                    // local


      int firstQH;   // qh-no
      int  lastQH;   // qh-no

      if (report) // Make a summary of last 7 days (up until 00:00:00:000)
      {
        // This is midnight UTC at the start of the current day; the window ends one millisecond
        // before it, so today's traffic is excluded.
        long startOfPreviousDayMs = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
        // With midnight at M, the window covers M-604,800,000 through M-1, seven full days.
        long startOf7Days = startOfPreviousDayMs-WEEK_MS;
        firstQH = Div.calcQH(startOf7Days);
        lastQH  = Div.calcQH(startOfPreviousDayMs-1);
      }
      else // Make frequent checks (every quarter-hour) for gaps and report them
      {
        // This is the QH before the one containing now, so the checked slot is already complete;
        // first and last are equal, so only that one slot is searched.
        firstQH = Div.calcQH(System.currentTimeMillis())-1;
        lastQH  = firstQH;
      }

      // The whole log file is read again for each settings line.
      Set<Integer> qhSetWithTraffic = findQhSetWithTraffic(logFile, firstQH, lastQH, traffic);

      if (alarm) // Alarm at previous quarter-hour
      {
        StringBuilder sb = new StringBuilder();
        sb.append("{ \"statustime\": \"").append(LocalDateTime.now().format(Const.localTmsMillisec)).append("\", ");
        // Status is ERROR when no matching line was found in the slot; since only one QH is
        // searched, qhCount below can only be 0 or 1.
        sb.append("\"status\": ").append(String.format("%-8s",qhSetWithTraffic.isEmpty()?"\"ERROR\",":"\"INFO\",")).append(" ");
        sb.append("\"qh\": ").append(firstQH).append(", ");
        sb.append("\"qhStartUTC\": \"").append(Div.calcZDTFromQH(firstQH)).append("\", ");
        sb.append("\"qhWeek\": \"").append(Div.calcWeek(Div.calcZDTFromQH(firstQH))).append("\", ");
        sb.append("\"treshold\": ").append("0").append(", ");
        sb.append("\"qhCount\": ").append(qhSetWithTraffic.isEmpty()?0:1).append(", ");
        sb.append("\"traffic\": \"").append(traffic).append("\" ");
        sb.append("}\n");
        System.out.print(sb);
      }
      else // Report on gaps
      {
        // Identify how many quarter-hours and gaps
        Map<Integer, Integer> foundInRowQH   = new HashMap<>(); // qh:antall, hvor qh er starten på en gruppe
        Map<Integer, Integer> missingInRowQH = new HashMap<>(); // qh:antall, hvor qh er starten på en gruppe
        // statusQh is the key of the current run of consecutive QHs. found starts true, so a
        // missing first QH opens a missing run at firstQH, while a found first QH extends the run
        // already keyed at firstQH.
        int statusQh = firstQH;  // holds start-QH for a group of QH's
        boolean found = true; // forrige QH ble funnet/gikk OK (første QH ble aldri funnet, men et fiktivt sluttpunkt på forrige uke)

        // Example: for QHs 100..105 with traffic at 100, 101 and 105, foundInRowQH becomes {100:2,
        // 105:1} and missingInRowQH becomes {102:3}.
        for (int qh=firstQH; qh<=lastQH; qh++)
        {
          if (qhSetWithTraffic.contains(qh)) // Found!
          {
            if (!found) statusQh = qh;     // Forrige var feil, derfor nytt startpunkt denne gangen
            foundInRowQH.merge(statusQh, 1, Integer::sum);
            found = true;
          }
          else // Not found!
          {
            if (found) statusQh = qh; // Forrige var bra, derfor nytt startpunkt denne gangen
            missingInRowQH.merge(statusQh, 1, Integer::sum);
            found = false;
          }
        }

        // Process results
        int totalFound = foundInRowQH.values().stream().mapToInt(Integer::intValue).sum();
        // Counts missing runs longer than the allowed maximum. With a maximum of 2, the run
        // {102:3} gives one event; a run of exactly 2 gives none.
        int totalMissingEvents = (int)missingInRowQH.values().stream().filter(v -> v > traffic.getMaxMissingQHInARow()).count();
        // The result is ERROR if fewer QHs were found than the weekly minimum, or if any missing
        // run was too long.
        boolean error = (totalFound < traffic.getMinRequiredQHInAWeek() || totalMissingEvents > 0);

        ZonedDateTime zdt = Div.calcZDTFromQH(firstQH);

        StringBuilder sb = new StringBuilder();

        sb.append("{ \"statustime\": \"").append(LocalDateTime.now().format(Const.localTmsMillisec)).append("\", ");
        sb.append("\"status\": ").append(String.format("%-8s",error?"\"ERROR\",":"\"INFO\",")).append(" ");
        sb.append("\"startUTC\": \"").append(zdt).append("\", ");
        sb.append("\"startWeekNo\": \"").append(Div.calcWeek(zdt)).append("\", ");
        sb.append("\"qh-total-required\": ").append(traffic.getMinRequiredQHInAWeek()).append(", ");
        sb.append("\"qh-total-found\": ").append(totalFound).append(", ");
        sb.append("\"qh-max-missing-in-row\": ").append(traffic.getMaxMissingQHInARow()).append(", ");
        sb.append("\"qh-missing-in-row-events\": ").append(totalMissingEvents).append(", ");
        sb.append("\"traffic\": \"").append(traffic).append("\" ");
        sb.append("}\n");

        System.out.print(sb);
      }
    }
  }


  /**
   * Returns the QH numbers in [firstQH, lastQH] that have at least one log line with status OK or
   * DL matching the traffic's local endpoint, remote endpoint and message type. A QH with several
   * matches counts once.
   */
  private static Set<Integer> findQhSetWithTraffic(File logFile, int firstQH, int lastQH, Traffic trafficToFind) throws IOException
  {
    Set<Integer> qhSet = new HashSet<>();

    // Files.lines reads lazily and try-with-resources closes the file. The QH is parsed first, and
    // the other fields are extracted only for lines inside the range.
    try (Stream<String> lines = Files.lines(logFile.toPath()))
    {
      for (String line : (Iterable<String>) lines::iterator)
      {
        int qh = findQHInLogLine(line);
        if (qh>=firstQH && qh<=lastQH)
        {
          String localEp    = findLocalEpInLogLine(line);
          String remoteEp   = findRemoteEpInLogLine(line);
          String messageType = findMessageTypeInLogLine(line);

          String stat = findStatInLogLine(line);
          // DL counts as traffic just like OK; any other status leaves the QH unmarked.
          boolean okOrSmallDelay = stat.equals("OK")||stat.equals("DL");

          // All three fields must match exactly, with case-sensitive string comparison.
          if (okOrSmallDelay && localEp.equals(trafficToFind.getLocalEP()) && remoteEp.equals(trafficToFind.getRemoteEP()) && messageType.equals(trafficToFind.getMessageType()))
          {
            qhSet.add(qh);
          }
        }
      }
    }

    return qhSet;
  }


  private static String findStatInLogLine(String logLine)
  {
    return EcpEdxLog.getString(logLine, "stat=",",");
  }

  private static int findQHInLogLine(String logline)
  {
    try
    {
      String qhNo = EcpEdxLog.getString(logline, "qh=", ",");
      // If neither key is present, null reaches Integer.parseInt, which throws
      // NumberFormatException for null, so such lines also return -1.
      if (qhNo == null) qhNo = EcpEdxLog.getString(logline, "qhNo=", ",");
      return Integer.parseInt(qhNo);
    }
    catch (NumberFormatException e)
    {
      return -1; // Ingen QH i event eller blank linje i filen
    }
  }


  /**
   * Looks for "loc=" and falls back to "local="; the result is null when neither key is present.
   */
  private static String findLocalEpInLogLine(String logLine)
  {
    String local = EcpEdxLog.getString(logLine, "loc=",",");
    if (local == null) local = EcpEdxLog.getString(logLine, "local=",",");
    return local;
  }


  /**
   * Looks for "rem=" and falls back to "remote="; the result is null when neither key is present.
   */
  private static String findRemoteEpInLogLine(String logLine)
  {
    String remote = EcpEdxLog.getString(logLine, "rem=",",");
    if (remote == null) remote = EcpEdxLog.getString(logLine, "remote=",",");
    return remote;
  }


  /**
   * Looks for "type=" and falls back to "msgType="; the result is null when neither key is
   * present.
   */
  private static String findMessageTypeInLogLine(String logLine)
  {
    String messageType = EcpEdxLog.getString(logLine, "type=",",");
    if (messageType == null) messageType = EcpEdxLog.getString(logLine, "msgType=",",");
    return messageType;
  }
}
