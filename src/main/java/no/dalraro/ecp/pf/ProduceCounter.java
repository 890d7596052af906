package no.dalraro.ecp.pf;

import jakarta.jms.CompletionListener;
import jakarta.jms.Message;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts what all producers send. As their completion listener it also knows the bytes sent but
 * not yet completed by the broker.
 */
public class ProduceCounter implements CompletionListener {
  private final int sizeB;
  private final AtomicInteger msgProducedCounter = new AtomicInteger();
  private final AtomicInteger msgProducedCounterTotal = new AtomicInteger();
  private final AtomicInteger skip = new AtomicInteger();
  private final AtomicLong notCompletedB = new AtomicLong();

  public ProduceCounter(int sizeB) {
    this.sizeB = sizeB;
  }

  public void messageSent() {
    msgProducedCounter.incrementAndGet();
    msgProducedCounterTotal.incrementAndGet();
    notCompletedB.addAndGet(sizeB);
  }

  @Override
  public void onCompletion(Message message) {
    notCompletedB.addAndGet(-sizeB);
  }

  @Override
  public void onException(Message message, Exception exception) {
    notCompletedB.addAndGet(-sizeB);
    System.out.println("Send failed: " + exception);
  }

  /** The bytes sent but not yet completed are above the limit */
  public boolean aboveLimit(long limitB) {
    return notCompletedB.get() > limitB;
  }

  public void increaseSkip() {
    skip.incrementAndGet();
  }

  /** The skips since the last reset, then zero */
  public int resetSkip() {
    return skip.getAndSet(0);
  }

  public int getMsgProducedCounterTotal() {
    return msgProducedCounterTotal.get();
  }

  /** The count since the last reset, then zero */
  public int resetMsgProducedCounter() {
    return msgProducedCounter.getAndSet(0);
  }
}
