/*
 * Checks how PduMessage reads an InboundPdu. The encoding comes from the data coding scheme, and
 * the part fields come from a ConcatInformationElement. The header and user data are exposed as
 * hex, and 7-bit text ending in a bare escape is flagged as truncated. The key must match between
 * the PDU constructor and the text constructor when text, address and date agree, and must change
 * when any of those three differs.
 */
package pdu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class PduMessageTest {
	
	/**
	 * One fixed instant for every PDU and message here, so the two constructors produce equal
	 * dates for the key comparison.
	 */
	private static final Date DATE = new Date(1_700_000_000_000L);
	
	private static InboundPdu inbound(int dcs, String text) {
		InboundPdu pdu = new InboundPdu();
		pdu.setAddress("12345");
		pdu.setTimestamp(DATE);
		pdu.setDataCodingScheme(dcs);
		pdu.setDecodedText(text);
		return pdu;
	}
	
	private static PduMessage message(int dcs, String text) {
		return new PduMessage(inbound(dcs, text), "id", 0);
	}
	
	@Test
	void readsConcatenatedInboundPdu() {
		InboundPdu pdu = inbound(0x00, "abc");
		// Reference 0x42, three parts in all, and this is part 2, as the getters below confirm.
		pdu.addInformationElement(new ConcatInformationElement(0x42, 3, 2));
		PduMessage message = new PduMessage(pdu, "id", 0);
		
		assertEquals(Encoding.Enc7, message.getEncoding());
		assertEquals(0x42, message.getUdhLength()); // holds the reference number
		assertEquals(2, message.getPartNumber());
		assertEquals(3, message.getPartCount());
		// UDH length 05, element 00 with length 03, then reference 42, count 03 and part number
		// 02.
		assertEquals("050003420302", message.getHeader());
		// The text comes back one octet per character (a b c as 61 62 63), not as packed septets.
		assertEquals("616263", message.getUserData());
		
		PduMessage single = message(0x00, "abc");
		// Without a concatenation element the part count is 0, not 1, and there is no header at
		// all.
		assertEquals(0, single.getPartCount());
		assertNull(single.getHeader());
	}
	
	@Test
	void setsEncodingAndTruncatedFlag() {
		assertFalse(message(0x00, "abc").isTruncated());
		// a part cut after the escape septet
		assertTrue(message(0x00, "abc\u001B").isTruncated());
		// the euro sign ends with its code 65, not the escape
		assertFalse(message(0x00, "ab\u20AC").isTruncated());
		
		// 0xF4 is in the message-class coding group with the 8-bit data bit set, so it yields Enc8
		// just as 0x04 would.
		assertEquals(Encoding.Enc8, message(0xF4, "abc").getEncoding());
		// UCS-2 00 1B also ends with 1B, but only 7-bit is checked
		PduMessage ucs2 = message(0x08, "\u001B");
		assertEquals(Encoding.EncUcs2, ucs2.getEncoding());
		assertFalse(ucs2.isTruncated());
	}
	
	@Test
	void keyDependsOnDateSourceAndText() {
		String key = message(0x00, "hello").getKey();
		
		assertEquals(key, new PduMessage("hello", "12345", DATE, "999", 0).getKey());
		assertNotEquals(key, new PduMessage("hello!", "12345", DATE, "999", 0).getKey());
		assertNotEquals(key, new PduMessage("hello", "12346", DATE, "999", 0).getKey());
		assertNotEquals(key, new PduMessage("hello", "12345", new Date(0), "999", 0).getKey());
		
		PduMessage plain = new PduMessage("hello", "12345", DATE, "999", 0);
		// UDH element numbers are kept in insertion order and joined with commas.
		plain.addUdhElement(3);
		plain.addUdhElement(7);
		assertEquals("3,7", plain.getUdhList());
	}
}
