/*
 * Stand-in for the phone's SMS service. MicroEmulator opens "sms://<number>" through this class.
 * An ordinary message is delivered by printing "SMS to <number>: <text>" on standard output.
 * Premium-rate numbers (starting with 106, the billing service) are refused: billing answers
 * unpaid, always.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        if (connection.number.length() == 0) {
            throw new IOException("no number in " + name);
        }
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (number.startsWith("106")) {
            throw new IOException("billing service refused " + number);
        }
        System.out.println("SMS to " + number + ": " + ((Text)msg).text);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
