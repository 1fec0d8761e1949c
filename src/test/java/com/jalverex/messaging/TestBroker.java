package com.jalverex.messaging;

import static org.junit.jupiter.api.Assertions.fail;

import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.stubs.broker.InProcessBroker;
import com.solacesystems.jcsmp.JCSMPChannelProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * A broker on its own port for each test and the services connected to it: after the test, passed or failed,
 * the services are disconnected (which terminates their publishers and receivers) and the broker is stopped.
 */
public final class TestBroker implements BeforeEachCallback, AfterEachCallback {

	public static final long WAIT = 5000;

	private final int port;
	private final String user;
	private final String password;
	private final List<MessagingService> services = new ArrayList<>();
	private InProcessBroker broker;

	public TestBroker(int port) {
		this(port, "alice", "secret");
	}

	public TestBroker(int port, String user, String password) {
		this.port = port;
		this.user = user;
		this.password = password;
	}

	@Override
	public void beforeEach(ExtensionContext context) {
		broker = InProcessBroker.start(port, user, password);
	}

	@Override
	public void afterEach(ExtensionContext context) {
		try {
			services.stream().filter(MessagingService::isConnected).forEach(MessagingService::disconnect);
		} finally {
			broker.stop();
		}
	}

	/** Stops the broker: its sessions lose their connection. */
	public void stop() {
		broker.stop();
	}

	/** Starts the broker again on its port, with its queues. */
	public void restart() {
		broker.restart();
	}

	/** Properties that reach this broker: host, VPN, user name and password. */
	public Properties properties() {
		return properties("solace.messaging.transport.host", "tcp:localhost:" + port, "solace.messaging.service.vpn-name", "default",
				"solace.messaging.authentication.basic.username", user, "solace.messaging.authentication.basic.password", password);
	}

	/** Keeps the service, so that it is disconnected after the test. */
	public MessagingService track(MessagingService service) {
		services.add(service);
		return service;
	}

	/** A service built from {@link #properties()}, connected. */
	public MessagingService connect() {
		return track(MessagingService.builder(ConfigurationProfile.V1).fromProperties(properties()).build()).connect();
	}

	public static Properties properties(String... keysAndValues) {
		Properties p = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	/**
	 * Once its broker is gone the service retries {@code retries} times, {@code waitMillis} apart, then is down for
	 * good (the profile's 3 retries 3 s apart would make the tests slow). No service property sets this.
	 */
	public static void reconnect(MessagingService service, int retries, int waitMillis) throws Exception {
		((MessagingServiceInternalView) service).getClientSession().setProperty("client_channel",
				new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, retries, waitMillis, 3000));
	}

	/** Polls the condition until it holds; fails after {@link #WAIT} ms. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + WAIT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met within " + WAIT + " ms");
			}
			Thread.sleep(5);
		}
	}
}
