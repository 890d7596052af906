package no.dalraro.ecp.pf;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.security.SecureRandom;
import java.util.Map;

import no.dalraro.ecp.utils.Broker;

/**
 * Each instance owns its own connection, session and producer, and runs a send loop on its own
 * thread.
 */
public class Producer implements Runnable {
  private final SecureRandom rnd = new SecureRandom();

  private Map<String, String> amqpConfig;
  private String queueName;
  private Connection connection;
  private Session session;
  private MessageProducer producer;

  private byte[] randomData;
  /**
   * -1 means no regulation info has arrived yet. The send loop skips until the first update.
   */
  // Set from the main thread by setRegulationInfo and read by the send loop on its own thread.
  private volatile int queueSize = -1;
  private volatile int maxDiff = 0;
  private int ttl;
  private int msgSizeB;
  private int maxMBNotConsumed;
  private boolean persistence;

  private ProduceCounter produceCounter;

  public Producer(Map<String, String> amqpConfig, String queueName, int msgSizeB, int ttl, boolean persistence,
                  ProduceCounter produceCounter, int maxMBNotConsumed) throws JMSException {
    this.amqpConfig = amqpConfig;
    this.queueName = queueName;

    // Connects in the constructor, so a broker failure surfaces in the caller's thread.
    init(amqpConfig, queueName);

    this.ttl = ttl;
    this.maxMBNotConsumed = maxMBNotConsumed;
    this.persistence = persistence;
    this.msgSizeB = msgSizeB;
    randomData = new byte[msgSizeB];
    rnd.nextBytes(randomData);
    this.produceCounter = produceCounter;
  }

  private void init(Map<String, String> amqpConfig, String queueName) throws JMSException {
    connection = Broker.createAndStartConnection(amqpConfig);
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    producer = session.createProducer(session.createQueue(queueName));
  }

  public void setRegulationInfo(int queueSize, int diff) {
    // The throttle uses whichever is larger: the broker's queue count or the in-flight count.
    this.maxDiff = Math.max(queueSize, diff);
    this.queueSize = queueSize;
  }

  public void setMsgSizeKB(int msgSizeB) {
    randomData = new byte[msgSizeB];
    SecureRandom rnd = new SecureRandom();
    rnd.nextBytes(randomData);
  }

  @Override
  public void run() {
    int messageCount = 0;
    while (true) {
      try {
        // For example, 500 messages * 1024 B = 512000 B, compared against 512 * 1048576 for -a512.
        long byteNotConsumed = maxDiff * (long) randomData.length;
        boolean initialization = queueSize < 0;
        boolean queueFull = queueSize * (long) randomData.length >= Performance.maxQueueSizeB;
        boolean bufferAboveLimit = produceCounter.aboveLimit(Performance.bufferLimitB);
        // Each skip sleeps 1 ms and is counted, so the printed skip is roughly the total
        // milliseconds spent throttled across all producers.
        if (queueSize >= 10000 || maxDiff >= 10000 || byteNotConsumed >= maxMBNotConsumed * 1024L * 1024L || initialization || queueFull || bufferAboveLimit) {
          // Avoid flooding in case of initializing, slow consumers or if, because of a large buffer, we need to avoid many messages in memory
          Thread.sleep(1);
          produceCounter.increaseSkip();
          continue;
        }
        messageCount = produce(messageCount);
      } catch (Throwable t) {
        System.out.println("Producer experienced an error " + t + ", but why quit? The producer will re-create the connection and try again. But first sleep 30 seconds..");
        try {
          Thread.sleep(30*1000);
          if (producer != null) {
            producer.close();
          }
          if (session != null) {
            session.close();
          }
          if (connection != null) {
            connection.close();
          }
          init(amqpConfig, queueName);
        } catch (Exception e) {
          // The broker is still unreachable: the next pass fails on the closed producer and
          // comes back here, so the reconnect is tried again after another 30 seconds.
          System.out.println("Producer could not re-create the connection " + e + ", will try again");
        }
      }
    }
  }

  private int produce(int messageCount) throws JMSException {
    BytesMessage message = session.createBytesMessage();
    // Four random bytes are changed per message, so consecutive payloads differ without
    // regenerating the whole buffer.
    for (int i = 0; i < 4; i++) {
      int index = rnd.nextInt(randomData.length);
      randomData[index] = (byte) rnd.nextInt(256);
    }
    message.writeBytes(randomData);
    // This is an asynchronous send whose completion is reported to the shared ProduceCounter. The
    // TTL is in milliseconds.
    producer.send(message, persistence ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, ttl, produceCounter);
    messageCount++;
    // The send is counted as soon as send returns, before its completion callback.
    produceCounter.messageSent();
    return messageCount;
  }

}
