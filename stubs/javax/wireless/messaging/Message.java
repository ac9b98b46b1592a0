/*
 * Stand-in for the WMA (JSR 120) Message interface, which no registry serves. The game only hands
 * messages from newMessage back to send.
 */
package javax.wireless.messaging;

public interface Message {
}
