/*
 * Starts an in-process broker on port 55555 and connects a messaging service to it with basic
 * credentials. It then builds a queue receiver whose subscription matches both publish topics. A
 * direct publisher and a persistent publisher send to those topics; the persistent one sends once
 * with a receipt context and once waiting for its acknowledgement. The receiver takes three
 * messages and acknowledges each one. The publishers and the receiver are terminated before the
 * metrics are printed, and the finally block stops the broker even if a step throws.
 */
import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.publisher.DirectMessagePublisher;
import com.jalverex.messaging.publisher.PersistentMessagePublisher;
import com.jalverex.messaging.receiver.InboundMessage;
import com.jalverex.messaging.receiver.PersistentMessageReceiver;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.Topic;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.Manageable.ApiMetrics.Metric;
import com.jalverex.stubs.broker.InProcessBroker;

import java.util.Properties;

/**
 * Plays a user of the library against the in-process broker of stubs/: connects, receives from a queue what it
 * publishes directly and persistently, prints the messages, receipts and a few metrics, disconnects.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		InProcessBroker broker = InProcessBroker.start(55555, "admin", "secret");
		try {
			Properties properties = new Properties();
			// The port, username and password must match those passed to the broker's start call.
			properties.setProperty("solace.messaging.transport.host", "tcp:localhost:55555");
			properties.setProperty("solace.messaging.service.vpn-name", "default");
			properties.setProperty("solace.messaging.authentication.basic.username", "admin");
			properties.setProperty("solace.messaging.authentication.basic.password", "secret");
			MessagingService service = MessagingService.builder(ConfigurationProfile.V1).fromProperties(properties).build().connect();
			System.out.println("connected: " + service.isConnected() + ", API " + service.info().getApiVersion()
					+ " by " + service.info().getApiImplementationVendor());

			// The receiver is started before anything is published, so the queue is created and
			// subscribed in time to hold every message. The subscription "example/>" matches both
			// example/direct and example/persistent.
			PersistentMessageReceiver receiver = service.createPersistentMessageReceiverBuilder()
					.withSubscriptions(TopicSubscription.of("example/>"))
					.withMissingResourcesCreationStrategy(MissingResourcesCreationStrategy.CREATE_ON_START)
					.build(Queue.durableExclusiveQueue("example-queue")).start();

			DirectMessagePublisher direct = service.createDirectMessagePublisherBuilder().onBackPressureElastic().build().start();
			direct.publish("direct hello", Topic.of("example/direct"));

			PersistentMessagePublisher persistent = service.createPersistentMessagePublisherBuilder().onBackPressureElastic().build().start();
			persistent.setMessagePublishReceiptListener(receipt -> System.out.println("receipt: persisted="
					+ receipt.isPersisted() + " context=" + receipt.getUserContext()));
			// "ctx-1" is the user context that the receipt listener prints for this message.
			persistent.publish(service.messageBuilder().withProperty("color", "blue").build("persistent hello"),
					Topic.of("example/persistent"), "ctx-1");
			persistent.publishAwaitAcknowledgement(service.messageBuilder().build("awaited hello"), Topic.of("example/persistent"), 5000);

			// Three receives match the three messages published: one direct and two persistent.
			// Each receive waits at most 5000 ms.
			for (int i = 0; i < 3; i++) {
				InboundMessage message = receiver.receiveMessage(5000);
				// Only the first persistent message carries the color property, so only its line
				// shows a color.
				System.out.println("received on " + message.getDestinationName() + ": " + message.getPayloadAsString()
						+ (message.getProperty("color") != null ? " color=" + message.getProperty("color") : ""));
				receiver.ack(message);
			}

			direct.terminate(1000);
			persistent.terminate(1000);
			receiver.terminate(1000);
			for (Metric metric : new Metric[] {Metric.DIRECT_MESSAGES_SENT, Metric.PERSISTENT_MESSAGES_SENT,
					Metric.PUBLISHED_MESSAGES_ACKNOWLEDGED, Metric.PERSISTENT_MESSAGES_RECEIVED, Metric.PERSISTENT_ACKNOWLEDGE_SENT}) {
				System.out.println(metric + " = " + service.metrics().getValue(metric));
			}
			service.disconnect();
			System.out.println("connected: " + service.isConnected());
		} finally {
			broker.stop();
		}
	}
}
