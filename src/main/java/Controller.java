import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信发送控制器，MessageCanvas通过它发出短信。
 * state: 0 the message is shown, 1-3 sending, 4 sent, 5 failed.
 */
public class Controller {

    private static int state = 0;

    /**
     * Every screen gets a fresh controller with its state back at 0.
     */
    static Controller open(int screen) {
        state = 0;
        return new Controller();
    }

    static void clear() {
        state = 0;
    }

    static int getState() {
        return state;
    }

    static void executeTask(int newState) {
        state = newState;
    }

    /**
     * Sends text as an SMS to number through WMA. Returns 4 only when the message went out,
     * otherwise 5.
     */
    int sendMessage(String number, String text) {
        MessageConnection connection = null;
        try {
            state = 1;
            connection = (MessageConnection)Connector.open("sms://" + number);
            state = 2;
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            state = 3;
            connection.send(message);
            new Thread(new DeferredStateTask(this)).start();
            return 4;
        } catch (Exception e) {
            e.printStackTrace();
            state = 5;
            return 5;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
