/*
 * Encodes an SMS PDU (deliver, submit or status report) into bytes or a hex string, one message
 * part per call. A public encode method resets the buffer and flags, then dispatches on message
 * type to a write method. That method emits SMSC, first octet, addresses, PID, DCS, timestamps or
 * validity and then user data, in wire order. User-data writers pick a 7-bit, 8-bit or UCS2 path,
 * may add a concatenation element to the UDH, and slice the body for the requested part. If that
 * element was added, the first octet is patched afterwards at a remembered index.
 */
package pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PduEncoder {
	/**
	 * Recreated by every encode call; all write helpers append to whichever stream is current, so
	 * they are only valid inside one encode call.
	 */
	public ByteArrayOutputStream buffer;
	
	/**
	 * Index of the first-octet byte in the output, set by writeMessageHeader and used only when
	 * flagSet is true.
	 */
	private int flagOffset = -1;
	/**
	 * True only when addConcatHeader created a new concat element after the first octet was
	 * written. The encode methods then overwrite that byte with the current getFirstOctet().
	 */
	private boolean flagSet = false;
	
	protected void encodeHeader(Channel pdu) throws Exception {
        if (pdu.getSmscAddress() != null) {
            // The SMSC info length is written as the leading length octet of the BCD block.
            writeBcdNumber(pdu.getSmscAddress(), pdu.getSmscAddressType(), pdu.getSmscInfoLength());
        }
        else {
            writeByte(0x00); // SMSC number is not present.
        }
    }

    protected void writeMessageHeader(Channel pdu) {
        // The SMSC block is one length octet plus getSmscInfoLength() octets, so the first octet
        // lands at this index.
        this.flagOffset = pdu.getSmscInfoLength() + 0x01;
        writeByte(pdu.getFirstOctet());
    }
    
    protected void writeValidity(int validity) {
        // -1 is written as 0xFF.
        if (validity == -1) {
            buffer.write(0xFF);
            return;
        }
        
        int octet = 0;

        // Four bands keyed on the input. For example, 6 gives 71, 18 gives 143+12=155, 48 gives
        // 166+2=168 and 1000 gives 192+5=197.
        if (validity <= 12) {
            octet = (validity * 12) - 1;
        }
        else if (validity <= 24) {
            octet = 143 + ((validity - 12) * 2);
        }
        else if (validity <= 720) {
            octet = 166 + (validity / 24);
        }
        else {
            octet = 192 + (validity / 168);
        }

        buffer.write(octet);
    }
    
    protected void writeTimestamp(Date timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);

        // Only the last two year digits are kept. Calendar months are zero-based, hence the +1.
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        // The zone offset is counted in quarter hours. A negative count sets the sign bit, bit 3 of
        // the swapped octet, so -5 becomes 0x58.
        int offset = cal.getTimeZone().getOffset(timestamp.getTime()) / (1000 * 60 * 15);

        buffer.write(PduUtils.toSemiOctets(year));
        buffer.write(PduUtils.toSemiOctets(month));
        buffer.write(PduUtils.toSemiOctets(day));
        buffer.write(PduUtils.toSemiOctets(hour));
        buffer.write(PduUtils.toSemiOctets(min));
        buffer.write(PduUtils.toSemiOctets(sec));
        buffer.write(offset < 0 ? PduUtils.toSemiOctets(-offset) | 0x08 : PduUtils.toSemiOctets(offset));
    }
    
    protected void writeAddressField(String number, int type, int numberDigits) throws Exception {
        switch (PduUtils.getAddressTypeOfNumber(type)) {
            // An alphanumeric sender is GSM 7-bit packed. The length octet counts semi-octets, so
            // 5 packed octets give 10.
            case 80: // alphanumeric address
                byte[] packed = PduUtils.packSeptets(null, PduUtils.stringToSeptets(number));
                buffer.write(packed.length * 2);
                buffer.write(type);

                writeBytes(packed);
                break;
            default:
                writeBcdNumber(number, type, numberDigits);
                break;
        }
    }
    
    protected void writeBcdNumber(String number, int type, int numberDigits) throws Exception {
        buffer.write(numberDigits);
        buffer.write(type);

        // An odd digit count is padded with F. "12345" becomes "12345F" and is written as 0x21
        // 0x43 0xF5, first digit in the low nibble. A non-hex character makes parseInt throw.
        if (number.length() % 2 == 1) {
            number += "F";
        }

        int octet = 0x00;

        for (int n = 0; n < number.length(); n++) {
            char c = number.charAt(n);

            if (n % 2 == 1) {
                octet |= Integer.parseInt(Character.toString(c), 16) << 4;
                writeByte(octet);
                octet = 0x00;
            }
            else {
                octet |= Integer.parseInt(Character.toString(c), 16) & 0xF;
            }
        }
    }
    
    protected void writeUserData(Channel channel, int reference, int partNumber) {
        int dcs = channel.getDataCodingScheme();

        // Every failure, including the unknown-DCS exception below, comes out wrapped in a
        // RuntimeException.
        try {
            switch (PduUtils.getDcsEncoding(dcs)) {
                case 0:
                    writeSeptetMessage(channel, reference, partNumber);
                    break;
                case 4:
                    writeEightBitMessage(channel, reference, partNumber);
                    break;
                case 8:
                    writeUcs2Message(channel, reference, partNumber);
                    break;
                default:
                    throw new RuntimeException("Invalid DCS encoding: " + PduUtils.getDcsEncoding(dcs));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void writeUdhHeader(Channel pdu) throws IOException {
        writeUdh(pdu, buffer);
    }
    
    /**
     * Writes the UDH length octet, then identifier, length and data for each element. It takes a
     * stream so the 7-bit path can capture the UDH bytes for septet packing.
     */
    protected void writeUdh(Channel pdu, ByteArrayOutputStream byteStream) throws IOException {
        byteStream.write(pdu.getUdhDataLength());

        Iterator iterator = pdu.getInformationElements();

        while (iterator.hasNext()) {
            InformationElement element = (InformationElement) iterator.next();

            byteStream.write(element.getIdentifier());
            byteStream.write(element.getLength());
            byteStream.write(element.getData());
        }
    }
    
    protected int computePartOffset(Channel pdu, int maxBodySize, int partNo) {
        int maxParts = 0;

        if (!pdu.hasBinaryData()) {
            // The part count is length / maxBodySize rounded up. For example, 300 octets with 134
            // per part gives 3 parts, and part 2 starts at offset 134. A partNo of 0 or below means
            // no slicing, so the offset stays 0.
            maxParts = (pdu.getDecodedText().length() + maxBodySize - 1) / maxBodySize;
        }
        else {
            maxParts = (pdu.getBinaryData().length + maxBodySize - 1) / maxBodySize;
        }

        // The total-parts count is only stored when slicing into numbered parts and a concat
        // element exists.
        if (pdu.hasUdh() && pdu.getConcatInfo() != null && partNo > 0) {
            pdu.getConcatInfo().setTotalParts(maxParts);
        }

        int offset = 0;

        if (maxParts > 1 && partNo > 0) {

            // Asking for a part beyond the computed count fails rather than reading past the body.
            if (partNo > maxParts) {
                throw new RuntimeException("Invalid partNo: " + partNo + ", maxParts=" + maxParts);
            }

            offset = (partNo - 1) * maxBodySize;
        }

        return offset;
    }

    protected void addConcatHeader(Channel pdu, int length, int maxLengthSingle, int maxLengthConcat, int reference, int partNo) {
        // Given the first test, this reduces to length exceeding both limits. With limits 160 and
        // 153, a 200-unit body gets a concat element and a 150-unit one does not. An existing
        // element is only renumbered, so flagSet stays false.
        if (length > maxLengthConcat && (length <= maxLengthConcat || length > maxLengthSingle)) {

            if (pdu.getConcatInfo() != null) {
                pdu.getConcatInfo().setReference(reference);
                pdu.getConcatInfo().setSequenceNumber(partNo);
            }
            else {
                pdu.addInformationElement(InformationElementFactory.createConcatInfo(reference, partNo));
                flagSet = true;
            }
        }
    }

    protected int getPaddedOffset(Channel pdu) {
        int udhLength = pdu.getTotalUdhLength();

        // With no UDH yet, one octet is added on top of the concat element, matching the UDH
        // length octet that writeUdh writes ahead of the elements.
        if (udhLength == 0) {
            return ConcatInformationElement.getTotalLength() + 1;
        }
        else {
            return udhLength + ConcatInformationElement.getTotalLength();
        }
    }
    
    protected void writeSeptetMessage(Channel pdu, int reference, int partNo) throws Exception {
        byte[] body = PduUtils.stringToSeptets(pdu.getDecodedText());
        byte[] septets;

        // at most 160 septets per message
        int paddedOffset = PduUtils.octetsToSeptets(getPaddedOffset(pdu));
        int maxLengthSingle = 160 - PduUtils.octetsToSeptets(pdu.getTotalUdhLength());
        int maxLengthConcat = 160 - paddedOffset;

        // This may add a concat element, so the UDH length is read again afterwards and sizes the
        // body.
        addConcatHeader(pdu, body.length, maxLengthSingle, maxLengthConcat, reference, partNo);

        // We need to determine the raw data length so we know what to put in the length field
        int udhLength = pdu.getTotalUdhLength();
        int maxBodySize = 160 - PduUtils.octetsToSeptets(udhLength);

        septets = slicePart(pdu, maxBodySize, partNo);

        // The length field counts septets, UDH included, not octets.
        int length = PduUtils.octetsToSeptets(udhLength) + septets.length;

        buffer.write(length);

        byte[] udhBytes = null;

        if (pdu.hasUdh()) {
            ByteArrayOutputStream udhStream = new ByteArrayOutputStream();
            writeUdh(pdu, udhStream);
            udhBytes = udhStream.toByteArray();
        }

        // UDH and body are packed together so the septets start after the UDH's septet-rounded
        // length.
        buffer.write(PduUtils.packSeptets(udhBytes, septets));
    }
    
    /**
     * Same part arithmetic as computePartOffset, but over septets. For 200 septets and 153 per
     * part there are 2 parts; part 2 starts at 153 and holds 47.
     */
    private byte[] slicePart(Channel pdu, int maxBodySize, int partNo) {
        byte[] body = PduUtils.stringToSeptets(pdu.getDecodedText());
        int maxParts = (body.length + maxBodySize - 1) / maxBodySize;

        if (pdu.hasUdh() && pdu.getConcatInfo() != null && partNo > 0) {
            pdu.getConcatInfo().setTotalParts(maxParts);
        }

        int offset = 0;

        if (maxParts > 1 && partNo > 0) {
            if (partNo > maxParts) {
                throw new RuntimeException("Invalid partNo: " + partNo + ", maxParts=" + maxParts);
            }

            offset = (partNo - 1) * maxBodySize;
        }

        byte[] part = new byte[Math.min(maxBodySize, body.length - offset)];
        System.arraycopy(body, offset, part, 0, part.length);

        return part;
    }
    
    protected void writeEightBitMessage(Channel pdu, int reference, int partNo) throws Exception {
        byte[] body;

        if (pdu.hasBinaryData()) {
            body = pdu.getBinaryData();
        }
        else {
            body = PduUtils.stringToOctets(pdu.getDecodedText());
        }

        // at most 140 octets per message
        int paddedOffset = getPaddedOffset(pdu);
        int maxLengthSingle = 140 - pdu.getTotalUdhLength();
        int maxLengthConcat = 140 - paddedOffset;

        addConcatHeader(pdu, body.length, maxLengthSingle, maxLengthConcat, reference, partNo);

        int udhLength = pdu.getTotalUdhLength();
        int maxBodySize = 140 - udhLength;

        // For 200 octets and a 6-octet UDH, maxBodySize is 134. Part 2 starts at 134, holds 66
        // octets and has a length field of 72.
        int offset = computePartOffset(pdu, maxBodySize, partNo);
        byte[] part = new byte[Math.min(maxBodySize, body.length - offset)];
        System.arraycopy(body, offset, part, 0, part.length);

        int length = udhLength + part.length;

        buffer.write(length);

        if (pdu.hasUdh()) {
            writeUdhHeader(pdu);
        }

        buffer.write(part);
    }
    
    protected void writeUcs2Message(Channel pdu, int reference, int partNo) throws Exception {
        String body = pdu.getDecodedText();

        // two octets per character, at most 140 octets per message
        int paddedOffset = getPaddedOffset(pdu);
        // Limits are in characters, at two octets each.
        int maxLengthSingle = (140 - pdu.getTotalUdhLength()) / 2;
        int maxLengthConcat = (140 - paddedOffset) / 2;

        addConcatHeader(pdu, body.length(), maxLengthSingle, maxLengthConcat, reference, partNo);

        int udhLength = pdu.getTotalUdhLength();
        // With a 6-octet UDH, 67 characters fit. A 100-character text splits into 67 and 33, with
        // length fields 140 and 72 octets.
        int maxBodySize = (140 - udhLength) / 2;

        int offset = computePartOffset(pdu, maxBodySize, partNo);
        // Slicing uses String indices, so one char is one UCS2 unit here.
        String substring = body.substring(offset, Math.min(offset + maxBodySize, body.length()));

        int length = udhLength + (substring.length() * 2);

        buffer.write(length);

        if (pdu.hasUdh()) {
            writeUdhHeader(pdu);
        }

        buffer.write(PduUtils.stringToUcs2Bytes(substring));
    }
    
    protected void writeByte(int octet) {
        buffer.write(octet);
    }

    protected void writeBytes(byte[] bytes) throws Exception {
        buffer.write(bytes);
    }
    
    public List encodeAllParts(Channel pdu, int reference) {
        List parts = new ArrayList();

        // Each call rebuilds the buffer from scratch. Parts are numbered from 1, and total parts
        // comes from the PDU before encoding.
        for (int n = 1; n <= pdu.getTotalParts(); n++) {
            parts.add(this.encodeToHexString(pdu, reference, n));
        }

        return parts;
    }
    
    public List encodeAllBytes(Channel pdu, int reference) {
        List parts = new ArrayList();

        for (int n = 1; n <= pdu.getTotalParts(); n++) {
            parts.add(this.encodeToBytes(pdu, reference, n));
        }

        return parts;
    }
    
    public byte[] encodeFirstPart(Channel pdu, int reference) {
        // Returns part 1 on the first iteration. Null comes back only when the PDU reports fewer
        // than one part.
        for (int n = 1; n <= pdu.getTotalParts(); n++) {
            return this.encodeToBytes(pdu, reference, n);
        }

        return null;
    }
    
    public String encodeToString(Channel pdu) {
        // A partNo of -1 skips slicing, so the offset stays 0 and the body is not split.
        return this.encodeToHexString(pdu, -1, -1);
    }
    
    public String encodeToHexString(Channel pdu, int reference, int partNo) {
        try {
            // Per-call state is reset here, so one instance carries one encoding at a time.
            this.buffer = new ByteArrayOutputStream();
            this.flagOffset = -1;
            this.flagSet = false;

            // Types 0, 1 and 2 are deliver, submit and status report. Any other type writes
            // nothing and yields an empty result.
            switch (pdu.getMessageType()) {
                case 0:
                    this.writeDeliver((InboundPdu) pdu, reference, partNo);
                    break;
                case 1:
                    this.writeSubmit((OutboundPdu) pdu, reference, partNo);
                    break;
                case 2:
                    this.writeStatusReport((StatusReportPdu) pdu);
                    break;
            }

            byte[] bytes = buffer.toByteArray();

            if (this.flagSet) {
                // Re-reads the first octet because adding the concat element after
                // writeMessageHeader may have changed it.
                bytes[this.flagOffset] = (byte) (pdu.getFirstOctet() & 0xFF);
            }

            return PduUtils.bytesToHexString(bytes);

        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public byte[] encodeToBytes(Channel pdu, int reference, int partNo) {
        try {
            this.buffer = new ByteArrayOutputStream();
            this.flagOffset = -1;
            this.flagSet = false;

            switch (pdu.getMessageType()) {
                case 0:
                    this.writeDeliver((InboundPdu) pdu, reference, partNo);
                    break;
                case 1:
                    this.writeSubmit((OutboundPdu) pdu, reference, partNo);
                    break;
                case 2:
                    this.writeStatusReport((StatusReportPdu) pdu);
                    break;
            }

            byte[] bytes = buffer.toByteArray();

            if (this.flagSet) {
                bytes[this.flagOffset] = (byte) (pdu.getFirstOctet() & 0xFF);
            }

            return bytes;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    protected void writeSubmit(OutboundPdu pdu, int reference, int partNo) throws Exception {
        this.encodeHeader(pdu);
        this.writeMessageHeader(pdu);

        writeByte(pdu.getMessageReference());
        // The address length passed is the digit count of the string.
        writeAddressField(pdu.getAddress(), pdu.getAddressType(), pdu.getAddress().length());

        writeByte(pdu.getProtocolIdentifier());
        writeByte(pdu.getDataCodingScheme());

        // 16 writes a one-octet relative validity and 24 a seven-octet timestamp. Other formats
        // write no validity field.
        switch (pdu.getValidityPeriodFormat()) {
            case 16: // relative validity period
                writeValidity(pdu.getValidityPeriod());
                break;
            case 24: // absolute validity period
                writeTimestamp(pdu.getValidityTimestamp());
                break;
        }

        writeUserData(pdu, reference, partNo);
    }
    
    /**
     * Deliver order is SMSC, first octet, originator, PID, DCS, service-centre timestamp, then
     * user data; there is no message reference or validity.
     */
    protected void writeDeliver(InboundPdu pdu, int reference, int partNo) throws Exception {
        this.encodeHeader(pdu);
        this.writeMessageHeader(pdu);

        writeAddressField(pdu.getAddress(), pdu.getAddressType(), pdu.getAddress().length());

        writeByte(pdu.getProtocolIdentifier());
        writeByte(pdu.getDataCodingScheme());

        writeTimestamp(pdu.getTimestamp());

        writeUserData(pdu, reference, partNo);
    }
    
    /**
     * A status report carries no user data. It ends with the two timestamps and the status octet.
     */
    protected void writeStatusReport(StatusReportPdu pdu) throws Exception {
        this.encodeHeader(pdu);
        this.writeMessageHeader(pdu);

        writeByte(pdu.getStatusMessageReference());
        writeAddressField(pdu.getAddress(), pdu.getAddressType(), pdu.getAddress().length());
        writeTimestamp(pdu.getSentTimestamp());
        writeTimestamp(pdu.getDischargeTimestamp());
        writeByte(pdu.getStatus());
    }
}
