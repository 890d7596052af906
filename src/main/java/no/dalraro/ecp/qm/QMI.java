/*
 * Mutable per-queue snapshot whose name and timestamp are fixed at construction, while size,
 * dequeue count, consumer count and the delayed-monitoring flag are filled in later through
 * setters.
 */
package no.dalraro.ecp.qm;

public class QMI {
	private String queueName;
	private int size;
	private int dequeueCount;
	private long timestamp;
	private int consumerCount;
	private boolean delayedMonitoring;

	public QMI(String queueName, long timestamp) {
		this.queueName=queueName;
		this.timestamp=timestamp;
	}

	public String getQueueName() {
		return queueName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getDequeueCount() {
		return dequeueCount;
	}

	public void setDequeueCount(int dequeueCount) {
		this.dequeueCount = dequeueCount;
	}

	public int getConsumerCount() {
		return consumerCount;
	}

	public void setConsumerCount(int consumerCount) {
		this.consumerCount = consumerCount;
	}

	public boolean isDelayedMonitoring() {
		return delayedMonitoring;
	}

	public void setDelayedMonitoring(boolean delayedMonitoring) {
		this.delayedMonitoring = delayedMonitoring;
	}

	/**
	 * Widths are minimums only: i=5, dequeueCount=120, size=3, consumerCount=1 gives "[ 5m    120,
	 * 3,1]", and wider values simply widen their field.
	 */
	public String toString(int i) {
		return "[" + String.format("%2sm %6s,%2s,%1s",i,dequeueCount,size,consumerCount) + "]";
	}
}
