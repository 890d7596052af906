/*
 * Runs a throughput test against an Artemis broker: command-line options fill public static
 * fields, consumer threads drain the test queue, producer threads then send fixed-size byte
 * messages, and the main thread loops forever reporting rates. Queue depth comes from the console
 * over HTTP through ListQueues, while sending and receiving go over AMQP. Every 50 ms the main
 * loop gives producers the polled queue size and the produced-minus-consumed count, which they use
 * to throttle themselves; Producer also reads maxQueueSizeB and bufferLimitB directly from here.
 * parseOptions must run before any thread starts, and draining must finish before producers begin
 * so statistics start from zero.
 */
package no.dalraro.ecp.pf;

import jakarta.jms.JMSException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import no.dalraro.ecp.brs.actions.ListQueues;
import no.dalraro.ecp.brs.state.QueueInfo;
import no.dalraro.ecp.Utils;
import no.dalraro.ecp.utils.Options;
import no.dalraro.ecp.utils.URLParser;

public class Performance {

  public static final String VERSION = "v1.0.5";

  public static final DateTimeFormatter HHMMSS = DateTimeFormatter.ofPattern("HH:mm:ss");
  public static final int DEFAULT_MAX_QUEUE_SIZE_MB = 2048;
  public static final int DEFAULT_MAX_NOT_CONSUMED_SIZE_MB = 512;
  /**
   * Loop periods in milliseconds: the regulation poll, the status print, and the drain poll used
   * before producers start.
   */
  public static int REGULATE_LOOP_MS = 50;
  public static int PRINT_LOOP_MS = 5000;
  public static int INITIAL_CONSUME_LOOP_MS = 1000;

  // Options
  public static String queueName;
  /**
   * Byte limit that producers check through ProduceCounter.aboveLimit; it stays 0 only until
   * parseOptions stores the -b value converted from MB.
   */
  public static long bufferLimitB = 0;
  public static int noOfConsumers = 1;
  /**
   * Producers stop sending while queue size times message length reaches this value; with 2048 MB
   * and 1 MB messages that is 2048 queued messages.
   */
  public static long maxQueueSizeB = DEFAULT_MAX_QUEUE_SIZE_MB * 1024L * 1024L;
  public static String options = null;
  public static int noOfProducers = 1;
  public static int sizeB = 1024;
  public static int ttl = 60;
  public static int maxMBNotConsumed = DEFAULT_MAX_NOT_CONSUMED_SIZE_MB;
  public static boolean persistence = false;
  public static boolean regulateProduceRate = false;

  /**
   * Filled in cleanQueueBeforeStart and main before the reporting loop starts, then only read from
   * the main thread.
   */
  private static final List<Consumer> consumerGroup = new ArrayList<>();
  private static final List<Producer> producerGroup = new ArrayList<>();

  /**
   * Returns the argument list after the option lookups, and main treats it as the positional
   * QUEUE, AMQP-URL and HTTP-URL arguments.
   */
  private static List<String> parseOptions(String[] initialArgs) {
    List<String> initArgsList = new ArrayList<>(Arrays.asList(initialArgs));

    // The -b ceiling is half the JVM heap: a 4096 MB heap gives a ceiling of 2048 and keeps the
    // default at 512 MB, while a 600 MB heap makes both the ceiling and the default 300 MB.
    long maxHeapMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
    int maxBufferSizeMB = ((int) maxHeapMB) / 2;
    int defaultBufferSizeMB = Math.min(DEFAULT_MAX_NOT_CONSUMED_SIZE_MB, maxBufferSizeMB);

    // Each lookup takes flag, minimum, maximum and default; -a allows 0 to 20480 and stays in MB
    // because Producer does the byte conversion.
    maxMBNotConsumed = Options.parseInt(initArgsList, "-a", 0, 20 * 1024, DEFAULT_MAX_NOT_CONSUMED_SIZE_MB);
    bufferLimitB = 1024 * 1024L * Options.parseInt(initArgsList, "-b", 1, maxBufferSizeMB, defaultBufferSizeMB);
    noOfConsumers = Options.parseInt(initArgsList, "-c", 0, 64, 1);
    maxQueueSizeB = 1024 * 1024L * Options.parseInt(initArgsList, "-m", 1, 20 * 1024, DEFAULT_MAX_QUEUE_SIZE_MB);
    options = Options.parseString(initArgsList, "-o");
    noOfProducers = Options.parseInt(initArgsList, "-p", 0, 64, 1);
    // Message size is given in KB and stored in bytes, so the default 1 becomes 1024; -t is stored
    // in milliseconds, so the default 60 s becomes 60000, which Producer passes to send as
    // time-to-live.
    sizeB = 1024 * Options.parseInt(initArgsList, "-s", 1, 1024 * 1024, 1);
    ttl = 1000 * Options.parseInt(initArgsList, "-t", 1, 60 * 60, 60);
    persistence = Options.parseBoolean(initArgsList, "-x");

    return initArgsList;
  }

  private static void usage() {
    System.out.println("Performance (PF) v1.0.5 is a tool for testing the performance of an Artemis-server. The goal");
    System.out.println("is to find the limits of the Artemis-broker and to see how it must be tuned and how latency affects");
    System.out.println("the throughput. The tool offers a number of options to vary the load/run");
    System.out.println();
    System.out.println("Usage  : java -jar ekit.jar PF [OPTIONS] QUEUE AMQP-URL HTTP-URL\n");
    System.out.println("\n\nThe options and arguments:");
    System.out.println(" OPTIONS   : ");
    System.out.println("             -a<size>   : size of max non-consumed messages (in MB). Default 512MB");
    System.out.println("             -b<size>   : size of the produce-buffer (in MB). Default 512MB");
    System.out.println("             -c<number> : number of consumers. Default 1");
    System.out.println("             -m<size>   : maximum size of queue (in MB). Default 2GB. Tries to prevent a run-away test");
    System.out.println("             -o<string> : options to be passed to the connection.");
    System.out.println("             -p<number> : number of producers. Default 1");
    System.out.println("             -s<size>   : size of the message (in KB). Default 1024KB");
    System.out.println("             -t<sec>    : time-to-live (in seconds). Default 60s");
    System.out.println("             -x         : enable persistence. Default false");
    System.out.println(" QUEUE     : The name of the queue to be used for this run");
    System.out.println(" AMQP-URL  : The URL used to transmit messages (Artemis-broker):    amqp[s]://user:pass@host:port");
    System.out.println(" HTTP-URL  : The URL used to retrieve queue-info (Artemis-console): http[s]://user:pass@host:port");
    System.out.println();
    System.out.println("\nExample 1:  Run PF with all default options set, queue name is 'PFQ'");
    System.out.println("\tjava -jar ekit.jar PF PFQ amqp://admin:pw@localhost:5672 http://admin:pw@localhost:8161");
    System.out.println("\nExample 2:  Run PF with other options");
    System.out.println("\tjava -jar ekit.jar PF -c4 -p2 -o \"jms.prefetchPolicy.all=10\" -s1024 -x -z amqp://admin:pw@localhost:5672 http://admin:pw@localhost:8161");
  }

  public static void main(String[] args) throws JMSException, IOException, NoSuchAlgorithmException,
      KeyManagementException, InterruptedException {
    List<String> mandatoryArgs = parseOptions(args);
    // Fewer than three remaining arguments ends with exit code 1, and the full help appears only
    // when no arguments were given at all.
    if (mandatoryArgs.size() < 3) {
      if (args.length == 0) {
        usage();
      } else {
        System.out.println(Utils.e() + " Missing mandatory arguments: QUEUE, AMQP-URL and/or HTTP-URL");
      }
      System.exit(1);
    }

    queueName = mandatoryArgs.get(0);
    Map<String, String> amqpConfig = URLParser.parse(mandatoryArgs.get(1), true);
    // The raw -o string, possibly null, travels inside the AMQP config map to the connection
    // setup.
    amqpConfig.put("options", options);
    Map<String, String> httpConfig = URLParser.parse(mandatoryArgs.get(2), false);

    long maxHeapMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
    long maxBufferMB = bufferLimitB / (1024 * 1024);
    long maxQueueSizeMB = maxQueueSizeB / (1024 * 1024);
    System.out.println("Performance v1.0.5 starts. The configuration is listed below.\n");
    System.out.println("============================================================================================================================================================");
    System.out.println("Limits         : max-heap: " + maxHeapMB + " MB, max-not-consumed-limit (-a): " + maxMBNotConsumed + "MB, produce-buffer (-b): " + maxBufferMB + " MB");
    // Passwords are masked; only host, port and user are echoed.
    System.out.println("Artemis-broker : host:" + amqpConfig.get("host") + ", amqpPort: " + amqpConfig.get("port") + ", user/pw: " + amqpConfig.get("user") + "/" + "****");
    System.out.println("Artemis-console: host:" + httpConfig.get("host") + ", amqpPort: " + httpConfig.get("port") + ", user/pw: " + httpConfig.get("user") + "/" + "****");
    System.out.println("AMQP-config    : options (-o): " + (options == null ? "NONE" : options));
    System.out.println("Queue          : name: " + queueName + ", maxSizeAllowed (-m): " + maxQueueSizeMB + "MB");
    System.out.println("Message        : msgSize (-s): " + (sizeB / 1024) + "KB, time-to-live (-t): " + (ttl / 1000) + "s, persistence (-x): " + persistence);
    System.out.println("Load           : #producers (-p): " + noOfProducers + ", #consumers (-c): " + noOfConsumers);
    System.out.println("============================================================================================================================================================");
    // Consumers start and empty the queue here, before any producer exists, so the measured counts
    // cover only this run's messages.
    cleanQueueBeforeStart(amqpConfig, httpConfig);

    long startTms = System.currentTimeMillis();
    long printTms = startTms;
    // One counter is shared by all producers; each producer also passes it to send as the
    // completion listener of its asynchronous sends.
    ProduceCounter produceCounter = new ProduceCounter(sizeB);

    for (int i = 0; i < noOfProducers; i++) {
      // Start producers
      Producer producer = new Producer(amqpConfig, queueName, sizeB, ttl, persistence,
          produceCounter, maxMBNotConsumed);
      Thread massProduceThread = new Thread(producer, "MP-" + i);
      massProduceThread.start();
      producerGroup.add(producer);
    }

    // The loop never exits; the process runs until killed, and an exception from the HTTP poll
    // ends main.
    while (true) {
      Thread.sleep(REGULATE_LOOP_MS);

      // Find out if producers should throttle:
      int consumeMsgCounterTotal = consumerGroup.stream().mapToInt(Consumer::getMsgConsumedCounterTotal).sum();
      int producedMsgCounterTotal = produceCounter.getMsgProducedCounterTotal();
      // One HTTP request to the console per 50 ms pass.
      int queueSize = queueSize(httpConfig, queueName);

      producerGroup.stream().forEach(mc -> mc.setRegulationInfo(queueSize, producedMsgCounterTotal - consumeMsgCounterTotal));

      // Check if time for printing
      long sinceLastPrintMs = System.currentTimeMillis() - printTms;
      // Both divisors are above 5000 ms here, so the divisions below cannot be by zero.
      if (sinceLastPrintMs > PRINT_LOOP_MS) {
        long totalMs = System.currentTimeMillis() - startTms;
        // The reset returns the count since the previous print, which gives the "now" rate; the
        // total read at the top of this pass gives the run-wide rate.
        int producedMsgCounter = produceCounter.resetMsgProducedCounter();

        // Bytes per millisecond approximates KB per second: 5000 messages of 1024 bytes over 5000
        // ms prints 1024. The long cast keeps count times size from overflowing int, for example
        // with 5000 messages of 1 MB.
        long throughputProducedNow = ((long)producedMsgCounter * sizeB) / sinceLastPrintMs;
        long throughputProducedTotal = ((long)producedMsgCounterTotal * sizeB) / totalMs;
        int skip = produceCounter.resetSkip();
        String prodStr = String.format("Production: [Skip: %6d ms, Count: %7d, Throughput KB/s (now/total): %7d/%7d]",
            skip, producedMsgCounter, throughputProducedNow, throughputProducedTotal);

        // Resetting each consumer's counter returns what it received since the last print, and the
        // sum is this period's consumption.
        int consumeMessageCount = consumerGroup.stream().mapToInt(Consumer::resetMsgConsumedCounter).sum();
        long throughputConsumeNow = ((long)consumeMessageCount * sizeB) / sinceLastPrintMs;
        long throughputConsumeTotal = ((long)consumeMsgCounterTotal * sizeB) / totalMs;

        String consStr = String.format("Consumption: [Count: %7d, Throughput KB/s (now/total): %7d/%7d]",
            consumeMessageCount, throughputConsumeNow, throughputConsumeTotal);

        System.out.println(HHMMSS.format(Instant.now().atZone(ZoneId.systemDefault())) + "   Size: " +
            String.format("%6d", queueSize) + "      " +
            prodStr + "       " + consStr);
        // The timestamp is taken after printing, so the next period is measured from here.
        printTms = System.currentTimeMillis();
      }
    }
  }

  /**
   * With zero consumers nothing drains, so the queue is not checked. Otherwise the console is
   * polled every second until the size reaches zero, printing the starting size once and a dot for
   * each further poll.
   */
  private static void cleanQueueBeforeStart(Map<String, String> amqpConfig, Map<String, String> httpConfig) throws
      JMSException, InterruptedException, NoSuchAlgorithmException, IOException, KeyManagementException {
    // Start consumer and clean queue
    for (int i = 0; i < noOfConsumers; i++) {
      Consumer consumer = new Consumer(amqpConfig, queueName);
      Thread massConsumerThread = new Thread(consumer, "MC-" + i);
      massConsumerThread.start();
      consumerGroup.add(consumer);
    }
    if (noOfConsumers > 0) {
      boolean first = true;
      long initialSize;
      do {
        // Sleeping before the first poll gives new consumers time to connect and begin receiving.
        Thread.sleep(INITIAL_CONSUME_LOOP_MS);
        initialSize = queueSize(httpConfig, queueName);
        if (initialSize > 0) {
          if (first) {
            first = false;
            System.out.print("Emptying queue before start, we have " + initialSize + " messages");
          } else {
            System.out.print(".");
          }
        }
      } while (initialSize > 0);
      // first is still true when the queue was already empty, so nothing was printed and no OK is
      // needed.
      if (!first) {
        System.out.println("OK");
      }
    }

    // The consumers counted the drained messages. Clearing both counters keeps them out of the
    // totals, which would otherwise exceed the produced count and make the diff given to producers
    // negative.
    consumerGroup.stream().forEach(mc -> {
      mc.resetMsgConsumedCounter();
      mc.resetMsgConsumedCounterTotal();
    });
  }

  /**
   * Lists every queue known to the console and returns the size of the one whose name matches
   * exactly.
   */
  private static int queueSize(Map<String, String> httpConfig, String queueName) throws
      NoSuchAlgorithmException, IOException, KeyManagementException {
    String protocol = httpConfig.get("protocol");
    String host = httpConfig.get("host");
    String port = httpConfig.get("port");
    String user = httpConfig.get("user");
    String pw = httpConfig.get("password");

    List<QueueInfo> qiList = ListQueues.Retrieve.retrieve(protocol, host, port, user, pw);
    // If no queue has this name, Optional.get throws NoSuchElementException, which ends main or
    // the drain loop.
    return qiList.stream().filter(qi -> qi.getQueueName().equals(queueName)).findFirst().get().getSize();
  }

}
