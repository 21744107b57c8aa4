/*
 * Adds a message reference, sent and discharge timestamps and a status to Channel's shared fields.
 */
package pdu;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * SMS-STATUS-REPORT (message type 2).
 */
public class StatusReportPdu extends Channel {
	
	@Getter @Setter
	int statusMessageReference;
	
	@Getter @Setter
	Date sentTimestamp;
	
	@Getter @Setter
	Date dischargeTimestamp;
	
	@Getter @Setter
	int status;
	
	/**
	 * Channel also starts the first octet at type 2.
	 */
	public StatusReportPdu() {
		super(2);
	}
}
