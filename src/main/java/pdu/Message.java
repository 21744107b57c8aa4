/*
 * Base of the serializable messages: holds direction, originator, date, text and encoding, and
 * leaves the key and description to subclasses. Only direction is final; every other field can be
 * replaced through its setter. encodeKey lets a subclass build getKey from a string.
 */
package pdu;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

public abstract class Message implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	final Direction direction;
	
	@Getter @Setter
	SmsAddress originator;
	
	@Getter @Setter
	Date date;
	
	@Getter @Setter
	MessageText messageText;
	
	@Getter @Setter
	Encoding encoding;
	
	@Getter @Setter
	String extendedInfo;
	
	@Getter @Setter
	int extendedInfoFlag;
	
	protected Message(Direction direction, SmsAddress originator, Date date, MessageText messageText) {
		this.direction = direction;
		this.originator = originator;
		this.date = date;
		this.messageText = messageText;
	}
	
	/**
	 * The originator's address, or null without an originator.
	 */
	public String getSource() {
		return originator == null ? null : originator.getAddress();
	}
	
	/**
	 * Turns a string into a fixed-length key: equal strings give equal keys.
	 */
	protected static String encodeKey(String value) {
		// nameUUIDFromBytes gives a name-based UUID, so the key is always 36 characters; a null
		// value throws before hashing.
		return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
	}
	
	public abstract String getKey();
	
	public abstract String describe();
}
