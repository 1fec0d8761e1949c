// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/**
 * Settings of a guaranteed-delivery producer. The stand-in's producer uses the acknowledgement time and
 * window; it generates no sender ids, timestamps or sequence numbers, so the other settings are accepted
 * and have no effect.
 */
public class ProducerFlowProperties {

	private int pubAckTime = 2000;
	private int windowSize = 255;

	/** How long, in milliseconds, the producer waits for the broker's acknowledgement. */
	public void setPubAckTime(int pubAckTime) {
		this.pubAckTime = pubAckTime;
	}

	public int getPubAckTime() {
		return pubAckTime;
	}

	/** How many messages may be unacknowledged at once. */
	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setGenerateSenderId(boolean generate) {
	}

	public void setGenerateSendTimeStamp(boolean generate) {
	}

	public void setGenerateSequenceNumber(boolean generate) {
	}

	public void setCalculateMessageExpiration(boolean calculate) {
	}

	public void setPubMultiThreaded(boolean multiThreaded) {
	}

	public void setRtrWindowedAck(boolean windowed) {
	}

	public void setAckEventMode(String mode) {
	}
}
