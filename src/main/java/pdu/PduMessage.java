/*
 * Builds a message record from raw fields or from a decoded inbound PDU, with Lombok providing the
 * accessors. The PDU constructor maps DCS to an encoding and copies addresses, date and text. It
 * also copies concat numbering, hex forms of the UDH and user data, and a truncation flag.
 */
package pdu;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

public class PduMessage extends Message {
	
	private static final long serialVersionUID = 1L;
	
	@Getter @Setter
	String text;
	
	@Getter @Setter
	int validity;
	
	@Getter @Setter
	String address;
	
	@Getter @Setter
	int partNumber;
	
	@Getter
	String udhList;
	
	@Getter @Setter
	int udhLength;
	
	@Getter @Setter
	int partCount;
	
	@Getter
	String header;
	
	@Getter
	String userData;
	
	@Setter
	SmsAddress body;
	
	@Getter @Setter
	boolean truncated;
	
	public PduMessage(String text, String sender, Date time, String recipient, int validity) {
		 super(Direction.Inbound, null, null, null);
		 
		 setAddress(recipient);
		 setValidity(validity);
		 // Resets udhList to empty so later appends don't read a null field.
		 addUdhElement(-1);
		 
		 setOriginator(new SmsAddress(sender));
	     setMessageText(new MessageText(text));
	     setDate(time);
	 }
	
	public PduMessage(InboundPdu msg, String correlationId, int validity) {
        super(Direction.Inbound, null, null, null);
        
        this.setAddress(correlationId);
        this.setValidity(validity);
        
        this.setUdhLength(0);
        this.setPartNumber(0);
        this.setPartCount(0);
        this.addUdhElement(-1);
        
        // DCS values 0, 4 and 8 map to 7-bit, 8-bit and UCS2. Any other value leaves the encoding
        // as the superclass set it.
        switch (PduUtils.getDcsEncoding(msg.getDataCodingScheme())) {
            case 0:
                setEncoding(Encoding.Enc7);
                break;
            case 4:
                setEncoding(Encoding.Enc8);
                break;
            case 8:
                setEncoding(Encoding.EncUcs2);
                break;
            default:
                break;
        }
        
        setOriginator(new SmsAddress(msg.getAddress()));
        setDate(msg.getTimestamp());
        this.setBody(new SmsAddress(msg.getSmscAddress()));
        setMessageText(new MessageText(msg.getDecodedText()));

        if (msg.isConcatenated()) {
            // The concat reference, sequence and total are copied into udhLength, partNumber and
            // partCount.
            this.setUdhLength(msg.getReferenceNumber());
            this.setPartNumber(msg.getSequenceNumber());
            this.setPartCount(msg.getTotalParts());
        }

        if (msg.hasExtendedInfo()) {
            setExtendedInfo(msg.getExtendedInfo());
            setExtendedInfoFlag(msg.getExtendedInfoFlag());
        }

        if (msg.hasUdh()) {
            this.header = PduUtils.bytesToHexString(msg.getUdhBytes());
        }

        this.userData = PduUtils.bytesToHexString(msg.getUserDataBytes());

        if (getEncoding() == Encoding.Enc7) {
            byte[] udBytes = PduUtils.hexStringToBytes(msg.getUserDataHex());

            // With none of these cases matching, truncated keeps its default of false.
            if (udBytes.length == 0) {
                this.truncated = false;
            }
            // user data ending with the escape character
            else if (udBytes[udBytes.length - 1] == 0x1B) {
                this.truncated = true;
            }
        }
    }
	
	public PduMessage(Direction direction, String address, int validity) {
		super(direction, null, null, null);
		
		setOriginator(new SmsAddress());
		setValidity(validity);
		setAddress(address);
		setUdhLength(0);
		setPartNumber(0);
		setPartCount(0);
		addUdhElement(-1);
		
		setBody(new SmsAddress());
	}
	
	/**
	 * -1 clears the list. Other values append comma-separated, so 5 then 7 gives "5,7". The list
	 * must be cleared once before appending, because append reads its length.
	 */
	public void addUdhElement(int udhElement) {
		if (udhElement == -1) {
            this.udhList = "";
        }
        else {
            this.udhList += (this.udhList.length() == 0 ? "" : ",") + udhElement;
        }
	}
	
	
	@Override
    public String getKey() {

        // The key combines date, source and text, so two messages differing only in recipient
        // share a key.
        return encodeKey(String.format("%s-%s-%s", getDate(), getSource(), getMessageText().getText()));
    }

	@Override
    public String describe() {

        return String.format("[%s @ %s]", getOriginator(), getDate());
    }
	
}
