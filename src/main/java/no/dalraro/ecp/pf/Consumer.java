package no.dalraro.ecp.pf;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import no.dalraro.ecp.utils.Broker;

/**
 * The receiving twin of Producer: its own connection, session and consumer, and a receive loop on
 * its own thread that counts the messages.
 */
public class Consumer implements Runnable {
  private Map<String, String> amqpConfig;
  private String queueName;
  private Connection connection;
  private Session session;
  private MessageConsumer consumer;

  private final AtomicInteger msgConsumedCounter = new AtomicInteger();
  private final AtomicInteger msgConsumedCounterTotal = new AtomicInteger();

  public Consumer(Map<String, String> amqpConfig, String queueName) throws JMSException {
    this.amqpConfig = amqpConfig;
    this.queueName = queueName;

    // Connects in the constructor, so a broker failure surfaces in the caller's thread.
    init(amqpConfig, queueName);
  }

  private void init(Map<String, String> amqpConfig, String queueName) throws JMSException {
    connection = Broker.createAndStartConnection(amqpConfig);
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    consumer = session.createConsumer(session.createQueue(queueName));
  }

  public int getMsgConsumedCounterTotal() {
    return msgConsumedCounterTotal.get();
  }

  /** The count since the last reset, then zero */
  public int resetMsgConsumedCounter() {
    return msgConsumedCounter.getAndSet(0);
  }

  public int resetMsgConsumedCounterTotal() {
    return msgConsumedCounterTotal.getAndSet(0);
  }

  @Override
  public void run() {
    while (true) {
      try {
        if (consumer.receive(100) != null) {
          msgConsumedCounter.incrementAndGet();
          msgConsumedCounterTotal.incrementAndGet();
        }
      } catch (Throwable t) {
        System.out.println("Consumer experienced an error " + t + ", but why quit? The consumer will re-create the connection and try again. But first sleep 30 seconds..");
        try {
          Thread.sleep(30 * 1000);
          if (consumer != null) {
            consumer.close();
          }
          if (session != null) {
            session.close();
          }
          if (connection != null) {
            connection.close();
          }
          init(amqpConfig, queueName);
        } catch (Exception e) {
          // As in Producer: the next pass fails on the closed consumer and the reconnect is tried
          // again after another 30 seconds.
          System.out.println("Consumer could not re-create the connection " + e + ", will try again");
        }
      }
    }
  }
}
