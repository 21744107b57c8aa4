package pdu;

public class InformationElementFactory {
	
	/**
	 * A concatenation element for one part; the encoder fills in the total parts.
	 */
	public static ConcatInformationElement createConcatInfo(int reference, int sequenceNumber) {
		return new ConcatInformationElement(reference, 0, sequenceNumber);
	}
}
