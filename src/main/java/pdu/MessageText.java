/*
 * Wraps a message's text in a serializable value whose text cannot be reassigned.
 */
package pdu;

import java.io.Serializable;

import lombok.Getter;

public class MessageText implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	final String text;
	
	public MessageText(String text) {
		this.text = text;
	}
}
