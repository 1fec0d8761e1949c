package com.jalverex.messaging;

import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.CapabilityType;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPSecurityException;
import com.solacesystems.jcsmp.JCSMPTransportException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.security.auth.login.LoginException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This exception is the base exception class/type for all other pub-sub technology specific exceptions that
 * extend from this exception class. Such exceptions can be thrown when attempting to create a messaging service
 * configuration, or any messaging service instance - sender, receiver, consumer, publisher. If an exception occurs that
 * is not covered by a more specific sub-class then the {@link PubSubPlusClientException} is used as wrapper.
 * </p>
 * 
 * <p>
 * The original exception is added to the exception object for further inspection as the cause.
 * </p>
 */
@ProviderType
public class PubSubPlusClientException extends RuntimeException {

	/**
	 * A fixed UID keeps serialized instances readable across builds. Change it only when the
	 * serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 2923685095404694389L;

	/**
	 * These fragments are compared against broker and transport messages by exact equals or
	 * contains, case included. Changing their text silently sends errors to the generic wrapper.
	 */
	private static final String NOT_BYTES_TO_READ_MAPPING = "Unable to read enough bytes from stream!";
	private static final String NO_VALID_SMF_HEADER_MAPPING = "Could not read valid SMF Header from network";
	private static final String CERTIFICATE_ERROR_MAPPING = "Certificate Error";
	private static final String CERTIFICATE_EXPIRED_MAPPING = "Certificate Expired";
	private static final String UNAUTHORIZED_MAPPING = "Unauthorized";
	private static final String ACCESS_DENIED = "Access denied";
	/**
	 * From here on, the texts are outgoing messages. They are used as defaults when the broker
	 * supplies no phrase or when a fixed wording is chosen.
	 */
	private static final String BAD_CREDENTIALS = "The user name or password is incorrect";
	private static final String BAD_HOST_OR_PORT = "Service can't be reached using provided host and port";
	private static final String BAD_CERTIFICATE = "Certificate error";
	private static final String BAD_LOGIN_CONFIGURATION = "Jaas login configuration error";
	private static final String GENERIC_CERTIFICATE_ERROR = "Certificate error, client could not login to message broker";
	private static final String CERTIFICATE_EXPIRED = "Certificate error, Certificate Expired";
	private static final String ACCESS_TYPE_MISMATCH = "Access Type mismatch.";
	private static final String ROUTER_NOT_REACHABLE = "Error communicating with the router.";
	private static final String AUTHENTICATION_TYPE_NOT_AVAILABLE = "Authentication type not available or disabled";
	private static final String GOT_DECODER_EXCEPTION = "got netty DecoderException";

	/**
	 * Default constructor.
	 */
	public PubSubPlusClientException() {
		// Message and cause both stay null.
		super();
	}

	/**
	 * Constructor that accepts a message.
	 * 
	 * @param message The error text message.
	 */
	public PubSubPlusClientException(String message) {
		super(message);
	}

	/**
	 * Constructor that accepts a message and an existing throwable to be used as
	 * cause.
	 * 
	 * @param message The error text message.
	 * @param cause   The exception that caused this exception.
	 */
	public PubSubPlusClientException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor that accepts only a throwable to be used as cause.
	 * 
	 * @param cause The exception that caused this exception.
	 */
	public PubSubPlusClientException(Throwable cause) {
		// With a non-null cause, the message becomes the cause's toString. A null cause leaves the
		// message null.
		super(cause);
	}

	/**
	 * Thrown various when configuration parameters or specified configuration item
	 * values are invalid and cause the configuration to be unable to initialize.
	 * 
	 */
	@ProviderType
	public static class InvalidConfigurationException extends PubSubPlusClientException {

		private static final long serialVersionUID = -3818022594027542040L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public InvalidConfigurationException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts only a throwable to be used as cause.
		 * 
		 * @param t The exception that caused this exception.
		 */
		public InvalidConfigurationException(Throwable t) {
			super(t);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public InvalidConfigurationException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown when a blocking operation is interrupted either explicitly or
	 * implicitly. For example, a user may explicitly attempt to interrupt a
	 * "start()" operation or the action may be caused implicitly through a request
	 * to gracefully shutdown the messaging service while an attempt to receive
	 * messages is active.
	 */
	@ProviderType
	public static class RequestInterruptedException extends PubSubPlusClientException {

		private static final long serialVersionUID = -3525620750226544247L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public RequestInterruptedException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public RequestInterruptedException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown when an operation times out while waiting for a reply. For example,
	 * message receive timeout, connection attempts timeout (if applicable). API
	 * timeout exception does not represent a specific exception from the perspective
	 * of the underlying implementation. Simply, it represents a specific case of a
	 * class of failures such as the ones mentioned.
	 */
	@ProviderType
	public static class TimeoutException extends PubSubPlusClientException {

		private static final long serialVersionUID = 9192386053540587968L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public TimeoutException(String message) {
			super(message);
		}

	}

	/**
	 * Thrown when attempting to complete a bulk transmission method and an error
	 * occurs before any messages are delivered to the specified destination.
	 */
	@ProviderType
	public static class IncompleteMessageDeliveryException extends PubSubPlusClientException {

		/**
		 * Set only in the constructors and never changed afterwards.
		 */
		private final int messageCount;

		/**
		 * The serial version UID
		 */
		private static final long serialVersionUID = 8626803921334845411L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message       The error text message.
		 * @param messageCount the number of messages that have been sent
		 */
		public IncompleteMessageDeliveryException(String message, int messageCount) {
			super(message);
			// The count is stored as given. No range check is made, so zero or negative values
			// pass through.
			this.messageCount = messageCount;
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 * @param messageCount the number of messages that have been sent
		 */
		public IncompleteMessageDeliveryException(String message, Throwable t, int messageCount) {
			super(message, t);
			this.messageCount = messageCount;
		}

		/**
		 * Returns the number of messages that have been sent.
		 * 
		 * @return The number of messages that have been sent.
		 */
		public int getMessageCount() {
			return messageCount;
		}
	}

	/**
	 * Thrown when a message that is being transmitted by the user violates
	 * configuration detected during the message creation process. A message may be
	 * tagged for processing by a specific messaging service channel and the
	 * attempted destination may not be the expected one from the message
	 * identification tag. Or more simply, the specified message had incompatible
	 * options specified.
	 * 
	 */
	@ProviderType
	public static class IncompatibleMessageException extends PubSubPlusClientException {

		private static final long serialVersionUID = 532977146516993030L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public IncompatibleMessageException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public IncompatibleMessageException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown when a message attempt destination that can be verified to not exist.
	 * For instance, in a VPN that does not permit the automatic creation of the
	 * attempted message destination that is not provisioned. An attempt is made to
	 * verify the existence of the message destination before the actual send
	 * attempt and an exception is thrown.
	 * 
	 */
	@ProviderType
	public static class MessageDestinationDoesNotExistException extends PubSubPlusClientException {

		/**
		 * Only the implicit no-argument constructor exists, so instances of this type carry no
		 * message and no cause.
		 */
		private static final long serialVersionUID = 7488829915435261234L;

	}

	/**
	 * Thrown to indicate that an attempt to connect to the specified host resulted
	 * in an error that indicates that the host was not reachable. For example,
	 * incorrect IP address or host or port.
	 * 
	 */
	@ProviderType
	public static class ServiceUnreachableException extends PubSubPlusClientException {

		private static final long serialVersionUID = 6202204690166744493L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public ServiceUnreachableException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public ServiceUnreachableException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown to indicate that an attempt to connect to the specified host resulted
	 * in an error or timeout that caused the service to be marked as temporarily
	 * unavailable. This can be inspected in order to permit client code to attempt
	 * a reconnect with the intent of reconnecting or failing over to a backup host,
	 * if one is available. Connectivity failures can occur due to various reasons
	 * ranging from specifying an incorrect host IP address, network layer errors
	 * etc.
	 */
	@ProviderType
	public static class ServiceDownException extends PubSubPlusClientException {

		private static final long serialVersionUID = 8761735679894818229L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public ServiceDownException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public ServiceDownException(String message, Throwable t) {
			super(message, t);
		}

		/**
		 * Constructor that accepts only a throwable to be used as cause.
		 * 
		 * @param t The exception that caused this exception.
		 */
		public ServiceDownException(Throwable t) {
			super(t);
		}

	}

	/**
	 * Thrown to indicate the authentication information provided is either not
	 * accepted by the service or revoked/expired.
	 * 
	 */
	@ProviderType
	public static class AuthenticationException extends PubSubPlusClientException {

		private static final long serialVersionUID = -4840876322728337412L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public AuthenticationException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public AuthenticationException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown to indicate that an attempt is made to switch the client to a service
	 * request or notification for which the client does not have proper
	 * authorization level or other supplied capabilities do not match the
	 * requirements.
	 * 
	 */
	@ProviderType
	public static class AuthorizationException extends PubSubPlusClientException {

		private static final long serialVersionUID = -2315053666285971354L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public AuthorizationException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public AuthorizationException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown to indicate an operation not supported by client was requested. For
	 * example, proprietary authorization mechanism has been specified by user.
	 */
	@ProviderType
	public static class UnsupportedAuthorizationException extends AuthorizationException {

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public UnsupportedAuthorizationException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public UnsupportedAuthorizationException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown whenever interaction with an external resource has failed.
	 */
	@ProviderType
	public static class PubSubPlusClientIOException extends PubSubPlusClientException {

		/**
		 * Like the destination case, this type can only be built without a message or cause.
		 */
		private static final long serialVersionUID = -1636930406878422760L;

	}

	/**
	 * Thrown when a published message is rejected by the broker and not placed on
	 * the specified destination.
	 * 
	 */
	@ProviderType
	public static class MessageRejectedByBrokerException extends PubSubPlusClientException {

		/**
		 * Only the implicit no-argument constructor exists, so no broker detail can be attached.
		 */
		private static final long serialVersionUID = -2961451021244629807L;

	}

	/**
	 * Thrown when an operation requiring a broker capability is invoked when the
	 * broker does not support the corresponding capability.
	 */
	@ProviderType
	public static class ServiceCapabilityException extends PubSubPlusClientException {

		private static final long serialVersionUID = 9169533180273256615L;

		/**
		 * Package-visible and final. It is assigned once in the constructor and may hold null if
		 * null was passed.
		 */
		final CapabilityType capabilityType;

		/**
		 * Constructor that accepts a message and the capability that failed.
		 * 
		 * @param message        The error text message.
		 * @param capabilityType The capability that failed.
		 * 
		 */
		public ServiceCapabilityException(String message, CapabilityType capabilityType) {
			super(message);
			// Stored as given. Callers read it back through getCapabilityType to learn which
			// capability was missing.
			this.capabilityType = capabilityType;
		}

		/**
		 * Returns the capability that failed
		 * 
		 * @return The capability that failed
		 */
		public CapabilityType getCapabilityType() {
			return capabilityType;
		}

	}

	/**
	 * Thrown when waiting for the broker to acknowledge a message times-out without
	 * an explicit rejection by the broker, but a positive acknowledgement by the
	 * broker is also not received.
	 * 
	 */
	@ProviderType
	public static class MessageNotAcknowledgedByBrokerException extends PubSubPlusClientException {

		/**
		 * Only the implicit no-argument constructor exists, so a timeout with no acknowledgement
		 * carries no message or cause.
		 */
		private static final long serialVersionUID = 2390516172203159454L;

	}

	/**
	 * Thrown when an attempt is made to send a persistent message, and the publisher cache on the client is full.
	 */
	@ProviderType
	public static class PublisherOverflowException extends PubSubPlusClientException {


		private static final long serialVersionUID = -6288917660636396539L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public PublisherOverflowException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public PublisherOverflowException(String message, Throwable t) {
			super(message, t);
		}

	}

	/**
	 * Thrown when an attempt is made to send a message whose size exceeds the maximum message size that broker can
	 * support
	 */
	@ProviderType
	public static class MessageTooBigException extends PubSubPlusClientException {

		/**
		 * Only the implicit no-argument constructor exists, so the size limit and the actual size
		 * are not recorded.
		 */
		private static final long serialVersionUID = 6024258436766748917L;
	}

	/**
	 * Thrown when a broker resource does not exists.
	 */
	@ProviderType
	public static class MissingResourceException extends PubSubPlusClientException {

		private static final long serialVersionUID = 3777381415318250678L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public MissingResourceException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public MissingResourceException(String message, Throwable t) {
			super(message, t);
		}
	}

	/**
	 * Thrown when a broker resource cannot be created, either because it already exists but is not compatible with the
	 * expected configuration or it does not exist but cannot be created.
	 */
	@ProviderType
	public static class ResourceProvisioningException extends PubSubPlusClientException {

		private static final long serialVersionUID = 7839312710474925059L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public ResourceProvisioningException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public ResourceProvisioningException(String message, Throwable t) {
			super(message, t);
		}
	}

	/**
	 * Thrown when a replay request cannot be fulfilled due to insufficient storage space at the broker.
	 */
	@ProviderType
	public static class MessageReplayException extends PubSubPlusClientException {

		private static final long serialVersionUID = 6760624644397824212L;

		/**
		 * Constructor that accepts a message.
		 * 
		 * @param message The error text message.
		 */
		public MessageReplayException(String message) {
			super(message);
		}

		/**
		 * Constructor that accepts a message and an existing throwable to be used as
		 * cause.
		 * 
		 * @param message The error text message.
		 * @param t       The exception that caused this exception.
		 */
		public MessageReplayException(String message, Throwable t) {
			super(message, t);
		}
	}

	/**
	 * Generates an appropriately typed exception based on the provided exception. If the exception is not mappable to a
	 * specific sub-type, a generic {@link PubSubPlusClientException} is returned.
	 *
	 * @param t The original (checked or runtime) exception.
	 * @return An appropriate sub-type of {@link PubSubPlusClientException} based on the original exception.
	 */
	public static PubSubPlusClientException of(Throwable t) {

		// A null argument is handed to the null check first, so none of the type tests below ever
		// sees null.
		Validation.nullIllegal(t, "Exception can't be null");
		// Already one of ours, including any subclass: return the same instance so repeated
		// mapping never nests wrappers or loses the specific subtype.
		if (t instanceof PubSubPlusClientException) {
			return (PubSubPlusClientException) t;
		}
		// do we have a JCSMP instance exception?
        if (t instanceof JCSMPErrorResponseException) {
			JCSMPErrorResponseException e = (JCSMPErrorResponseException) t;
            int errorSubCode = e.getSubcodeEx();
			// The response phrase may be null. Every later use either tests it or falls back to a
			// fixed message through Objects.toString.
			String errorMsg = e.getResponsePhrase();
            // Only 401 and 403 are mapped here. Any other response code falls through to the
            // generic wrapper at the end.
            if (401 == e.getResponseCode()) {
                // Both certificate tests need subcode 1 and a case-sensitive substring match. A
                // phrase containing both fragments takes this first branch and gets the generic
                // certificate message, not the expired one.
                if (errorSubCode == 1 && errorMsg != null && errorMsg.contains(CERTIFICATE_ERROR_MAPPING)) {
                    return new AuthenticationException(GENERIC_CERTIFICATE_ERROR, t);
                } else if(errorSubCode == 1 && errorMsg != null && errorMsg.contains(CERTIFICATE_EXPIRED_MAPPING)) {
                    return new AuthenticationException(CERTIFICATE_EXPIRED, t);
                }
                // Any other 401 keeps the broker's phrase. The fixed "Unauthorized" text is used
                // only when the phrase is null.
                return new AuthenticationException(Objects.toString(errorMsg, UNAUTHORIZED_MAPPING), t);
			} else if (403 == e.getResponseCode()) {
                // insufficient privilege
				if (1 == errorSubCode) {
                    // A 403 with subcode 1 is reported as an authentication failure, not an
                    // authorization failure. The credentials message is used only when the phrase
                    // is null.
                    return new AuthenticationException(Objects.toString(errorMsg, BAD_CREDENTIALS), t);
                }
				// authentication type not available or disabled
				if (58 == errorSubCode || 59 == errorSubCode || 60 == errorSubCode) {
                    // Subcodes 58, 59 and 60 always get the fixed message, and the broker phrase
                    // is dropped. The cause is e, which is the same object as t.
                    return new AuthenticationException(AUTHENTICATION_TYPE_NOT_AVAILABLE, e);
                }
                // Every other 403 subcode becomes an AuthorizationException, so callers can tell a
                // permission refusal from a login refusal.
                return new AuthorizationException(Objects.toString(errorMsg, ACCESS_DENIED), e);
                }
        } else if (t instanceof JCSMPTransportException) {
			// The transport cause may be null. Then only the message test on t itself can match,
			// because a null cause is never a CertificateException.
			Throwable th = t.getCause();
			// This first test matches a non-null cause in two cases. The first is an IOException
			// whose message is null or exactly the short-read text, or whose outer exception t
			// carries the decoder text. The second is any cause whose message contains the SMF
			// header text. For example, new IOException("Unable to read enough bytes from stream!")
			// maps to unreachable.
			if (th != null && (th instanceof IOException
					&& (NOT_BYTES_TO_READ_MAPPING.equals(th.getMessage())
							|| GOT_DECODER_EXCEPTION.equals(t.getMessage())
							|| th.getMessage() == null)
					|| (th.getMessage() != null && th.getMessage().contains(NO_VALID_SMF_HEADER_MAPPING)))) {
                return new ServiceUnreachableException(BAD_HOST_OR_PORT, t);
            } else if (t.getMessage() != null && t.getMessage().contains(ROUTER_NOT_REACHABLE)) {
                // could not connect to the router at the specified IP
                return new ServiceUnreachableException(BAD_HOST_OR_PORT, t);
            } else if (th instanceof CertificateException) {
                // A transport exception that matches none of these tests drops out of the chain
                // and is wrapped generically.
                return new AuthenticationException(BAD_CERTIFICATE, t);
			}
        } else if (t instanceof JCSMPSecurityException) {
            // Every security exception becomes an AuthenticationException. Only the source of its
            // message differs.
            final Throwable se = t.getCause();
			if (se instanceof LoginException) {
                // For a JAAS LoginException the cause's own message is used, and the configuration
                // text only when that message is null.
                return new AuthenticationException(Objects.toString(se.getMessage(), BAD_LOGIN_CONFIGURATION), t);
            } else {
                // Otherwise the outer exception's message is used, with the same fallback. The
                // full exception is still kept as the cause.
                return new AuthenticationException(Objects.toString(t.getMessage(), BAD_LOGIN_CONFIGURATION), t);
            }
        }
		// Fallback for anything unmapped. With only a cause given, the message becomes the cause's
		// toString, so the original class name stays visible.
		return new PubSubPlusClientException(t);
	}

}
