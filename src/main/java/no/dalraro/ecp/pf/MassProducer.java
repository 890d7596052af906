/*
 * Sends one fixed random payload to a queue at a pace set by feedback. setQueueSize keeps the last
 * 50 queue depths and classifies the trend as a Change. run turns that Change into a send delay
 * clamped to 0–100 ms and stops sending while the queue or the completion buffer is over its
 * limit. It records elapsed time, sends and delay in the counter. Sends are asynchronous and
 * completions go to the ProduceCounter.
 */
package no.dalraro.ecp.pf;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.dalraro.ecp.utils.Broker;

public class MassProducer implements ArtemisClient {
	private final MessageProducer producer;

	private final Session session;
	private byte[] randomData;
	/**
	 * Stays negative until the first setQueueSize call, and run sends nothing before then.
	 */
	private int queueSize = -1;
	private List<Integer> queueSizes = new ArrayList<Integer>();
	private Change change;
	private int ttl;
	private boolean persistence;
	private Counter counter = new Counter("Prod");
	private ProduceCounter completion;
	private long sleep = 50;

	private boolean regulate = true;

	public MassProducer(final Map<String, String> amqpConfig, final String queueName, int msgSizeB, int ttl,
			boolean persistence, ProduceCounter completion, boolean regulate) throws JMSException {
		final Connection connection = Broker.createAndStartConnection(amqpConfig);
		try {
			this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			this.producer = session.createProducer(session.createQueue(queueName));
		} catch (JMSException e) {
			// Not handed to anyone yet, so the connection is closed here.
			connection.close();
			throw e;
		}
		this.ttl = ttl;
		this.persistence = persistence;
		randomData = new byte[msgSizeB];
		new SecureRandom().nextBytes(randomData);
		this.completion = completion;
		this.regulate = regulate;
		if (!regulate) {
			sleep = 0;
		}
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
		queueSizes.add(queueSize);
		if (queueSizes.size() > 50) {
			queueSizes.remove(0);
		}
		// Estimated bytes in the queue, computed as a long so that depth times payload size cannot
		// overflow an int.
		long queueSizeB = (long) queueSize * randomData.length;
		int firstQueueSize = queueSizes.get(0);
		int prevQueueSize = firstQueueSize;
		if (queueSizes.size() > 2) {
			prevQueueSize = queueSizes.get(queueSizes.size() - 2);
		}
		int queueChangeLong = queueSize - firstQueueSize;
		// Long-window change as a percent of the current depth: oldest 200 and now 300 give
		// 100*100/300 = 33. An empty queue that has shrunk counts as -100.
		int queueChangeLongRate = queueSize > 0 ? queueChangeLong * 100 / queueSize
				: queueChangeLong < 0 ? -100 : 0;
		int queueChangePrev = prevQueueSize - queueSize;
		// Positive when the queue shrank since the previous sample, as a percent of that sample.
		// Any growth maps to -100, so growth passes the "< 20" tests below.
		int queueChangePrevRate = queueChangePrev > 0 ? queueChangePrev * 100 / prevQueueSize
				: queueChangePrev < 0 ? -100 : 0;
		// Integer division also gives 0 for small moves, such as 1000 to 1005, which therefore
		// count as FLAT.
		if (queueChangeLongRate == 0) {
			if (firstQueueSize == 0) {
				this.change = Change.ZERO;
			} else {
				this.change = Change.FLAT;
			}
		} else if (queueChangeLongRate < 0) {
			// When shrinking, more than a quarter of the byte limit gives DOWN_BUT_HIGH, more than
			// a twelfth gives DOWN_BUT_MEDIUM, and anything less gives DOWN.
			if (queueSizeB * 4 > Performance.maxQueueSizeB) {
				this.change = Change.DOWN_BUT_HIGH;
			} else if (queueSizeB * 12 > Performance.maxQueueSizeB) {
				this.change = Change.DOWN_BUT_MEDIUM;
			} else {
				this.change = Change.DOWN;
			}
		} else {
			if (queueChangeLongRate >= 50 && queueSizeB * 10 >= Performance.maxQueueSizeB) {
				// The depth is positive here, so a rate of 100 needs an oldest sample of zero or
				// less, as in 0 to 500.
				if (queueChangeLongRate >= 100 && queueSizeB * 5 >= Performance.maxQueueSizeB) {
					this.change = Change.UP_FAST;
				} else if (queueChangePrevRate < 20) {
					this.change = Change.UP_MEDIUM;
				} else {
					this.change = Change.UP_FAST;
				}
			} else {
				if (queueChangePrevRate < 20) {
					this.change = Change.UP;
				} else {
					this.change = Change.UP_MEDIUM;
				}
			}
		}
	}

	/**
	 * Replaces the payload with msgSizeB random bytes, which also rescales the byte estimates used
	 * in setQueueSize and run.
	 */
	public void setMsgSizeKB(int msgSizeB) {
		randomData = new byte[msgSizeB];
		new SecureRandom().nextBytes(randomData);
	}

	public Counter getCounter() {
		return counter;
	}

	public long getSleep() {
		return sleep;
	}

	@Override
	public void run() {
		long cycleStartTms = 0;
		int messageCount = 0;
		while (true) {
			try {
				long cycleTime = System.currentTimeMillis() - cycleStartTms;

				boolean initialization = queueSize < 0;
				boolean queueFull = ((long) queueSize * randomData.length) >= Performance.maxQueueSizeB;
				boolean bufferAboveLimit = completion.aboveLimit(Performance.bufferLimitB);

				// Regulation runs on each cycle longer than 100 ms, and on every pass while
				// sending is blocked.
				if (cycleTime > 100 || initialization || queueFull || bufferAboveLimit) {
					if (regulate) {

						// DOWN_BUT_MEDIUM and FLAT leave the delay unchanged.
						if (this.change == Change.ZERO) {
							sleep -= 25;
						} else if (this.change == Change.DOWN) {
							sleep -= 5;
						} else if (this.change == Change.DOWN_BUT_HIGH) {
							sleep += 1;
						} else if (this.change == Change.UP_FAST) {
							sleep += 75;
						} else if (this.change == Change.UP_MEDIUM) {
							sleep += 50;
						} else if (this.change == Change.UP) {
							sleep += 20;
						}
						if (sleep > 100) {
							sleep = 100;
						} else if (sleep < 0) {
							sleep = 0;
						}

						if (cycleTime > 100) {
							cycleStartTms = System.currentTimeMillis();
							// The sleep figure recorded is the current delay, not the total time
							// slept.
							counter.increase(cycleTime, messageCount, sleep);
							messageCount = 0;
						}
						if (sleep > 0) {
							Thread.sleep(sleep);
						}
					} else {
						if (cycleTime > 100) {
							cycleStartTms = System.currentTimeMillis();
							counter.increase(cycleTime, messageCount, 0);
							messageCount = 0;
						}
					}
				}
				// Once the delay is pinned at 100 ms, sending stops until a Change lowers it.
				if (sleep < 100 && !initialization && !queueFull && !bufferAboveLimit) {
					messageCount = produce(messageCount);
				}
			} catch (Throwable t) {
				// Any error, including a failed send, causes a 30-second wait and then a retry; an
				// interrupt during that wait ends the thread.
				System.out.println("Producer experienced an error " + t
						+ ", but why quit? The producer will try again. But first sleep 30 seconds, to give the system the time to recover");
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private int produce(int messageCount) throws JMSException {
		BytesMessage message = session.createBytesMessage();
		message.writeBytes(randomData);
		// The ProduceCounter receives the JMS completion callback; ttl is the message lifetime in
		// ms, and in JMS 0 means no expiry.
		producer.send(message, (persistence ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT),
				Message.DEFAULT_PRIORITY, ttl, completion);
		messageCount++;
		// Counted as sent once handed to the producer, which can be before its completion is
		// reported.
		completion.messageSent();
		return messageCount;
	}

}
