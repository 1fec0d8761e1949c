// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.ReplicationGroupMessageId;

import java.util.regex.Pattern;

/** A message id made of the broker's spool sequence number; its text form is "rmid1:" and 16 hex digits. */
public class ReplicationGroupMessageIdImpl implements ReplicationGroupMessageId {

	private static final long serialVersionUID = 1L;
	private static final String PREFIX = "rmid1:";
	private static final Pattern FORM = Pattern.compile(Pattern.quote(PREFIX) + "[0-9a-fA-F]{16}");

	private final long sequence;

	public ReplicationGroupMessageIdImpl(long sequence) {
		this.sequence = sequence;
	}

	/** Parses the text form; IllegalArgumentException when the text has another form. */
	public static ReplicationGroupMessageId createReplicationGroupMessageId(String id) {
		if (id == null || !FORM.matcher(id).matches()) {
			throw new IllegalArgumentException("Not a replication group message id: " + id);
		}
		return new ReplicationGroupMessageIdImpl(Long.parseUnsignedLong(id.substring(PREFIX.length()), 16));
	}

	public long getSequence() {
		return sequence;
	}

	@Override
	public String toString() {
		return PREFIX + String.format("%016x", sequence);
	}
}
