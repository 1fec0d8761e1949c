// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One thread that runs a consumer's work in order, outside every lock of the broker: messages only while
 * started, events always (before waiting messages).
 */
final class Dispatcher {

	private static final Log logger = LogFactory.getLog(Dispatcher.class);

	private final Deque<Runnable> messages = new ArrayDeque<>();
	private final Deque<Runnable> events = new ArrayDeque<>();
	private boolean started;
	private boolean closed;

	Dispatcher(String name) {
		Thread thread = new Thread(this::run, name);
		thread.setDaemon(true);
		thread.start();
	}

	synchronized void message(Runnable task) {
		messages.add(task);
		notifyAll();
	}

	synchronized void event(Runnable task) {
		events.add(task);
		notifyAll();
	}

	synchronized void setStarted(boolean started) {
		this.started = started;
		notifyAll();
	}

	/** Ends the thread once the events already given have run; waiting messages are dropped. */
	synchronized void close() {
		closed = true;
		messages.clear();
		notifyAll();
	}

	private void run() {
		while (true) {
			Runnable task;
			synchronized (this) {
				while (events.isEmpty() && (closed || !started || messages.isEmpty())) {
					if (closed) {
						return;
					}
					try {
						wait();
					}
					catch (InterruptedException e) {
						return;
					}
				}
				task = events.isEmpty() ? messages.poll() : events.poll();
			}
			try {
				task.run();
			}
			catch (RuntimeException e) {
				logger.warn("Listener failed", e);
			}
		}
	}
}
