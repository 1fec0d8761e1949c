// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

import com.solacesystems.jcsmp.impl.JCSMPBasicSession;
import com.solacesystems.jcsmp.impl.QueueImpl;
import com.solacesystems.jcsmp.impl.ReplayStartLocationBeginning;
import com.solacesystems.jcsmp.impl.ReplayStartLocationDate;
import com.solacesystems.jcsmp.impl.TopicImpl;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

/** Makes sessions, destinations and replay start locations. */
public final class JCSMPFactory {

	private static final JCSMPFactory INSTANCE = new JCSMPFactory();

	private final Context defaultContext = new Context();

	private JCSMPFactory() {
	}

	public static JCSMPFactory onlyInstance() {
		return INSTANCE;
	}

	public Context getDefaultContext() {
		return defaultContext;
	}

	/** A session, not yet connected; the properties must name a host. */
	public JCSMPSession createSession(JCSMPProperties properties, Context context, SessionEventHandler handler, boolean allowSharedClientId)
			throws InvalidPropertiesException, InstantiationException, IllegalAccessException, ClassNotFoundException,
			InvocationTargetException, NoSuchMethodException {
		if (properties == null) {
			throw new InvalidPropertiesException("Session properties are required");
		}
		String host = properties.getStringProperty(JCSMPProperties.HOST);
		if (host == null || host.isBlank()) {
			throw new InvalidPropertiesException("Property '" + JCSMPProperties.HOST + "' is required");
		}
		// The context argument is not passed on, so the session has no context of its own here,
		// unlike the real library, where a session's I/O and callbacks run on its context's
		// thread.
		return new JCSMPBasicSession(properties, handler);
	}

	public Topic createTopic(String name) {
		return new TopicImpl(requireName(name));
	}

	/** A durable queue by name. */
	public Queue createQueue(String name) {
		return new QueueImpl(requireName(name), true);
	}

	public ReplayStartLocation createReplayStartLocationBeginning() {
		return new ReplayStartLocationBeginning();
	}

	public ReplayStartLocation createReplayStartLocationDate(Date date) {
		if (date == null) {
			throw new IllegalArgumentException("Replay start date is required");
		}
		return new ReplayStartLocationDate(date);
	}

	private static String requireName(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Name is required");
		}
		return name;
	}
}
