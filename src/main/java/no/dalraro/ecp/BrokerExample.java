package no.dalraro.ecp;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;

public class BrokerExample
{
	public static void main2(String[] args) throws Exception {
		// intercept throws for a queue whose physical name is exactly "myQueue" and returns any
		// other destination unchanged; create and remove do nothing.
		DestinationInterceptor destinationInterceptor = new DestinationInterceptor() {
		    @Override
		    public Destination intercept(Destination destination) {
		        if (destination.getActiveMQDestination() instanceof ActiveMQQueue) {
		            ActiveMQQueue queue = (ActiveMQQueue) destination.getActiveMQDestination();
		            if (queue.getPhysicalName().equals("myQueue")) {
		                throw new RuntimeException("Sending messages to myQueue is not allowed");
		            }
		        }
		        return destination;
		    }

		    @Override
		    public void create(Broker broker, ConnectionContext context, ActiveMQDestination destination) throws Exception {
		    }

		    @Override
		    public void remove(Destination destination) {
		    }
		};
	}

    public static void main( String[] args ) throws Exception
    {
        // Create a ConnectionFactory
        ConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://myBroker2");

        // Create a Connection
        Connection connection = connectionFactory.createConnection();
        // JMS does not deliver messages to consumers until the connection is started.
        connection.start();

        // Create a Session
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        // Create a Queue
        Queue myQueue = session.createQueue("myQueue");

        // Create a MessageProducer from the Session to the Queue
        MessageProducer producer = session.createProducer(myQueue);

        // Create a message
        TextMessage message = session.createTextMessage("Hello, world!");

        // send the message twice
        producer.send(message);
        producer.send(message);


        // create a consumer on the same queue
        MessageConsumer consumer = session.createConsumer(session.createQueue("myQueue"));

        // The first receive blocks with no timeout until a message arrives; later receives wait at
        // most 1000 ms, so the loop ends once the queue stays empty for one second.
        Message receivedMessage = consumer.receive();
        while (receivedMessage != null) {
          // Messages of other types are reported but their content is not read.
          if (receivedMessage instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) receivedMessage;
            System.out.println("Received message: " + textMessage.getText());
          } else {
            System.out.println("Received message of unsupported type");
          }

          receivedMessage = consumer.receive(1000);
        }

        // Clean up
        connection.close();
        session.close();
    }
}
