// Stand-in for the unavailable session layer: holds only what the library calls.
package com.solacesystems.jcsmp;

/** Named in the session's signatures only. */
public interface DurableTopicEndpoint extends TopicEndpoint {
}
