package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message (mode 0). start() sends it on its own thread and drops any error.
 */
public class SmsSender extends Thread {
	private final String number;
	private final String text;

	public SmsSender(byte mode, String number, String text) {
		this.number = number;
		this.text = text;
	}

	/** Returns normally only once the message has been sent. */
	public final void send() throws Exception {
		MessageConnection connection = (MessageConnection) Connector.open("sms://" + this.number);
		try {
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(this.text);
			connection.send(message);
		} finally {
			connection.close();
		}
	}

	public final void run() {
		try {
			send();
		} catch (Exception e) {
		}
	}
}
