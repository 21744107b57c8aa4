package pdu;

/**
 * Concatenated short message with an 8-bit reference (identifier 0x00): data is reference,
 * total parts, sequence number.
 */
public class ConcatInformationElement extends InformationElement {
	
	public ConcatInformationElement(int reference, int totalParts, int sequenceNumber) {
		super(0x00, new byte[] { (byte) reference, (byte) totalParts, (byte) sequenceNumber });
	}
	
	/**
	 * Octets the element takes in the UDH: identifier, length and three data octets.
	 */
	public static int getTotalLength() {
		return 5;
	}
	
	public int getReference() {
		return data[0] & 0xFF;
	}
	
	public void setReference(int reference) {
		data[0] = (byte) reference;
	}
	
	public int getTotalParts() {
		return data[1] & 0xFF;
	}
	
	public void setTotalParts(int totalParts) {
		data[1] = (byte) totalParts;
	}
	
	public int getSequenceNumber() {
		return data[2] & 0xFF;
	}
	
	public void setSequenceNumber(int sequenceNumber) {
		data[2] = (byte) sequenceNumber;
	}
}
