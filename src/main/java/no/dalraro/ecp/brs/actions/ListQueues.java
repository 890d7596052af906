package no.dalraro.ecp.brs.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import no.dalraro.ecp.brs.Config;
import no.dalraro.ecp.brs.Div;
import no.dalraro.ecp.brs.state.QueueFilter;
import no.dalraro.ecp.brs.state.QueueInfo;
import no.dalraro.ecp.utils.ArtemisConsoleAPI;
import no.dalraro.ecp.utils.Const;
import no.dalraro.ecp.utils.SimpleParser;

/**
 * The Class ListQueues.
 */
public class ListQueues {

  /**
   * The Class Print.
   */
  public static class Print {

    /**
     * Prints the to console.
     *
     * @param sortedQIList the sorted QI list
     * @param echo         the echo
     */
    public static void printToConsole(List<QueueInfo> sortedQIList, boolean echo) {
      // With echo false nothing is printed.
      if (echo) {
        String hostHd = "Host (1)";
        String queueHd = "Queue (2)";
        String sizeHd = "Size (3)";
        String consHd = "Cons (4)";
        String enqHd = "Enqueue (5)";
        String deqHd = "Dequeue (6)";

        int hostWidth = Math.max(sortedQIList.stream().mapToInt(qi1 -> qi1.getHost().length()).max().orElse(0),
            hostHd.length());
        int queueWidth = Math.max(sortedQIList.stream().mapToInt(qi1 -> qi1.getQueueName().length()).max().orElse(0),
            queueHd.length());
        int sizeWidth = Math.max(sortedQIList.stream().mapToInt(qi1 -> ("" + qi1.getSize()).length()).max().orElse(0),
            sizeHd.length());
        int consWidth = Math.max(sortedQIList.stream().mapToInt(qi1 -> ("" + qi1.getConsumers()).length()).max().orElse(0),
            consHd.length());
        int enqWidth = Math.max(sortedQIList.stream().mapToInt(qi1 -> ("" + qi1.getEnqueueCount()).length()).max().orElse(0),
            enqHd.length());
        int deqWidth = Math.max(sortedQIList.stream().mapToInt(qi1 -> ("" + qi1.getDequeueCount()).length()).max().orElse(0),
            deqHd.length());
        // The 4 is the "#" column and the 18 is six " | " separators of 3 characters each. With an
        // empty list every width falls back to its header length.
        int totalWidth = hostWidth + queueWidth + sizeWidth + consWidth + enqWidth + deqWidth + 4 + 18;

        System.out.println(
            String.format("%-4s | %-" + hostWidth + "s | %-" + queueWidth + "s | %" + sizeWidth + "s | %" + consWidth + "s | %"
                + enqWidth + "s | %" + deqWidth + "s", "#", hostHd, queueHd, sizeHd, consHd, enqHd, deqHd) + " ("
                + LocalDateTime.now().format(Const.localTmsSec) + ")");
        System.out.println("-".repeat(totalWidth));

        int i = 1;
        for (QueueInfo qi : sortedQIList) {
          String sb = String.format("%-4d |", i) + String.format(" %-" + hostWidth + "s |", qi.getHost())
              + String.format(" %-" + queueWidth + "s |", qi.getQueueName())
              + String.format(" %" + sizeWidth + "d |", qi.getSize())
              + String.format(" %" + consWidth + "d |", qi.getConsumers())
              + String.format(" %" + enqWidth + "d |", qi.getEnqueueCount())
              + String.format(" %" + deqWidth + "d", qi.getDequeueCount());

          System.out.println(sb);
          i++;
        }
      }
    }

    /**
     * Prints the to json.
     *
     * @param sortedQIList the sorted QI list
     * @param jsonFile     the json file
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void printToJson(List<QueueInfo> sortedQIList, File jsonFile) throws IOException {
      // Appends one JSON object per queue as its own line. APPEND without CREATE requires the file
      // to exist already.
      for (QueueInfo qi : sortedQIList) {

        StringBuilder sb = new StringBuilder();
        sb.append("{ \"statustime\": \"").append(LocalDateTime.now().format(Const.localTmsSec)).append("\", ");
        sb.append("\"host\": ").append(format(40, qi.getHost()));
        sb.append("\"queue\": ").append(format(50, qi.getQueueName()));
        sb.append("\"size\": ").append(format(5, qi.getSize()));
        sb.append("\"consumers\": ").append(format(2, qi.getConsumers()));
        sb.append("\"enqueue\": ").append(format(6, qi.getEnqueueCount()));
        // The last field uses the no-comma form so the object has no trailing comma before the
        // closing brace.
        sb.append("\"dequeue\": ").append(formatNoComma(6, qi.getDequeueCount()));
        sb.append("}\n");

        Files.writeString(jsonFile.toPath(), sb.toString(), StandardOpenOption.APPEND);
      }
    }

    /**
     * Format.
     *
     * @param size   the size
     * @param number the number
     * @return the string
     */
    private static String format(int size, int number) {
      return String.format("%" + size + "d, ", number);
    }

    /**
     * Format no comma.
     *
     * @param size   the size
     * @param number the number
     * @return the string
     */
    private static String formatNoComma(int size, int number) {
      // Pads to the given width and never truncates; a wider number makes the field longer.
      return String.format("%" + size + "d ", number);
    }

    /**
     * Format.
     *
     * @param size the size
     * @param str  the str
     * @return the string
     */
    private static String format(int size, String str) {
      // The width counts the added quotes, so format(5, "ab") gives "\"ab\" , ".
      return String.format("%-" + size + "s, ", "\"" + str + "\"");
    }
  }

  /**
   * The Class Retrieve.
   */
  public static class Retrieve {

    /**
     * Retrieve and filter.
     *
     * @param config      the config
     * @param queueFilter the queue filter
     * @return the list
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws IOException              Signals that an I/O exception has occurred.
     * @throws KeyManagementException   the key management exception
     */
    public static List<QueueInfo> retrieveAndFilter(Config config, QueueFilter queueFilter)
        throws NoSuchAlgorithmException, IOException, KeyManagementException {
      // The main host is fetched first and its failure propagates to the caller.
      List<QueueInfo> QIList = retrieve(Div.prot(config, null), config.get("host"), config.get("port"), config.get("user"),
          config.get("password"));

      // Extra logins are fetched in parallel and borrow user, password and protocol from the main
      // config when unset. The port always comes from the main config. A failing extra host is
      // reported and contributes no rows.
      List<QueueInfo> extraResults = config.getExtraLogins().values().parallelStream()
        .flatMap(login -> {
          String user = login.getUser() == null ? config.get("user") : login.getUser();
          String password = login.getPassword() == null ? config.get("password") : login.getPassword();
          String protocol = login.getProtocol() == null ? Div.prot(config, null) : login.getProtocol();
          try {
            return retrieve(protocol, login.getHost(), config.get("port"), user, password).stream();
          } catch (Exception exception) {
            System.out.println("Error in communcation with " + login.getHost() + " - "+ exception.getMessage());
            return Stream.empty();
          }
        })
        .collect(Collectors.toList());

      QIList.addAll(extraResults);
      // The order matters: the limit is applied after sorting, so it keeps the first N rows of the
      // chosen sort.
      List<QueueInfo> trimmedHostnameList = trimHostNames(QIList);
      List<QueueInfo> filteredByQueueName = filterByQueueNames(trimmedHostnameList, queueFilter.getQque().arg());
      List<QueueInfo> filteredBySearchString = filterBySearchString(filteredByQueueName, queueFilter.getQsch().arg());
      List<QueueInfo> filteredByConsumerCount = filterByConsumerCount(filteredBySearchString, queueFilter.getQcon().number(),
          queueFilter.getQcon().op());
      List<QueueInfo> filteredBySize = filterByQueueSize(filteredByConsumerCount, queueFilter.getQsiz().number(), queueFilter.getQsiz().op());
      List<QueueInfo> sortedQIList = sortQueueInfo(filteredBySize, queueFilter.getQsrt().number());

      // A limit of zero or below means no limit. subList returns a view of the sorted list, not a
      // copy.
      List<QueueInfo> limitedQIList = queueFilter.getQlim().number() > 0 ?
          sortedQIList.subList(0, Math.min(queueFilter.getQlim().number(), sortedQIList.size())) : sortedQIList;

      return limitedQIList;
    }

    /**
     * Retrieve.
     *
     * @param prot     the prot
     * @param host     the host
     * @param port     the port
     * @param username the username
     * @param password the password
     * @return the list
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws IOException              Signals that an I/O exception has occurred.
     * @throws KeyManagementException   the key management exception
     */
    public static List<QueueInfo> retrieve(String prot, String host, String port, String username, String password)
        throws NoSuchAlgorithmException, IOException, KeyManagementException {
      String brokerNameEncoded = ArtemisConsoleAPI.retrieveBrokerNameURLEncoded(prot, host, port, username, password);
      String json = ArtemisConsoleAPI.retrieveQueueInfoJSON(prot, host, port, brokerNameEncoded, username, password);

      // Find data section
      int dataArrPosStart = json.indexOf("data\\\":[") + 7;
      int dataArrPosEnd = json.indexOf("]", dataArrPosStart);

      // Find data sections and parse content, add to list qi and return
      String dataArrJson = json.substring(dataArrPosStart, dataArrPosEnd);
      // The regex "\\\\" matches one backslash, so every backslash escape is removed before the
      // elements are split on "},{".
      dataArrJson = dataArrJson.replaceAll("\\\\", "");
      List<QueueInfo> queueInfoList = new ArrayList<>();
      for (String elementJson : dataArrJson.split("},\\{")) {
        QueueInfo queueInfo = new QueueInfo();
        queueInfo.setHost(host);
        queueInfo.setTrimmedHost(host);
        queueInfo.setConsumers(Integer.parseInt(SimpleParser.findStringInElement(elementJson, "consumerCount")));
        queueInfo.setDequeueCount(Integer.parseInt(SimpleParser.findStringInElement(elementJson, "messagesAcked")));
        queueInfo.setEnqueueCount(Integer.parseInt(SimpleParser.findStringInElement(elementJson, "messagesAdded")));
        queueInfo.setQueueName(SimpleParser.findStringInElement(elementJson, "name"));
        queueInfo.setSize(Integer.parseInt(SimpleParser.findStringInElement(elementJson, "messageCount")));
        queueInfoList.add(queueInfo);
      }

      return queueInfoList;
    }

    /**
     * Trim host names.
     *
     * @param list the list
     * @return the list
     */
    private static List<QueueInfo> trimHostNames(List<QueueInfo> list) {
      // Repeatedly strips the last character from every trimmed host while all of them end in the
      // same character and all still contain a dot. Example: "a1.x.com" and "b2.x.com" lose
      // "m","o","c",".","x","." and become "a1" and "b2". A single host such as "h.y.z" is cut
      // back to "h". An empty list exits at once. Only the trimmed host changes; getHost keeps the
      // full name.
      Set<String> lastChars;
      Set<String> noDots;
      do {
        noDots = list.stream().map(QueueInfo::getTrimmedHost).filter(s -> !s.contains(".")).collect(Collectors.toSet());
        lastChars = list.stream().map(QueueInfo::getTrimmedHost).map(s -> s.substring(s.length() - 1)).collect(Collectors.toSet());

        if (lastChars.size() == 1 && noDots.isEmpty()) {
          for (QueueInfo qi : list) {
            String trimmedHost = qi.getTrimmedHost();
            if (!trimmedHost.isEmpty()) {
              qi.setTrimmedHost(trimmedHost.substring(0, trimmedHost.length() - 1));
            }
          }
        }

      } while (lastChars.size() == 1 && noDots.isEmpty());

      return list;
    }

    /**
     * Filter by queue names.
     *
     * @param QIList     the QI list
     * @param queueNames the queue names
     * @return the list
     */
    private static List<QueueInfo> filterByQueueNames(List<QueueInfo> QIList, String queueNames) {
      if (queueNames == null || queueNames.trim().isEmpty()) {
        return QIList;
      }

      List<QueueInfo> filteredQIList = new ArrayList<>();
      for (QueueInfo qi : QIList) {
        // Names are split on commas without trimming and compared case-insensitively as whole
        // names. A name listed twice adds the same queue twice.
        for (String matchQueueName : queueNames.split(",")) {
          if (qi.getQueueName().equalsIgnoreCase(matchQueueName)) {
            filteredQIList.add(qi);
          }
        }
      }

      return filteredQIList;
    }

    /**
     * Filter by search string.
     *
     * @param QIList   the QI list
     * @param matchStr the match str
     * @return the list
     */
    private static List<QueueInfo> filterBySearchString(List<QueueInfo> QIList, String matchStr) {
      if (matchStr == null || matchStr.trim().isEmpty()) {
        return QIList;
      }

      List<QueueInfo> filteredQIList = new ArrayList<>();
      boolean positive = true;

      // A leading "!" inverts the filter, keeping only the queues whose text does not match.
      if (matchStr.startsWith("!")) {
        positive = false;
        matchStr = matchStr.substring(1);
      }

      // The pattern is a regular expression, lowercased and searched anywhere in the lowercased
      // string form of each QueueInfo.
      Pattern p = Pattern.compile(matchStr.toLowerCase());
      for (QueueInfo qi : QIList) {
        Matcher m = p.matcher(qi.toString().toLowerCase());
        if (m.find()) {
          if (positive) {
            filteredQIList.add(qi);
          }
        } else if (!positive) {
          filteredQIList.add(qi);
        }
      }

      return filteredQIList;
    }

    /**
     * Filter by consumer count.
     *
     * @param QIList        the QI list
     * @param consumerCount the consumer count
     * @param op            the op
     * @return the list
     */
    private static List<QueueInfo> filterByConsumerCount(List<QueueInfo> QIList, int consumerCount, String op) {
      // A negative count disables this filter.
      if (consumerCount < 0) {
        return QIList;
      }

      List<QueueInfo> filteredQIList = new ArrayList<>();
      for (QueueInfo qi : QIList) {
        if (compare(qi.getConsumers(), op, consumerCount)) {
          filteredQIList.add(qi);
        }
      }

      return filteredQIList;
    }

    /**
     * Filter by queue size.
     *
     * @param QIList    the QI list
     * @param queueSize the queue size
     * @param op        the op
     * @return the list
     */
    private static List<QueueInfo> filterByQueueSize(List<QueueInfo> QIList, int queueSize, String op) {
      // A negative size disables this filter.
      if (queueSize < 0) {
        return QIList;
      }

      List<QueueInfo> filteredQIList = new ArrayList<>();
      for (QueueInfo qi : QIList) {
        if (compare(qi.getSize(), op, queueSize)) {
          filteredQIList.add(qi);
        }
      }

      return filteredQIList;
    }

    /**
     * Compare.
     *
     * @param arg1 the first argument
     * @param op   the operator
     * @param arg2 the second argument
     * @return true, if successful
     */
    private static boolean compare(int arg1, String op, int arg2) {
      // Any operator other than "=" or ">" is treated as "<".
      if (op.equals("=")) {
        return arg1 == arg2;
      } else if (op.equals(">")) {
        return arg1 > arg2;
      } else {
        return arg1 < arg2;
      }
    }

    /**
     * Sort queue info.
     *
     * @param QIL  the QIL
     * @param sort the sort
     * @return the list
     */
    private static List<QueueInfo> sortQueueInfo(List<QueueInfo> QIL, int sort) {
      // The column number matches the header numbers (1) to (6). Positive sorts ascending and
      // negative sorts descending. Zero or an out-of-range value leaves the order unchanged. The
      // list is sorted in place, and List.sort is stable, so ties keep their retrieval order.
      if (sort > 0) {
        switch (sort) {
          case 1 -> QIL.sort(Comparator.comparing(QueueInfo::getHost));
          case 2 -> QIL.sort(Comparator.comparing(QueueInfo::getQueueName));
          case 3 -> QIL.sort(Comparator.comparingInt(QueueInfo::getSize));
          case 4 -> QIL.sort(Comparator.comparingInt(QueueInfo::getConsumers));
          case 5 -> QIL.sort(Comparator.comparingInt(QueueInfo::getEnqueueCount));
          case 6 -> QIL.sort(Comparator.comparingInt(QueueInfo::getDequeueCount));
        }
      } else if (sort < 0) {
        switch (sort) {
          case -1 -> QIL.sort((o1, o2) -> o2.getHost().compareTo(o1.getHost()));
          case -2 -> QIL.sort((o1, o2) -> o2.getQueueName().compareTo(o1.getQueueName()));
          case -3 -> QIL.sort((o1, o2) -> Integer.compare(o2.getSize(), o1.getSize()));
          case -4 -> QIL.sort((o1, o2) -> Integer.compare(o2.getConsumers(), o1.getConsumers()));
          case -5 -> QIL.sort((o1, o2) -> Integer.compare(o2.getEnqueueCount(), o1.getEnqueueCount()));
          case -6 -> QIL.sort((o1, o2) -> Integer.compare(o2.getDequeueCount(), o1.getDequeueCount()));
        }
      }
      return QIL;
    }
  }
}
