/*
 * Serializable holder of one address string, which the no-argument constructor leaves null.
 */
package pdu;

import java.io.Serializable;

import lombok.Getter;

public class SmsAddress implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Getter
	final String address;
	
	public SmsAddress() {
		this(null);
	}
	
	public SmsAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Null when built without an address.
	 */
	@Override
	public String toString() {
		return address;
	}
}
