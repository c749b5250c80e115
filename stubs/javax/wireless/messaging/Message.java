// Stand-in for the WMA (JSR-120) API javax.wireless.messaging, which no host jar carries.
package javax.wireless.messaging;

public interface Message {
	String getAddress();
}
