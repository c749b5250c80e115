// Stand-in for the phone's SMS device: MicroEmulator resolves "sms://" to this class. Each sent
// message becomes one line "SMS to <number>: <text>" in the outbox file named by the system
// property "sms.outbox", or on standard output when that property is unset.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.number = name.substring(name.indexOf("://") + 3);
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text(this.number);
	}

	public void send(Message message) throws IOException {
		if (this.number == null) {
			throw new IOException("closed");
		}
		String line = "SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText();
		String outbox = System.getProperty("sms.outbox");
		if (outbox == null) {
			System.out.println(line);
			return;
		}
		synchronized (Connection.class) {
			OutputStream out = new FileOutputStream(outbox, true);
			try {
				PrintStream print = new PrintStream(out, true, "UTF-8");
				print.println(line);
				print.flush();
			} finally {
				out.close();
			}
		}
	}

	public void close() {
		this.number = null;
	}

	private static class Text implements TextMessage {
		private final String address;
		private String text;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return this.address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return this.text;
		}
	}
}
