/*
 * Accumulates elapsed time, pause time and message counts from client threads in atomic fields,
 * plus a summed message rate. Clients call increase with raw figures, reset hands those figures
 * out as a copy and zeroes them, and add folds such a copy into a group total and derives its
 * rate.
 */
package no.dalraro.ecp.pf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Counter {
	private String type;
	private AtomicLong totalMs = new AtomicLong(0);
	private AtomicLong sleepMs = new AtomicLong(0);
	private AtomicInteger messageCount = new AtomicInteger(0);
	private double throughputMsgPrSec = 0;
	private List<String> debugInfo = new ArrayList<String>();

	public Counter(String type) {
		this.type = type;
	}

	public Counter(String type, long totalMs, int messageCount, long sleepMs) {
		this.type = type;
		this.totalMs = new AtomicLong(totalMs);
		this.messageCount = new AtomicInteger(messageCount);
		this.sleepMs = new AtomicLong(sleepMs);
	}

	/**
	 * The rate is worked out for each added counter: 500 messages over 2000 ms give 250 msg/s, and
	 * zero elapsed time gives 0 rather than dividing by zero. The total rate is the sum of these
	 * rates, not one recomputed from the summed totals.
	 */
	public double add(Counter counter) {
		long totalMsP = counter.getTotalMs();
		long sleepMsP = counter.sleepMs.get();
		int messageCountP = counter.getMessageCount();
		this.totalMs.addAndGet(totalMsP);
		this.sleepMs.addAndGet(sleepMsP);
		this.messageCount.addAndGet(messageCountP);
		double throughput = totalMsP == 0 ? 0 : messageCountP / (totalMsP / 1000.0);
		throughputMsgPrSec += throughput;

		return throughput;

	}

	public void addDebugInfo(String s) {
		this.debugInfo.add(s);
	}

	public List<String> getDebugInfo() {
		return debugInfo;
	}

	public int getMessageCount() {
		return messageCount.get();
	}

	public long getTotalMs() {
		return totalMs.get();
	}

	public long getSleepMs() {
		return sleepMs.get();
	}

	/**
	 * Each field is added atomically but separately, with no lock held across all three.
	 */
	public void increase(long totalMs, int messageCount, long sleepMs) {
		this.totalMs.addAndGet(totalMs);
		this.messageCount.addAndGet(messageCount);
		this.sleepMs.addAndGet(sleepMs);

	}

	/**
	 * Truncates rate times size; for example, 250 msg/s with 4 KB messages gives 1000.
	 */
	public int getThroughputKBS(int messageSizeKB) {
		return (int) (throughputMsgPrSec * messageSizeKB);
	}

	/**
	 * Returns a snapshot of the totals and zeroes them, each in one atomic step, so an increase
	 * made meanwhile lands either in the copy or in the new period. The copy carries neither rate
	 * nor debug info.
	 */
	public Counter reset() {
		Counter copy = new Counter(this.type, this.totalMs.getAndSet(0), this.messageCount.getAndSet(0), this.sleepMs.getAndSet(0));
		return copy;
	}
}
