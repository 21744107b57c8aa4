/*
 * Prints SMS-SUBMIT PDUs as hex. A short 7-bit text goes through encodeToString. A text too long
 * for one SMS goes through encodeAllParts, which returns one encoded hex string per part. The
 * destination comes from the first argument, with a fixed number as the default.
 */
package examples;

import java.util.List;

import pdu.OutboundPdu;
import pdu.PduEncoder;

/** Encodes an SMS-SUBMIT as PDU hex: one single-part 7-bit message, then one that needs several parts. */
public class PduExample {
	public static void main(String[] args) {
		String to = args.length > 0 ? args[0] : "491701234567";
		PduEncoder encoder = new PduEncoder();

		System.out.println("single: " + encoder.encodeToString(submit(to, "Hello from the pdu library")));

		OutboundPdu longPdu = submit(to, "This message is longer than one SMS can hold, so the encoder cuts it into parts "
				+ "and puts a concatenation header in front of each part, with the same reference number. ".repeat(2));
		// 0x42 becomes the reference number that every part's concatenation header carries, so a
		// receiver can join the parts.
		List<?> parts = encoder.encodeAllParts(longPdu, 0x42);
		for (int i = 0; i < parts.size(); i++)
			System.out.println("part " + (i + 1) + "/" + parts.size() + ": " + parts.get(i));
	}

	static OutboundPdu submit(String to, String text) {
		OutboundPdu pdu = new OutboundPdu();
		pdu.setAddress(to);
		pdu.setDataCodingScheme(0x00); // GSM 7-bit
		pdu.setDecodedText(text);
		pdu.setValidityPeriod(24);
		return pdu;
	}
}
