// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/**
 * Settings of a guaranteed-delivery producer. The stand-in's broker acknowledges each message right after
 * spooling it, so the producer keeps no acknowledgement timer or window, and it generates no sender ids,
 * timestamps or sequence numbers: the settings are accepted and have no effect.
 */
public class ProducerFlowProperties {

	public void setPubAckTime(int pubAckTime) {
	}

	public void setWindowSize(int windowSize) {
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
