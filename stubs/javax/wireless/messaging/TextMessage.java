/*
 * Stand-in for the WMA (JSR 120) TextMessage interface, with the one member the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
