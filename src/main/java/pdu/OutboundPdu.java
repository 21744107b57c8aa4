package pdu;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * SMS-SUBMIT (message type 1).
 */
public class OutboundPdu extends Channel {
	
	@Getter @Setter
	int messageReference;
	
	// in hours, -1 for the largest relative value
	@Getter
	int validityPeriod;
	
	@Getter
	Date validityTimestamp;
	
	public OutboundPdu() {
		super(1);
	}
	
	/**
	 * Sets a relative validity period, format 0x10 in the first octet.
	 */
	public void setValidityPeriod(int hours) {
		this.validityPeriod = hours;
		setFirstOctet((getFirstOctet() & ~0x18) | 0x10);
	}
	
	/**
	 * Sets an absolute validity period, format 0x18 in the first octet.
	 */
	public void setValidityTimestamp(Date timestamp) {
		this.validityTimestamp = timestamp;
		setFirstOctet(getFirstOctet() | 0x18);
	}
	
	/**
	 * The validity period format bits of the first octet: 0 none, 16 relative, 24 absolute.
	 */
	public int getValidityPeriodFormat() {
		return getFirstOctet() & 0x18;
	}
}
