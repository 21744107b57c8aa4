package pdu;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class PduUtils {
	
	// GSM 03.38 default alphabet, indexed by septet value; 0x1B is the escape to the extension table.
	private static final String ALPHABET =
			"@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
			+ "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u001B\u00C6\u00E6\u00DF\u00C9"
			+ " !\"#\u00A4%&'()*+,-./0123456789:;<=>?"
			+ "\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
			+ "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";
	
	// Extension table characters and the septet each takes after the escape.
	private static final String EXTENSION = "\f^{}\\[~]|\u20AC";
	private static final byte[] EXTENSION_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };
	
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	
	/**
	 * One septet per octet. An extension character takes two (escape, code); a character outside
	 * both tables becomes '?'.
	 */
	public static byte[] stringToSeptets(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		for (char c : text.toCharArray()) {
			int n = EXTENSION.indexOf(c);
			
			if (n >= 0) {
				out.write(0x1B);
				out.write(EXTENSION_CODES[n]);
			}
			else {
				n = ALPHABET.indexOf(c);
				out.write(n >= 0 ? n : '?');
			}
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Copies the UDH (may be null), then packs the septets least significant bit first from the
	 * next septet boundary, so a 6-octet UDH is followed by 1 fill bit.
	 */
	public static byte[] packSeptets(byte[] udh, byte[] septets) {
		int udhLength = udh == null ? 0 : udh.length;
		int bit = octetsToSeptets(udhLength) * 7;
		byte[] packed = new byte[(bit + septets.length * 7 + 7) / 8];
		
		if (udh != null) {
			System.arraycopy(udh, 0, packed, 0, udhLength);
		}
		
		for (byte septet : septets) {
			int value = (septet & 0x7F) << (bit % 8);
			packed[bit / 8] |= value;
			
			if (bit % 8 > 1) {
				packed[bit / 8 + 1] |= value >> 8;
			}
			
			bit += 7;
		}
		
		return packed;
	}
	
	/**
	 * Septets needed to hold the given octets, rounded up: 6 octets take 7 septets.
	 */
	public static int octetsToSeptets(int octets) {
		return (octets * 8 + 6) / 7;
	}
	
	/**
	 * One octet per character (ISO-8859-1), so octet count equals character count.
	 */
	public static byte[] stringToOctets(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}
	
	public static byte[] stringToUcs2Bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_16BE);
	}
	
	/**
	 * Two decimal digits, swapped into one octet: 23 gives 0x32.
	 */
	public static int toSemiOctets(int value) {
		return ((value % 10) << 4) | ((value / 10) % 10);
	}
	
	/**
	 * Type of number bits of an address type: 0x10 international, 0x50 (80) alphanumeric.
	 */
	public static int getAddressTypeOfNumber(int addressType) {
		return addressType & 0x70;
	}
	
	/**
	 * The alphabet of a data coding scheme: 0 for 7-bit, 4 for 8-bit, 8 for UCS-2, 12 for the
	 * reserved alphabet of the general groups and -1 for the reserved groups 0x80 to 0xBF.
	 */
	public static int getDcsEncoding(int dcs) {
		switch (dcs & 0xF0) {
			case 0xC0:
			case 0xD0:
				return 0;
			case 0xE0:
				return 8;
			case 0xF0:
				return dcs & 0x04;
			default:
				return (dcs & 0x80) == 0 ? dcs & 0x0C : -1;
		}
	}
	
	public static String bytesToHexString(byte[] bytes) {
		return HEX.formatHex(bytes);
	}
	
	public static byte[] hexStringToBytes(String hex) {
		return HEX.parseHex(hex);
	}
}
