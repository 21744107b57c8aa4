package pdu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the PDU types: the fields shared by SMS-DELIVER, SMS-SUBMIT and SMS-STATUS-REPORT.
 */
public abstract class Channel {
	
	// 0 SMS-DELIVER, 1 SMS-SUBMIT, 2 SMS-STATUS-REPORT
	@Getter
	final int messageType;
	
	@Getter
	String smscAddress;
	
	@Getter @Setter
	int smscAddressType = 0x91;
	
	// Octets after the SMSC length byte: type plus BCD digits, 0 without an SMSC.
	@Getter
	int smscInfoLength;
	
	@Getter @Setter
	int firstOctet;
	
	@Getter @Setter
	String address;
	
	@Getter @Setter
	int addressType = 0x91;
	
	@Getter @Setter
	int protocolIdentifier;
	
	@Getter @Setter
	int dataCodingScheme;
	
	@Getter @Setter
	String decodedText;
	
	@Getter @Setter
	byte[] binaryData;
	
	@Getter
	ConcatInformationElement concatInfo;
	
	final List<InformationElement> informationElements = new ArrayList<>();
	
	protected Channel(int messageType) {
		this.messageType = messageType;
		this.firstOctet = messageType;
	}
	
	public void setSmscAddress(String smscAddress) {
		this.smscAddress = smscAddress;
		this.smscInfoLength = smscAddress == null ? 0 : 1 + (smscAddress.length() + 1) / 2;
	}
	
	/**
	 * Adds a UDH element and sets the UDHI bit (0x40) of the first octet.
	 */
	public void addInformationElement(InformationElement element) {
		informationElements.add(element);
		
		if (element instanceof ConcatInformationElement) {
			concatInfo = (ConcatInformationElement) element;
		}
		
		firstOctet |= 0x40;
	}
	
	public Iterator<InformationElement> getInformationElements() {
		return informationElements.iterator();
	}
	
	public boolean hasUdh() {
		return !informationElements.isEmpty();
	}
	
	public boolean hasBinaryData() {
		return binaryData != null;
	}
	
	/**
	 * The UDH length byte: identifier, length and data octets of every element.
	 */
	public int getUdhDataLength() {
		int length = 0;
		
		for (InformationElement element : informationElements) {
			length += 2 + element.getLength();
		}
		
		return length;
	}
	
	/**
	 * The whole UDH including its length byte, 0 without a UDH.
	 */
	public int getTotalUdhLength() {
		return hasUdh() ? getUdhDataLength() + 1 : 0;
	}
	
	public byte[] getUdhBytes() {
		byte[] udh = new byte[getTotalUdhLength()];
		int n = 0;
		
		if (hasUdh()) {
			udh[n++] = (byte) getUdhDataLength();
		}
		
		for (InformationElement element : informationElements) {
			udh[n++] = (byte) element.getIdentifier();
			udh[n++] = (byte) element.getLength();
			System.arraycopy(element.getData(), 0, udh, n, element.getLength());
			n += element.getLength();
		}
		
		return udh;
	}
	
	/**
	 * The user data without UDH, unpacked: one septet per octet for 7-bit, the octets for 8-bit,
	 * two octets per character for UCS-2.
	 */
	public byte[] getUserDataBytes() {
		switch (PduUtils.getDcsEncoding(dataCodingScheme)) {
			case 0:
				return PduUtils.stringToSeptets(decodedText);
			case 8:
				return PduUtils.stringToUcs2Bytes(decodedText);
			default:
				return hasBinaryData() ? binaryData : PduUtils.stringToOctets(decodedText);
		}
	}
	
	public String getUserDataHex() {
		return PduUtils.bytesToHexString(getUserDataBytes());
	}
	
	public boolean isConcatenated() {
		return concatInfo != null;
	}
	
	public int getReferenceNumber() {
		return concatInfo.getReference();
	}
	
	public int getSequenceNumber() {
		return concatInfo.getSequenceNumber();
	}
	
	/**
	 * With a concatenation element, its total parts. Otherwise the parts the encoder cuts the
	 * user data into: 1 when it fits beside the UDH, else rounded up over what fits beside the
	 * UDH plus a concatenation element (153 septets, 134 octets or 67 UCS-2 characters alone).
	 */
	public int getTotalParts() {
		if (concatInfo != null) {
			return concatInfo.getTotalParts();
		}
		
		int udh = getTotalUdhLength();
		int padded = udh == 0 ? ConcatInformationElement.getTotalLength() + 1 : udh + ConcatInformationElement.getTotalLength();
		int size = getUserDataBytes().length;
		int single = 140 - udh;
		int perPart = 140 - padded;
		
		switch (PduUtils.getDcsEncoding(dataCodingScheme)) {
			case 0:
				single = 160 - PduUtils.octetsToSeptets(udh);
				perPart = 160 - PduUtils.octetsToSeptets(padded);
				break;
			case 8:
				size /= 2;
				single /= 2;
				perPart /= 2;
				break;
		}
		
		return size <= single ? 1 : (size + perPart - 1) / perPart;
	}
}
