/*
 * Adds a timestamp and extended information to the fields Channel shares across the PDU types.
 */
package pdu;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * SMS-DELIVER (message type 0).
 */
public class InboundPdu extends Channel {
	
	@Getter @Setter
	Date timestamp;
	
	@Getter @Setter
	String extendedInfo;
	
	@Getter @Setter
	int extendedInfoFlag;
	
	public InboundPdu() {
		super(0);
	}
	
	/**
	 * Tests extendedInfo only; extendedInfoFlag is not consulted.
	 */
	public boolean hasExtendedInfo() {
		return extendedInfo != null;
	}
}
