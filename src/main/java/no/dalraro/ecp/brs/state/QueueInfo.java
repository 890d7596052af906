/*
 * Carries one queue's row as a mutable bean: each value starts as null or 0 until its setter is
 * called, and toString joins the values into one comma-separated line.
 */
package no.dalraro.ecp.brs.state;

/**
 * One queue as the broker's console lists it.
 */
public class QueueInfo {
  private String host;
  private String trimmedHost;
  private String queueName;
  private int size;
  private int consumers;
  private int enqueueCount;
  private int dequeueCount;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getTrimmedHost() {
    return trimmedHost;
  }

  public void setTrimmedHost(String trimmedHost) {
    this.trimmedHost = trimmedHost;
  }

  public String getQueueName() {
    return queueName;
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public int getConsumers() {
    return consumers;
  }

  public void setConsumers(int consumers) {
    this.consumers = consumers;
  }

  public int getEnqueueCount() {
    return enqueueCount;
  }

  public void setEnqueueCount(int enqueueCount) {
    this.enqueueCount = enqueueCount;
  }

  public int getDequeueCount() {
    return dequeueCount;
  }

  public void setDequeueCount(int dequeueCount) {
    this.dequeueCount = dequeueCount;
  }

  /** The text that the search filter of ListQueues matches */
  @Override
  public String toString() {
    // Uses trimmedHost rather than host, so the search never sees the host field itself; string
    // concatenation turns a null trimmedHost or queueName into the text null.
    return "host=" + trimmedHost + ", queue=" + queueName + ", size=" + size + ", consumers=" + consumers + ", enqueue=" + enqueueCount
        + ", dequeue=" + dequeueCount;
  }
}
