/*
 * A DigitalComponent that only records a wire's source, destination, their ports, a length and a
 * name, and otherwise does nothing. Its update, assertMessage and drawSelf are empty. Its port
 * list is always an empty table. Both counters report -1. The four constructors cover each
 * combination of an explicit or a defaulted name and length.
 */
package adam.MetroNet;

import java.awt.Graphics;
import java.util.Hashtable;

public class MetroWirePlaceholder implements DigitalComponent {

	private String source;
	private String destination;
	private String name;
	private int length;
	private String sourcePort;
	private String destPort;
	
	public int getAttempts() {
		// Attempts and blocks are not counted here, so both getters return -1.
		return -1;
	}

	public int getBlocks() {
		return -1;
	}

	public MetroWirePlaceholder(String source, String srcPort, String destination, String dstPort, int length, String name) {
		this.length = length;
		this.source = source;
		this.destination = destination;
		this.name = name;
		sourcePort = srcPort;
		destPort = dstPort;
	}
	
	public MetroWirePlaceholder(String source, String srcPort, String destination, String dstPort, int length) {
		this.length = length;
		this.source = source;
		this.destination = destination;
		// With no name given, the endpoint names are joined, e.g. source "A" and destination "B"
		// give "AB".
		this.name = new String(source + destination);
		sourcePort = srcPort;
		destPort = dstPort;
	}
	
	public MetroWirePlaceholder(String source, String srcPort, String destination, String dstPort, String name) {
		this.source = source;
		this.destination = destination;
		this.name = name;
		// With no length given, the length is 0.
		this.length = 0;
		sourcePort = srcPort;
		destPort = dstPort;
	}
	
	public MetroWirePlaceholder(String source, String srcPort, String destination, String dstPort) {
		this.source = source;
		this.destination = destination;
		this.name = new String(source + destination);
		this.length = 0;
		sourcePort = srcPort;
		destPort = dstPort;
	}
	
	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	public String getDestination() {
		return destination;
	}
	
	public String getSourcePort() {
		return sourcePort;
	}
	
	public String getDestPort() {
		return destPort;
	}
	
	public int getLength() {
		return length;
	}
	
	/**
	 * Every call builds a new DATA_IDLE message whatever port is asked for, and returns null only
	 * if that construction throws a MessageException.
	 */
	public MetroMessage getMessage(String port) {
		MetroMessage retval = null;
		try {
			retval = new MetroMessage(MetroMessage.DATA_IDLE);
		} catch (MessageException e) {
			System.err.println("Message exception caught");
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
		}
		return retval;
	}
	
	public void update() {
		return;
	}

	public void assertMessage(MetroMessage message, String port) {
		return;
	}

	public void drawSelf(Graphics g) {
		return;
	}

	public Hashtable getPortList() {
		Hashtable retval = new Hashtable();
		return retval;
	}
}
