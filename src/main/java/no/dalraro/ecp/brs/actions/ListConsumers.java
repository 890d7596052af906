/*
 * Fetches the consumers of selected broker queues through a console API, narrows them with a chain
 * of filters, sorts and limits them, and prints them as an aligned table.
 * Retrieve.retrieveAndFilter drives the flow, and retrieve is its first step. For each broker
 * host, retrieve asks once for all consumers and connections, attaches each consumer's client IP
 * and port by connection id, and keeps only consumers of the given queues. The filter stages then
 * run in a fixed order; each returns either its input list unchanged or a new list. Sorting
 * reorders that list in place by a column number, and Print.printCI labels its headers with the
 * same numbers 1 to 9.
 */
package no.dalraro.ecp.brs.actions;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.dalraro.ecp.brs.Config;
import no.dalraro.ecp.brs.Div;
import no.dalraro.ecp.brs.state.ConsumerFilter;
import no.dalraro.ecp.brs.state.ConsumerInfo;
import no.dalraro.ecp.brs.state.QueueInfo;
import no.dalraro.ecp.utils.ArtemisConsoleAPI;
import no.dalraro.ecp.utils.Const;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds two static-only helpers and no instance state: Retrieve builds the consumer list and Print
 * writes it to standard output.
 */
public class ListConsumers {

    /**
     * Console output of consumer lists produced by Retrieve.
     */
    public static class Print {

        /**
         * Prints nothing unless echo is true. Each column is as wide as its widest value or its
         * header, except the two time columns. Rows use the same " | " separators as the header,
         * so they line up under it.
         */
        public static void printCI(List<ConsumerInfo> consumers, boolean echo) {
            // Row counter for the # column, counting from 1 in the list's current order.
            int i = 1;
            if (echo) {
                String hostHd = "Host (1)";
                String queueHd = "Queue (2)";
                String creationHd = "Creation (3)";
                String lastMessageHd = "LastMessage (4)";
                String connIdHd = "Conn-ID (5)";
                String inTransitHd = "Trans (6)";
                String ackHd = "Rcv (7)";
                String ipHd = "IP (8)";
                String portHd = "Port (9)";
                List<String> creationStrs = new ArrayList<>();
                for (ConsumerInfo c : consumers) {
                    String creationStr = (c.getCreationTime() > 0 ? Instant.ofEpochMilli(c.getCreationTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(Const.localTmsSec) : "");
                    creationStrs.add(creationStr);
                }

                // Host, queue and connection-id widths count a null as 0, but the header floor
                // still leaves room for the "null" that %s prints; IP and port go through string
                // concatenation, so a null IP is measured as four characters.
                int hostWidth = Math.max(consumers.stream().mapToInt(c -> c.getHost() == null ? 0 : c.getHost().length()).max().orElse(0), hostHd.length());
                int queueWidth = Math.max(consumers.stream().mapToInt(c -> c.getQueueName() == null ? 0 : c.getQueueName().length()).max().orElse(0), queueHd.length());
                // Both time columns have a fixed width of 19; %-19s pads but never truncates, so a
                // longer formatted time would push the rest of its row out of line.
                int creationWidth = 19;
                int lastMsgWidth = 19;
                int connIdWidth = Math.max(consumers.stream().mapToInt(c -> c.getConnectionID() == null ? 0 : c.getConnectionID().length()).max().orElse(0), connIdHd.length());
                int inTransitWidth = Math.max(consumers.stream().mapToInt(c -> ("" + c.getInTransitCount()).length()).max().orElse(0), inTransitHd.length());
                int ackWidth = Math.max(consumers.stream().mapToInt(c -> ("" + c.getAcknowledgedCount()).length()).max().orElse(0), ackHd.length());
                int ipWidth = Math.max(consumers.stream().mapToInt(c -> ("" + c.getIpAddress()).length()).max().orElse(0), ipHd.length());
                int portWidth = Math.max(consumers.stream().mapToInt(c -> ("" + c.getPort()).length()).max().orElse(0), portHd.length());

                // The rule length is the nine column widths, plus 4 for the # column, plus 3 for
                // each of the nine " | " separators. When every value is shorter than its header:
                // 8+9+19+19+11+9+7+6+8 = 96, plus 4 plus 27, gives 127 dashes.
                int totalWidth = hostWidth + queueWidth + creationWidth + lastMsgWidth + connIdWidth + inTransitWidth + ackWidth + ipWidth + portWidth + 4 + 3 * 9;

                // Text columns are left-aligned and the last four right-aligned; the current local
                // time is appended after the header, outside the width the dash rule covers.
                System.out.println(String.format("%-4s | %-" + hostWidth + "s | %-" + queueWidth + "s | %-" + creationWidth + "s | %-" + lastMsgWidth + "s | %-" + connIdWidth + "s | %" + inTransitWidth + "s | %" + ackWidth + "s | %" + ipWidth + "s | %" + portWidth + "s", "#", hostHd, queueHd, creationHd, lastMessageHd, connIdHd, inTransitHd, ackHd, ipHd, portHd) + " (" + LocalDateTime.now().format(Const.localTmsSec) + ")");
                System.out.println("-".repeat(totalWidth));
                for (ConsumerInfo ci : consumers) {
                    // A time of 0 or less is shown blank; otherwise the epoch milliseconds are
                    // converted in the system's default zone.
                    String creationStr = ci.getCreationTime() > 0 ? Instant.ofEpochMilli(ci.getCreationTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(Const.localTmsSec) : "";
                    // The last-message column shows the later of last delivery and last
                    // acknowledgement, e.g. delivered at 1000 and acknowledged at 1500 gives 1500;
                    // sort column 4 uses the same key.
                    long lastMsgTms = Math.max(ci.getLastDeliveredTime(), ci.getLastAcknowledgedTime());
                    String lastMsgStr = lastMsgTms > 0 ? Instant.ofEpochMilli(lastMsgTms).atZone(ZoneId.systemDefault()).toLocalDateTime().format(Const.localTmsSec) : "";

                    StringBuilder sb = new StringBuilder();
                    // %-4d pads the row number to four characters; a number of five or more digits
                    // widens this row's first column.
                    sb.append(String.format("%-4d |", i));
                    sb.append(String.format(" %-" + hostWidth + "s |", ci.getHost()));
                    sb.append(String.format(" %-" + queueWidth + "s |", ci.getQueueName()));
                    sb.append(String.format(" %-" + creationWidth + "s |", creationStr));
                    sb.append(String.format(" %-" + lastMsgWidth + "s |", lastMsgStr));
                    sb.append(String.format(" %-" + connIdWidth + "s |", ci.getConnectionID()));
                    sb.append(String.format(" %" + inTransitWidth + "d |", ci.getInTransitCount()));
                    sb.append(String.format(" %" + ackWidth + "d |", ci.getAcknowledgedCount()));

                    sb.append(String.format(" %" + ipWidth + "s |", ci.getIpAddress()));
                    sb.append(String.format(" %" + portWidth + "d", ci.getPort()));

                    System.out.println(sb.toString());
                    i++;
                }
            }
        }

    }

    /**
     * Remote fetching and the filter, sort and limit stages; all methods are static and keep no
     * state between calls.
     */
    public static class Retrieve {

        /**
         * Runs the stages in a fixed order: retrieve, scope, search text, age, in-transit,
         * acknowledged, sort, limit. A stage that is switched off (null or blank text, a negative
         * number) passes its input through unchanged, so with every stage off the result is the
         * retrieved list, sorted only if a sort column is set.
         */
        public static List<ConsumerInfo> retrieveAndFilter(List<QueueInfo> qiList, Config config, ConsumerFilter consumerFilter) {
            List<ConsumerInfo> CIList = retrieve(qiList, config);
            // Scope runs on the IP addresses that retrieve attached from the connection listing.
            List<ConsumerInfo> filteredByScope = ListConsumers.Retrieve.filterByScope(CIList, consumerFilter.getCscp().arg());
            List<ConsumerInfo> filteredBySearchString = ListConsumers.Retrieve.filterBySearchString(filteredByScope, consumerFilter.getCsch().arg());
            List<ConsumerInfo> filteredByAge = ListConsumers.Retrieve.filterByAge(filteredBySearchString, consumerFilter.getCage().number(), consumerFilter.getCage().op());
            List<ConsumerInfo> filteredByInTransit = ListConsumers.Retrieve.filterByInTransit(filteredByAge, consumerFilter.getCtrs().number(), consumerFilter.getCtrs().op());
            List<ConsumerInfo> filteredByAck = ListConsumers.Retrieve.filterByAck(filteredByInTransit, consumerFilter.getCack().number(), consumerFilter.getCack().op());
            List<ConsumerInfo> sortedList = ListConsumers.Retrieve.sortConsumerInfo(filteredByAck, consumerFilter.getCsrt().number());
            // A positive limit returns a subList view of the sorted list: limit 5 on 3 consumers
            // gives all 3, and on 12 gives the first 5. A limit of zero or less keeps everything.
            List<ConsumerInfo> limitedList = consumerFilter.getClim().number() > 0 ? sortedList.subList(0, Math.min(consumerFilter.getClim().number(), sortedList.size())) : sortedList;
            return limitedList;
        }

        /**
         * Requests go out once per distinct host, because the broker-name map doubles as a visited
         * marker. Each exception is printed and swallowed per queue, so the method returns
         * whatever was collected. The second loop groups the kept consumers in qiList order, and
         * keeps broker order within each queue.
         */
        public static List<ConsumerInfo> retrieve(List<QueueInfo> qiList, Config config) {
            List<ConsumerInfo> result = new ArrayList<>();
            // Maps each host, as given by getHost, to its URL-encoded broker name. An entry is
            // added only after the name lookup returns. If the lookup throws, the next queue on
            // that host tries again; a failed consumer listing after a successful lookup is not
            // retried for that host.
            Map<String, String> broker2Encoded = new HashMap<>();
            for (QueueInfo qi : qiList) {
                try {
                    if (broker2Encoded.get(qi.getHost()) == null) {
                        String brokerNameEncoded = ArtemisConsoleAPI.retrieveBrokerNameURLEncoded(Div.prot(config, qi), qi.getHost(), config.get("port"), Div.user(config, qi), Div.pass(config, qi));
                        broker2Encoded.put(qi.getHost(), brokerNameEncoded);

                        // The consumer listing takes the broker name, not the queue, so the first
                        // queue seen on a host brings in consumers of every queue on that broker.
                        ArtemisConsoleAPI.ACAPIResult consResult = ArtemisConsoleAPI.listConsumers(Div.prot(config, qi), qi.getHost(), config.get("port"), broker2Encoded.get(qi.getHost()), Div.user(config, qi), Div.pass(config, qi));

                        List<ConsumerInfo> cList = null;
                        // Only the exact status string "200" counts as success. Any other status,
                        // or null, prints the raw response and skips the connection lookup for
                        // that host.
                        if (consResult.getStatus() != null && consResult.getStatus().equals("200")) {
                            cList = parseConsumers(qi, consResult.getJsonArray());
                            result.addAll(cList);
                        } else {
                            System.out.println("Failed to list consumers for queue: " + qi.getQueueName() + " on host: " + qi.getHost() + " - " + consResult.getRawResponse());
                        }

                        if (cList != null) {
                            ArtemisConsoleAPI.ACAPIResult connResult = ArtemisConsoleAPI.listConnections(Div.prot(config, qi), qi.getHost(), config.get("port"), broker2Encoded.get(qi.getHost()), Div.user(config, qi), Div.pass(config, qi));
                            // Consumers are joined to connections by connection id; a consumer
                            // whose id is not in the map keeps no IP or port.
                            Map<String, String> connId2IPMap = getConnId2IPMap(connResult.getJsonArray());
                            for (ConsumerInfo ci : cList) {
                                if (connId2IPMap.containsKey(ci.getConnectionID())) {
                                    // clientAddress is expected as "ip:port", the port after the
                                    // last colon, so an IPv6 address keeps its colons; a value that
                                    // fails to split or parse throws into the catch below, after
                                    // this host's consumers were already added, leaving the rest
                                    // without IP and port.
                                    String clientAddress = connId2IPMap.get(ci.getConnectionID());
                                    String ip = clientAddress.substring(0, clientAddress.lastIndexOf(":"));
                                    int port = Integer.parseInt(clientAddress.substring(clientAddress.lastIndexOf(":") + 1));
                                    ci.setIpAddress(ip);
                                    ci.setPort(port);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Error occurred: During listConsumers-API for queue: " + qi.getQueueName() + " on host " + qi.getHost() + ": " + e + " " + e.getMessage());
                }
            }

            // The second pass matches consumers against each queue's trimmed host, the value
            // parseConsumers stored, together with its queue name. A queue listed twice in qiList
            // contributes its consumers twice.
            List<ConsumerInfo> filteredResult = new ArrayList<>();
            for (QueueInfo qi : qiList) {
                result.stream().filter(c -> c.getHost().equals(qi.getTrimmedHost()) && c.getQueueName().equals(qi.getQueueName())).forEach(filteredResult::add);
            }
            return filteredResult;
        }

        /**
         * Builds one ConsumerInfo per array element, taking the host from the queue that triggered
         * the call rather than from the JSON. An org.json getter throws JSONException when a key
         * is missing or has the wrong type. That aborts the whole array and reaches retrieve's
         * catch before addAll, so none of that host's consumers are kept.
         */
        private static List<ConsumerInfo> parseConsumers(QueueInfo qi, JSONArray jsonArray) {
            List<ConsumerInfo> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject elementJson = jsonArray.getJSONObject(i);
                ConsumerInfo ci = new ConsumerInfo();
                ci.setHost(qi.getTrimmedHost());
                ci.setQueueName(elementJson.getString("queueName"));
                // The numeric consumer id is kept as its decimal string, e.g. 42 becomes "42".
                ci.setConsumerID("" + elementJson.getInt("consumerID"));
                ci.setCreationTime(elementJson.getLong("creationTime"));
                ci.setConnectionID(elementJson.getString("connectionID"));
                ci.setBrowseOnly(elementJson.getBoolean("browseOnly"));
                ci.setDeliveredCount(elementJson.getInt("messagesDelivered"));
                ci.setInTransitCount(elementJson.getInt("messagesInTransit"));
                ci.setAcknowledgedCount(elementJson.getInt("messagesAcknowledged"));
                ci.setLastDeliveredTime(elementJson.getLong("lastDeliveredTime"));
                ci.setLastAcknowledgedTime(elementJson.getLong("lastAcknowledgedTime"));
                list.add(ci);
            }
            return list;
        }

        /**
         * Maps connection id to the raw clientAddress string; when two elements share an id, the
         * later one wins. A missing key throws JSONException as in parseConsumers.
         */
        private static Map<String, String> getConnId2IPMap(JSONArray jsonArray) {
            Map<String, String> result = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject elementJson = jsonArray.getJSONObject(i);
                String connectionID = elementJson.getString("connectionID");
                String clientAddress = elementJson.getString("clientAddress");
                result.put(connectionID, clientAddress);
            }
            return result;
        }

        private static List<ConsumerInfo> filterByScope(List<ConsumerInfo> CIList, String scope) {
            if (scope != null && (scope.equalsIgnoreCase("loc") || scope.equalsIgnoreCase("rem"))) {
                List<ConsumerInfo> filteredCIList = new ArrayList<ConsumerInfo>();
                for (ConsumerInfo ci : CIList) {
                    // A consumer without an IP counts as remote.
                    boolean localhost = "localhost".equals(ci.getIpAddress()) || "127.0.0.1".equals(ci.getIpAddress());
                    if (scope.equalsIgnoreCase("loc") && localhost) filteredCIList.add(ci);
                    if (scope.equalsIgnoreCase("rem") && !localhost) filteredCIList.add(ci);
                }
                return filteredCIList;
            } else {
                return CIList;
            }
        }

        /**
         * A leading "!" inverts the match, keeping consumers whose text does not match. For
         * example, "!" alone leaves an empty pattern, which find() matches in every text, so
         * nothing is kept. An invalid regular expression makes compile throw
         * PatternSyntaxException, which leaves this method and retrieveAndFilter.
         */
        private static List<ConsumerInfo> filterBySearchString(List<ConsumerInfo> CIList, String matchStr) {
            if (matchStr == null || matchStr.trim().isEmpty()) {
                return CIList;
            }
            List<ConsumerInfo> filteredCIList = new ArrayList<ConsumerInfo>();
            boolean positive = true;
            if (matchStr.startsWith("!")) {
                positive = false;
                matchStr = matchStr.substring(1);
            }
            // The pattern is compiled case-insensitive and the consumer text is lowercased, so
            // class escapes such as \D or \S keep their meaning; find() matches anywhere in
            // toString().
            Pattern pattern = Pattern.compile(matchStr, Pattern.CASE_INSENSITIVE);
            for (ConsumerInfo ci : CIList) {
                Matcher matcher = pattern.matcher(ci.toString().toLowerCase());
                if (matcher.find()) {
                    if (positive) filteredCIList.add(ci);
                } else {
                    if (!positive) filteredCIList.add(ci);
                }
            }
            return filteredCIList;
        }

        /**
         * A negative age switches the filter off, while zero is a live threshold: "=" with 0 keeps
         * only consumers whose getAge() is 0.
         */
        private static List<ConsumerInfo> filterByAge(List<ConsumerInfo> CIList, int age, String op) {
            if (age < 0) {
                return CIList;
            }
            List<ConsumerInfo> filteredCIList = new ArrayList<ConsumerInfo>();
            for (ConsumerInfo ci : CIList) {
                if (ListConsumers.Retrieve.compare(ci.getAge(), op, age)) {
                    filteredCIList.add(ci);
                }
            }
            return filteredCIList;
        }

        /**
         * As with age, a negative number disables the filter; 0 with ">" keeps only consumers with
         * at least one message in transit.
         */
        private static List<ConsumerInfo> filterByInTransit(List<ConsumerInfo> CIList, int number, String op) {
            if (number < 0) {
                return CIList;
            }
            List<ConsumerInfo> filteredCIList = new ArrayList<ConsumerInfo>();
            for (ConsumerInfo ci : CIList) {
                if (ListConsumers.Retrieve.compare(ci.getInTransitCount(), op, number)) {
                    filteredCIList.add(ci);
                }
            }
            return filteredCIList;
        }

        /**
         * Same rule for the acknowledged count; for example, 100 with "<" keeps consumers that
         * acknowledged fewer than 100 messages.
         */
        private static List<ConsumerInfo> filterByAck(List<ConsumerInfo> CIList, int number, String op) {
            if (number < 0) {
                return CIList;
            }
            List<ConsumerInfo> filteredCIList = new ArrayList<ConsumerInfo>();
            for (ConsumerInfo ci : CIList) {
                if (ListConsumers.Retrieve.compare(ci.getAcknowledgedCount(), op, number)) {
                    filteredCIList.add(ci);
                }
            }
            return filteredCIList;
        }

        /**
         * "=" tests equality and ">" greater-than; every other operator falls through to
         * less-than, so compare(5, ">=", 3) is evaluated as 5 < 3 and returns false. A null op
         * throws NullPointerException at the first equals.
         */
        private static boolean compare(int arg1, String op, int arg2) {
            if (op.equals("=")) {
                return arg1 == arg2;
            }
            if (op.equals(">")) {
                return arg1 > arg2;
            }
            return arg1 < arg2;
        }

        /**
         * Sorts the given list in place and returns the same list. A positive number sorts
         * ascending by that column, and its negative sorts descending. Zero, or any number outside
         * 1 to 9 and -1 to -9, leaves the order unchanged. List.sort is stable, so ties keep their
         * retrieval order.
         */
        private static List<ConsumerInfo> sortConsumerInfo(List<ConsumerInfo> CIL, int sort) {
            if (sort > 0) {
                switch (sort) {
                    case 1 -> CIL.sort(Comparator.comparing(ConsumerInfo::getHost));
                    case 2 -> CIL.sort(Comparator.comparing(ConsumerInfo::getQueueName));
                    case 3 -> CIL.sort(Comparator.comparingLong(ConsumerInfo::getCreationTime));
                    // Uses the same key as the printed last-message column: the later of delivery
                    // and acknowledgement time.
                    case 4 -> CIL.sort(Comparator.comparingLong(ci -> Math.max(ci.getLastDeliveredTime(), ci.getLastAcknowledgedTime())));
                    case 5 -> CIL.sort(Comparator.comparing(ConsumerInfo::getConnectionID, Comparator.nullsFirst(String::compareTo)));
                    case 6 -> CIL.sort(Comparator.comparingInt(ConsumerInfo::getInTransitCount));
                    case 7 -> CIL.sort(Comparator.comparingInt(ConsumerInfo::getAcknowledgedCount));
                    // Consumers without an IP sort first, as in column 5.
                    case 8 -> CIL.sort(Comparator.comparing(ConsumerInfo::getIpAddress, Comparator.nullsFirst(String::compareTo)));
                    case 9 -> CIL.sort(Comparator.comparingInt(ConsumerInfo::getPort));
                }
            } else if (sort < 0) {
                switch (sort) {
                    case -9 -> CIL.sort((o1, o2) -> Integer.compare(o2.getPort(), o1.getPort()));
                    // Reversing a nullsLast comparator also flips where nulls go, so descending by
                    // IP still puts consumers without an IP first, followed by the rest in
                    // descending order; -5 behaves the same for connection ids.
                    case -8 -> CIL.sort((o1, o2) -> Comparator.nullsLast(String::compareTo).reversed().compare(o1.getIpAddress(), o2.getIpAddress()));
                    case -7 -> CIL.sort((o1, o2) -> Integer.compare(o2.getAcknowledgedCount(), o1.getAcknowledgedCount()));
                    case -6 -> CIL.sort((o1, o2) -> Integer.compare(o2.getInTransitCount(), o1.getInTransitCount()));
                    case -5 -> CIL.sort((o1, o2) -> Comparator.nullsLast(String::compareTo).reversed().compare(o1.getConnectionID(), o2.getConnectionID()));
                    // The swapped o2/o1 arguments make this descending on the same max(delivered,
                    // acknowledged) key: times of 1500 and 900 put the 1500 consumer first.
                    case -4 -> CIL.sort((o1, o2) -> Long.compare(Math.max(o2.getLastDeliveredTime(), o2.getLastAcknowledgedTime()), Math.max(o1.getLastDeliveredTime(), o1.getLastAcknowledgedTime())));
                    case -3 -> CIL.sort((o1, o2) -> Long.compare(o2.getCreationTime(), o1.getCreationTime()));
                    case -2 -> CIL.sort((o1, o2) -> o2.getQueueName().compareTo(o1.getQueueName()));
                    case -1 -> CIL.sort((o1, o2) -> o2.getHost().compareTo(o1.getHost()));
                }
            }
            return CIL;
        }

    }

}
