package com.jalverex.messaging.publisher;

import com.jalverex.messaging.Message;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This entity describes a message to be sent by different types of publishers.<br>
 * Default properties can be set within {@link OutboundMessage} to overwrite its defaults, like
 * {@link OutboundMessage#setExpiration(long)} and so on. Use {@link OutboundMessageBuilder} for this.
 * <p>
 * For more information about message design and its properties, refer to Publishing And Subscribing Chapter.
 *
 * @see Message
 * @see OutboundMessageBuilder
 * @see OutboundMessageBuilder#deepCopy(OutboundMessage)
 */
@ProviderType
public interface OutboundMessage extends Message {

}
