/*
 * Drains one queue and measures the rate. The constructor opens a started connection, a
 * non-transacted auto-acknowledge session and a consumer, and closes the connection if either of
 * the last two fails. run then receives in a loop, counting messages and flushing the count with
 * its elapsed time into the counter about every 100 ms, until any error closes the connection. The
 * rate and queue-size calls have no effect on it.
 */
package no.dalraro.ecp.pf;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.Map;

import no.dalraro.ecp.utils.Broker;

public class MassConsumer implements ArtemisClient {
	private final Connection connection;
	private final Session session;
	private final MessageConsumer consumer;

	private int msgSizeB;
	private Counter counter = new Counter("Cons");

	public MassConsumer(final Map<String, String> amqpConfig, final String queueName, int msgSizeB)
			throws JMSException {
		this.connection = Broker.createAndStartConnection(amqpConfig);
		try {
			this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			this.consumer = session.createConsumer(session.createQueue(queueName), null);
		} catch (JMSException e) {
			connection.close();
			throw e;
		}
		this.msgSizeB = msgSizeB;
	}

	public void setRate(int rate) {

	}

	public int getRate() {
		return 100;
	}

	public void decreaseRate() {

	}

	public void increaseRate() {

	}

	@Override
	public void setQueueSize(int queueSize) {
	}

	@Override
	public Counter getCounter() {
		return counter;
	}

	@Override
	public void run() {
		try {
			long cycleStartTms = System.currentTimeMillis();
			int messageCount = 0;
			while (true) {
				long cycleTime = System.currentTimeMillis() - cycleStartTms;
				// Flushes only after more than 100 ms; with the 100 ms receive timeout this check
				// still runs on an empty queue, so cycles with zero messages are reported too.
				if (cycleTime > 100) {
					cycleStartTms = System.currentTimeMillis();
					counter.increase(cycleTime, messageCount, 0);
					messageCount = 0;
				}
				// A message of any other type raises ClassCastException, which the catch below
				// handles like any other error.
				BytesMessage message = (BytesMessage) consumer.receive(100);
				if (message != null) {
					messageCount++;
				}
			}

		} catch (Throwable t) {
			// Any error ends the loop and the thread, with no retry, and closes the connection.
			System.out.println("Something happened - killed the mass-consumer: " + t);
			try {
				connection.close();
			} catch (JMSException e) {
				System.out.println("Error occurred while close JMS-connection: " + e);
			}
		}

	}

}
