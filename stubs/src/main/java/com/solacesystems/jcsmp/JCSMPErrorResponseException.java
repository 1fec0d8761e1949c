// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** The broker refused a request with a response code, a subcode and a phrase. */
public class JCSMPErrorResponseException extends JCSMPException {

	private final int responseCode;
	private final int subcode;
	private final String responsePhrase;

	public JCSMPErrorResponseException(int responseCode, int subcode, String responsePhrase) {
		super(responseCode + ": " + responsePhrase + " (subcode " + subcode + ")");
		this.responseCode = responseCode;
		this.subcode = subcode;
		this.responsePhrase = responsePhrase;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getSubcodeEx() {
		return subcode;
	}

	public String getResponsePhrase() {
		return responsePhrase;
	}
}
