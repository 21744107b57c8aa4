/*
 * The type of Message's settable encoding field: Enc7, Enc8 or EncUcs2.
 */
package pdu;

public enum Encoding {
	Enc7, Enc8, EncUcs2
}
