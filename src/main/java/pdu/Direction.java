/*
 * Marks a Message as inbound or outbound; fixed once in its constructor.
 */
package pdu;

public enum Direction {
	Inbound, Outbound
}
