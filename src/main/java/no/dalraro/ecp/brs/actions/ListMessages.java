/*
 * Collects messages from a set of broker queues through the Artemis console API, turns each JSON
 * message into a MessageInfo, then sorts and trims the combined list. Retrieve.retrieveAndFilter
 * looks up each host's URL-encoded broker name once, lists every queue with the filter's string
 * and merges the parsed results before sorting by the filter's sort code and cutting to its limit.
 * Print.printMI takes such a list and writes it as a numbered table whose column widths fit the
 * widest value, so its header numbers 1 to 9 match the sort codes.
 */
package no.dalraro.ecp.brs.actions;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dalraro.ecp.brs.Config;
import no.dalraro.ecp.brs.Div;
import no.dalraro.ecp.brs.state.MessageFilter;
import no.dalraro.ecp.brs.state.MessageInfo;
import no.dalraro.ecp.brs.state.QueueInfo;
import no.dalraro.ecp.utils.ArtemisConsoleAPI;
import no.dalraro.ecp.utils.Const;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListMessages {
  public static class Print {
    /**
     * Prints nothing unless echo is true; with an empty list the table is just the header, the
     * timestamp and the divider line.
     */
    public static void printMI(List<MessageInfo> messages, boolean echo) {
      int i = 1;
      if (echo) {
        String hostHd = "Host (1)";
        String queueHd = "Queue (2)";
        String ageHd = "Age(m) (3)";
        String receiverHd = "Receiver (4)";
        String senderHd = "Sender (5)";
        String senderAppHd = "SenderApp (6)";
        String msgTypeHd = "MessageType (7)";
        String baMsgIdHd = "BaMessageID (8)";
        String intTypeHd = "InternalType (9)";

        // Each width is the longest value in that column or the header, whichever is longer, so
        // with no messages every column takes its header's width.
        int hostWidth = Math.max(messages.stream().mapToInt(m -> m.getHost().length()).max().orElse(0), hostHd.length());
        int queueWidth = Math.max(messages.stream().mapToInt(m -> m.getQueueName().length()).max().orElse(0), queueHd.length());
        int ageWidth = Math.max(messages.stream().mapToInt(m -> ("" + m.getAge()).length()).max().orElse(0), ageHd.length());
        // Concatenating with "" turns a null field into "null", which is 4 characters, matching
        // what String.format prints for it below.
        int receiverWidth = Math.max(messages.stream().mapToInt(m -> ("" + m.getReceiverCode()).length()).max().orElse(0), receiverHd.length());
        int senderWidth = Math.max(messages.stream().mapToInt(m -> ("" + m.getSenderCode()).length()).max().orElse(0), senderHd.length());
        int senderAppWidth = Math.max(messages.stream().mapToInt(m -> ("" + m.getSenderApp()).length()).max().orElse(0), senderAppHd.length());
        int msgTypeWidth = Math.max(messages.stream().mapToInt(m -> ("" + m.getMessageType()).length()).max().orElse(0), msgTypeHd.length());
        int baMsgIdWidth = Math.max(messages.stream().mapToInt(m -> ("" + m.getBaMessageID()).length()).max().orElse(0), baMsgIdHd.length());
        int intTypeWidth = Math.max(messages.stream().mapToInt(m -> ("" + m.getInternalType()).length()).max().orElse(0), intTypeHd.length());

        // The extra 4 is the "#" column and 27 is the nine " | " separators of 3 characters each,
        // so the dashes span the header up to the timestamp.
        int totalWidth = hostWidth + queueWidth + ageWidth + receiverWidth + senderWidth + senderAppWidth + msgTypeWidth + baMsgIdWidth + intTypeWidth + 4 + 27;

        // Age and InternalType headers are right-aligned because their format has no minus flag;
        // the current time is appended after the last column.
        System.out.println(String.format("%-4s | %-" + hostWidth + "s | %-" + queueWidth + "s | %" + ageWidth + "s | %-" + receiverWidth + "s | %-" + senderWidth + "s | %-" + senderAppWidth + "s | %-" + msgTypeWidth + "s | %-" + baMsgIdWidth + "s | %" + intTypeWidth + "s", "#", hostHd, queueHd, ageHd, receiverHd, senderHd, senderAppHd, msgTypeHd, baMsgIdHd, intTypeHd) + " (" + LocalDateTime.now().format(Const.localTmsSec) + ")");
        System.out.println("-".repeat(totalWidth));
        for (MessageInfo mi : messages) {
          // Row numbers start at 1 and follow list order, so they reflect any sorting and limiting
          // done before printing.
          String sb = String.format("%-4d |", i) +
              String.format(" %-" + hostWidth + "s |", mi.getHost()) +
              String.format(" %-" + queueWidth + "s |", mi.getQueueName()) +
              String.format(" %" + ageWidth + "s |", mi.getAge()) +
              String.format(" %-" + receiverWidth + "s |", mi.getReceiverCode()) +
              String.format(" %-" + senderWidth + "s |", mi.getSenderCode()) +
              String.format(" %-" + senderAppWidth + "s |", mi.getSenderApp()) +
              String.format(" %-" + msgTypeWidth + "s |", mi.getMessageType()) +
              String.format(" %-" + baMsgIdWidth + "s |", mi.getBaMessageID()) +
              String.format(" %-" + intTypeWidth + "s", mi.getInternalType());
          System.out.println(sb);
          i++;
        }
      }
    }
  }

  public static class Retrieve {
    /**
     * Each queue is handled on its own: a non-200 reply or an exception is printed and that queue
     * adds no messages, while the others still count.
     */
    public static List<MessageInfo> retrieveAndFilter(List<QueueInfo> qiList, Config config, MessageFilter messageFilter) {
      List<MessageInfo> MIList = new ArrayList<>();

      // Caches the encoded broker name per host so that several queues on one host cost only one
      // name lookup.
      Map<String, String> broker2Encoded = new HashMap<>();
      for (QueueInfo qi : qiList) {
        try {
          // A host whose lookup threw is not cached, so its next queue tries the lookup again.
          if (null == broker2Encoded.get(qi.getHost())) {
            String brokerNameEncoded = ArtemisConsoleAPI.retrieveBrokerNameURLEncoded(Div.prot(config, qi), qi.getHost(), config.get("port"), Div.user(config, qi), Div.pass(config, qi));
            broker2Encoded.put(qi.getHost(), brokerNameEncoded);
          }
          ArtemisConsoleAPI.ACAPIResult result = ArtemisConsoleAPI.listMessages(Div.prot(config, qi), qi.getHost(), config.get("port"), broker2Encoded.get(qi.getHost()), Div.user(config, qi), Div.pass(config, qi), qi.getQueueName(), messageFilter.getFilterStr());
          if (result.getStatus().equals("200")) {
            MIList.addAll(parseMessages(qi, result.getJsonObject().getJSONArray("value")));
          } else {
            System.out.println("Failed to run listMessages-API for queue: " + qi.getQueueName() + " on host: " + qi.getHost() + " - " + result.getRawResponse());
          }
        } catch (Exception e) {
          System.out.println("Error occurred: During listMessages-API for queue: " + qi.getQueueName() + " on host " + qi.getHost() + ": " + e + " " + e.getMessage());
        }
      }

      List<MessageInfo> sorted = sortMessageInfo(MIList, messageFilter.getMsrt().number());
      // A limit above zero keeps the first messages after sorting; for example a limit of 5 with 3
      // messages keeps all 3 via min(5, 3). The result is a subList view backed by the sorted
      // list.
      List<MessageInfo> limitedMIList = messageFilter.getMlim().number().intValue() > 0 ? sorted.subList(0, Math.min(messageFilter.getMlim().number().intValue(), sorted.size())) : sorted;
      return limitedMIList;
    }

    /**
     * Parses each element of the reply's "value" array, keeping the array's order.
     */
    private static List<MessageInfo> parseMessages(QueueInfo qi, JSONArray jsonArray) {
      List<MessageInfo> mInfoList = new ArrayList<>();
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        MessageInfo mInfo = parseJsonObjectIntoMessageInfo(qi, jsonObject);
        mInfoList.add(mInfo);
      }
      return mInfoList;
    }

    /**
     * Each key holds an array of messages; all of them go into one flat list in the order the keys
     * are iterated.
     */
    private static List<MessageInfo> parseDeliveringMessages(QueueInfo qi, JSONObject valueObject) {
      List<MessageInfo> mInfoList = new ArrayList<>();
      // Iterate through the keys of the deliveringMessages object
      Iterator<String> keys = valueObject.keys();

      while (keys.hasNext()) {
        String consumerKey = keys.next();
        JSONArray messages = valueObject.getJSONArray(consumerKey);
        // Iterate through the messages in the list
        for (int i = 0; i < messages.length(); i++) {
          JSONObject jsonObject = messages.getJSONObject(i);
          MessageInfo mInfo = parseJsonObjectIntoMessageInfo(qi, jsonObject);
          mInfoList.add(mInfo);
        }
      }
      return mInfoList;
    }

    private static MessageInfo parseJsonObjectIntoMessageInfo(QueueInfo qi, JSONObject jsonObject) {
      MessageInfo mInfo = new MessageInfo();
      // The display host is the trimmed form, while retrieveAndFilter caches broker names by the
      // untrimmed host.
      mInfo.setHost(qi.getTrimmedHost());
      mInfo.setQueueName(qi.getQueueName());
      // Keys are tried in order; the null key is skipped by getStringFromJson, so only
      // "baMessageID" counts here.
      mInfo.setBaMessageID(getStringFromJson(jsonObject, "baMessageID",null));
      // "generated" wins over "timestamp"; with neither, generated is left as MessageInfo sets it.
      if (jsonObject.has("generated")) {
        mInfo.setGenerated(jsonObject.getLong("generated"));
      } else if (jsonObject.has("timestamp")) {
        mInfo.setGenerated(jsonObject.getLong("timestamp"));
      }
      // Each field takes the first of its keys with a non-empty value, such as "internalType"
      // before "EDX_MESSAGE_KIND", and stays null if none matches.
      mInfo.setInternalType(getStringFromJson(jsonObject, "internalType", "EDX_MESSAGE_KIND"));
      mInfo.setMessageType(getStringFromJson(jsonObject, "messageType", "businessType"));
      mInfo.setReceiverCode(getStringFromJson(jsonObject, "receiverCode", "EDX_RECEIVER"));
      // Without a receiver code, fall back to the service name
      if (mInfo.getReceiverCode() == null && jsonObject.has("service")) {
        if (!jsonObject.getString("service").isEmpty()) {
          // For example a service of "abc" gives the receiver code "THIS@SERVICE-abc"; an empty
          // service leaves the code null.
          mInfo.setReceiverCode("THIS@SERVICE-" + jsonObject.getString("service"));
        }
      }
      // Sender code takes three keys, checked in the order given.
      mInfo.setSenderCode(getStringFromJson(jsonObject, "senderCode", "sender", "EDX_SENDER"));
      mInfo.setSenderApp(getStringFromJson(jsonObject, "senderApplication", "EDX_SENDER_BA"));
      if (jsonObject.has("messageID")) {
        mInfo.setMessageID(jsonObject.getLong("messageID"));
      }
      return mInfo;
    }

    /**
     * Returns the value of the first key that is non-null, present and not an empty string, or
     * null when no key qualifies or none is given.
     */
    public static String getStringFromJson(JSONObject jsonObject, String... keys) {
      for (String key : keys) {
        if (key != null && jsonObject.has(key) && !jsonObject.getString(key).isEmpty()) {
          return jsonObject.getString(key);
        }
      }
      return null;
    }

    /**
     * Sorts the given list in place and returns that same list. Codes 1..9 sort by the matching
     * column ascending and -1..-9 sort descending; a message without a value in a text column
     * sorts as the lowest. Zero or any other code keeps the order in which the messages were
     * retrieved.
     */
    private static List<MessageInfo> sortMessageInfo(List<MessageInfo> MIL, int sort) {
      if (sort > 0) {
        switch (sort) {
          case 1:
            // Host and queue name have no nulls-first handling, unlike the text columns from case
            // 4 on.
            MIL.sort(Comparator.comparing(MessageInfo::getHost));
            break;
          case 2:
            MIL.sort(Comparator.comparing(MessageInfo::getQueueName));
            break;
          case 3:
            MIL.sort(Comparator.comparingInt(MessageInfo::getAge));
            break;
          case 4:
            MIL.sort(Comparator.comparing(MessageInfo::getReceiverCode, Comparator.nullsFirst(String::compareTo)));
            break;
          case 5:
            MIL.sort(Comparator.comparing(MessageInfo::getSenderCode, Comparator.nullsFirst(String::compareTo)));
            break;
          case 6:
            MIL.sort(Comparator.comparing(MessageInfo::getSenderApp, Comparator.nullsFirst(String::compareTo)));
            break;
          case 7:
            MIL.sort(Comparator.comparing(MessageInfo::getMessageType, Comparator.nullsFirst(String::compareTo)));
            break;
          case 8:
            MIL.sort(Comparator.comparing(MessageInfo::getBaMessageID, Comparator.nullsFirst(String::compareTo)));
            break;
          case 9:
            MIL.sort(Comparator.comparing(MessageInfo::getInternalType, Comparator.nullsFirst(String::compareTo)));
            break;
        }
      } else if (sort < 0) {
        switch (sort) {
          case -9:
            // Swapping o1 and o2 reverses the order, and nullsFirst then puts messages without a
            // value last in the descending list.
            MIL.sort((o1, o2) -> Comparator.nullsFirst(String::compareTo).compare(o2.getInternalType(), o1.getInternalType()));
            break;
          case -8:
            MIL.sort((o1, o2) -> Comparator.nullsFirst(String::compareTo).compare(o2.getBaMessageID(), o1.getBaMessageID()));
            break;
          case -7:
            MIL.sort((o1, o2) -> Comparator.nullsFirst(String::compareTo).compare(o2.getMessageType(), o1.getMessageType()));
            break;
          case -6:
            MIL.sort((o1, o2) -> Comparator.nullsFirst(String::compareTo).compare(o2.getSenderApp(), o1.getSenderApp()));
            break;
          case -5:
            MIL.sort((o1, o2) -> Comparator.nullsFirst(String::compareTo).compare(o2.getSenderCode(), o1.getSenderCode()));
            break;
          case -4:
            MIL.sort((o1, o2) -> Comparator.nullsFirst(String::compareTo).compare(o2.getReceiverCode(), o1.getReceiverCode()));
            break;
          case -3:
            // Descending age puts the oldest messages first.
            MIL.sort((o1, o2) -> Integer.compare(o2.getAge(), o1.getAge()));
            break;
          case -2:
            MIL.sort((o1, o2) -> o2.getQueueName().compareTo(o1.getQueueName()));
            break;
          case -1:
            MIL.sort((o1, o2) -> o2.getHost().compareTo(o1.getHost()));
            break;
        }
      }
      return MIL;
    }


  }
}
