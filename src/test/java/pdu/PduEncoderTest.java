package pdu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PduEncoderTest {
	
	private static TimeZone savedZone;
	
	// Timestamps are written in the default zone; GMT-3 also covers the negative zone sign.
	@BeforeAll
	static void setZone() {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
	}
	
	@AfterAll
	static void restoreZone() {
		TimeZone.setDefault(savedZone);
	}
	
	// 2024-03-05 14:07:<second> GMT-3, written as swapped semi-octets 42 30 50 41 70 <second>, then the
	// zone: -12 quarter hours, 12 swapped is 21, plus the sign bit 08 gives 29
	private static Date date(int second) {
		return new GregorianCalendar(2024, 2, 5, 14, 7, second).getTime();
	}
	
	private static OutboundPdu submit(int dcs, String text) {
		OutboundPdu pdu = new OutboundPdu();
		pdu.setMessageReference(0x07);
		pdu.setAddress("12345");
		pdu.setDataCodingScheme(dcs);
		pdu.setDecodedText(text);
		pdu.setValidityPeriod(12);
		return pdu;
	}
	
	@Test
	void encodesSevenBitSubmit() {
		// Derived by hand from GSM 03.40 9.2.2.2 (SMS-SUBMIT) and 03.38 (default alphabet):
		// 00 no SMSC | 11 first octet: MTI 01 SUBMIT, VPF 10 relative | 07 message reference
		// 05 91 21 43 F5 address: 5 digits, international, "12345" in swapped semi-octets, F pad
		// 00 PID | 00 DCS 7-bit | 8F validity 12 h: 12 * 12 - 1 = 143 | 08 user data length, septets
		// "abcdefgh" = septets 61..68, eight packed into seven octets, octet i = s[i] >> i | s[i+1] << (7 - i):
		// 61 | 62 << 7 = 61, 31 | 63 << 6 = F1, 18 | 64 << 5 = 98, 0C | 65 << 4 = 5C, 06 | 66 << 3 = 36,
		// 03 | 67 << 2 = 9F, 01 | 68 << 1 = D1 (each kept to 8 bits)
		assertEquals("00110705912143F500008F08" + "61F1985C369FD1", new PduEncoder().encodeToString(submit(0x00, "abcdefgh")));
		// the euro sign is escape 1B then 65: 1B | (65 & 1) << 7 = 9B, 65 >> 1 = 32
		assertEquals("00110705912143F500008F029B32", new PduEncoder().encodeToString(submit(0x00, "\u20AC")));
	}
	
	@Test
	void encodesEightBitDeliverAndUcs2Submit() {
		InboundPdu deliver = new InboundPdu();
		deliver.setSmscAddress("31624000000");
		deliver.setFirstOctet(0x04);
		deliver.setAddress("12345");
		deliver.setDataCodingScheme(0x04);
		deliver.setTimestamp(date(9));
		deliver.setBinaryData(new byte[] { 0x01, (byte) 0xAB });
		// SMSC 07 91 1326040000F0 | 04 | address | PID 00 | DCS 04 | timestamp | 02 octets 01 AB
		assertEquals("07911326040000F00405912143F5000442305041709029" + "0201AB",
				new PduEncoder().encodeToString(deliver));
		
		// U+03A9 U+20AC: four octets
		assertEquals("00110705912143F500088F0403A920AC", new PduEncoder().encodeToString(submit(0x08, "\u03A9\u20AC")));
	}
	
	@Test
	void splitsLongMessageWithConcatHeader() {
		OutboundPdu pdu = submit(0x00, "a".repeat(200));
		pdu.setSmscAddress("31624000000");
		assertEquals(2, pdu.getTotalParts());
		
		List<?> parts = new PduEncoder().encodeAllParts(pdu, 0x2A);
		
		// first octet 11 rewritten to 51 (UDHI); 153 septets + 7 for the UDH = A0; UDH 05 00 03 2A 02 01;
		// the first 'a' (61) follows one fill bit: 61 << 1 = C2
		String first = (String) parts.get(0);
		assertTrue(first.startsWith("07911326040000F0" + "51" + "0705912143F500008F" + "A0" + "0500032A0201" + "C2"), first);
		// 8 SMSC, 10 header and address, 140 user data octets
		assertEquals((8 + 10 + 1 + 140) * 2, first.length());
		// 47 septets + 7 = 36
		assertTrue(((String) parts.get(1)).startsWith("07911326040000F0510705912143F500008F" + "36" + "0500032A0202"));
		
		// exactly two full parts: no empty third part
		OutboundPdu exact = submit(0x00, "a".repeat(306));
		assertEquals(2, exact.getTotalParts());
		List<?> exactParts = new PduEncoder().encodeAllParts(exact, 1);
		assertEquals(2, exactParts.size());
		assertTrue(((String) exactParts.get(1)).startsWith("00510705912143F500008FA0" + "050003010202"));
		
		// 8-bit: 140 octets alone, 134 beside the UDH, so 141 leave 7 (+ 6 UDH = 0D) for part 2
		OutboundPdu binary = submit(0x04, null);
		binary.setBinaryData(new byte[141]);
		assertEquals(2, binary.getTotalParts());
		assertEquals("00510705912143F500048F" + "0D" + "050003090202" + "00".repeat(7), new PduEncoder().encodeToHexString(binary, 9, 2));
		// UCS-2: 70 characters alone, 67 beside the UDH
		assertEquals(1, submit(0x08, "x".repeat(70)).getTotalParts());
		assertEquals(2, submit(0x08, "x".repeat(71)).getTotalParts());
	}
	
	@Test
	void encodesStatusReport() {
		StatusReportPdu pdu = new StatusReportPdu();
		pdu.setFirstOctet(0x06);
		pdu.setStatusMessageReference(0x2A);
		pdu.setAddress("12345");
		pdu.setSentTimestamp(date(9));
		pdu.setDischargeTimestamp(date(59));
		pdu.setStatus(0x00);
		// no SMSC | 06 | reference 2A | address | sent | discharged | status 00
		assertEquals("00062A05912143F5" + "42305041709029" + "42305041709529" + "00", new PduEncoder().encodeToString(pdu));
	}
	
	@Test
	void rejectsInvalidDcsAndPartNumber() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new PduEncoder().encodeToString(submit(0x0C, "x")));
		assertTrue(e.getMessage().contains("Invalid DCS encoding: 12"), e.getMessage());
		
		e = assertThrows(RuntimeException.class, () -> new PduEncoder().encodeToHexString(submit(0x00, "a".repeat(200)), 1, 3));
		assertTrue(e.getMessage().contains("Invalid partNo: 3, maxParts=2"), e.getMessage());
		
		OutboundPdu binary = submit(0x04, null);
		binary.setBinaryData(new byte[200]);
		e = assertThrows(RuntimeException.class, () -> new PduEncoder().encodeToHexString(binary, 1, 3));
		assertTrue(e.getMessage().contains("Invalid partNo: 3, maxParts=2"), e.getMessage());
	}
}
