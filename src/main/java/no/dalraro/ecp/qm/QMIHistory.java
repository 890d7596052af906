package no.dalraro.ecp.qm;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * The QMIs of one queue over the last minutes (at most MAX_MINUTES_IN_QMI_HISTORY), oldest first,
 * and the queue's state from the last check. Only queues with messages are tracked.
 */
public class QMIHistory {
	private final String queueName;
	private final boolean delayed;
	private final List<QMI> qmiList = new ArrayList<>();
	private boolean ok = true;
	private boolean stop = false;
	private boolean slow = false;

	public QMIHistory(String queueName, boolean delayed) {
		this.queueName = queueName;
		this.delayed = delayed;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public void setSlow(boolean slow) {
		this.slow = slow;
	}

	/** A dequeue count lower than an earlier one means the broker's counters restarted: the history restarts */
	public void removeWithHigherDequeueCount(QMI qmiNow) {
		qmiList.removeIf(qmi -> qmi.getDequeueCount() > qmiNow.getDequeueCount());
	}

	/** QMI timestamps are local times taken as UTC, so the limit is converted the same way */
	public void removeOlderThan(LocalDateTime ldt) {
		long limit = ldt.toInstant(ZoneOffset.UTC).toEpochMilli();
		qmiList.removeIf(qmi -> qmi.getTimestamp() < limit);
	}

	public void addQMI(QMI qmi) {
		qmiList.add(qmi);
	}

	/** The position of the newest QMI taken at least minutes before the newest one, or -1 when the history is shorter */
	private int periodStart(long minutes) {
		if (qmiList.isEmpty()) {
			return -1;
		}
		long limit = qmiList.get(qmiList.size() - 1).getTimestamp() - minutes * 60 * 1000;
		int start = -1;
		for (int i = 0; i < qmiList.size() && qmiList.get(i).getTimestamp() <= limit; i++) {
			start = i;
		}
		return start;
	}

	/** Not dequeued for the period: the dequeue count is the same as at its start */
	public boolean hasStopped(long minutes) {
		int start = periodStart(minutes);
		return start > -1 && qmiList.get(start).getDequeueCount() == qmiList.get(qmiList.size() - 1).getDequeueCount();
	}

	/** The size has not decreased from one QMI to the next within the period */
	public boolean isSlow(long minutes) {
		int start = periodStart(minutes);
		if (start < 0) {
			return false;
		}
		for (int i = start + 1; i < qmiList.size(); i++) {
			if (qmiList.get(i).getSize() < qmiList.get(i - 1).getSize()) {
				return false;
			}
		}
		return true;
	}

	/** The queue and its QMIs, newest first, each with its age in minutes */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format(" %-50s", queueName + (delayed ? " (delayed)" : "")));
		long newest = qmiList.isEmpty() ? 0 : qmiList.get(qmiList.size() - 1).getTimestamp();
		for (int i = qmiList.size() - 1; i >= 0; i--) {
			sb.append(qmiList.get(i).toString((int) ((newest - qmiList.get(i).getTimestamp()) / 60000)));
		}
		return sb.toString();
	}
}
