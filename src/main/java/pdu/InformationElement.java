package pdu;

import lombok.Getter;

/**
 * One user data header element: identifier, then length and data.
 */
public class InformationElement {
	
	@Getter
	final int identifier;
	
	@Getter
	final byte[] data;
	
	public InformationElement(int identifier, byte[] data) {
		this.identifier = identifier;
		this.data = data;
	}
	
	public int getLength() {
		return data.length;
	}
}
