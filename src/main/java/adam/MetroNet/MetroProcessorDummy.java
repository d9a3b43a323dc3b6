package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Two-in, two-out endpoint whose outputs are reset to empty IDLE_DROP messages every update.
 */
public class MetroProcessorDummy extends MetroEndpointV1 {

	public static final int DIM_X = 30;
	public static final int DIM_Y = 40;
	public static final int PIN_WIDTH = 10;

	private Hashtable inputMessages;
	private Hashtable outputMessages;
	private String name;
	private int gfxOriginX;
	private int gfxOriginY;
	private Color gfxColor;
	private Hashtable gfxPortsByName;

	/** 
	 * Constructor for dummy procs.
	 */
	public MetroProcessorDummy(String name) {
		this.name = name;
		inputMessages = new Hashtable();
		outputMessages = new Hashtable();
		// A throwing message is only logged and construction continues, possibly leaving some port
		// entries out.
		try {
			inputMessages.put("i0", new MetroMessage(MetroMessage.IDLE_DROP)); // Blank for now...
			inputMessages.put("i1", new MetroMessage(MetroMessage.IDLE_DROP)); // Blank for now...
			outputMessages.put("o0", new MetroMessage(MetroMessage.IDLE_DROP)); // Blank for now...
			outputMessages.put("o1", new MetroMessage(MetroMessage.IDLE_DROP)); // Blank for now...
		} catch (MessageException e) {
			System.err.println("Message exception caught");
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
		}
		// Fill in some graphics defaults...
		gfxOriginX = 0;
		gfxOriginY = 0;
		gfxColor = new Color(80,80,80);
		gfxPortsByName = gfxUpdatePorts();
	}

	/**
	* This method returns a hashtable containing ALL the graphics ports (both input and output)
	* for this sucker with the port names as the keys and the port locations as the data.
	*/
	public Hashtable gfxUpdatePorts() {
		// Same-numbered input and output share one point on the right edge: x = origin+30, y =
		// origin+13 or +26 (40/3 truncates to 13).
		Hashtable ht = new Hashtable();
		for (int i = 0; i < 2; i++) {
			ht.put(new String("i" + i), new Point(gfxOriginX + DIM_X, gfxOriginY + ((i + 1) * (DIM_Y / 3))));
			ht.put(new String("o" + i), new Point(gfxOriginX + DIM_X, gfxOriginY + ((i + 1) * (DIM_Y / 3))));
		}
		return ht;
	}
	/**
	 * This is the graphics routine, for now...
	 */
	public void drawSelf(Graphics g) {
		// First draw a box
		int i;
		g.setColor(gfxColor);
		g.fillRect(gfxOriginX, gfxOriginY, (DIM_X - PIN_WIDTH), DIM_Y); // leaves PIN_WIDTH for the pins.
		g.setColor(Color.black);
		g.drawRect(gfxOriginX, gfxOriginY, (DIM_X - PIN_WIDTH), DIM_Y);
		// Then add the pins
		for (i = 1; i < 3; i++) {
			// Pins at y offsets 13 and 26, matching the points from gfxUpdatePorts.
			g.drawLine(
				gfxOriginX + (DIM_X - PIN_WIDTH),
				gfxOriginY + i * (DIM_Y / 3),
				gfxOriginX + DIM_X,
				gfxOriginY + i * (DIM_Y / 3));
		}
		// The origin is the text baseline, so the name sits just above the box.
		g.drawString(name, gfxOriginX, gfxOriginY);
	}

	/**
	 * Method to move the object graphically.
	 */
	public void setGfxOrigin(int x, int y) {
		gfxOriginX = x;
		gfxOriginY = y;
		// Port points are absolute, so every move must recompute them.
		gfxPortsByName = gfxUpdatePorts();
	}

	/**
	 * Method to change the object's color graphically.
	 */
	public void setGfxColor(int r, int g, int b) {
		Color clr = new Color(r, g, b);
		gfxColor = clr;
	}

	/**
	 * Returns the origin for the graphical representation.
	 */
	public int getGfxOriginX() {
		return gfxOriginX;
	}

	/**
	 * Returns the origin for the graphical representation.
	 */
	public int getGfxOriginY() {
		return gfxOriginY;
	}

	/**
	 * Returns the color of the graphical element.
	 */
	public String getColor() {
		// Color.toString form, e.g. java.awt.Color[r=80,g=80,b=80] for the default.
		return gfxColor.toString();
	}
	/**
	 *  Returns the name of this entity.
	 */
	public String getName() {
		return name;
	}
	/**
	 * This method returns a hashtable containing ALL the ports (both input and output)
	 * for this entity.
	 */
	public Hashtable getPortList() {
		// The table gfxUpdatePorts built, with keys i0, i1, o0 and o1 mapped to Points.
		return gfxPortsByName;
	}

	/**
	 * This realizes the fiction that the board chip maintains port lists, and thus
	 * registers, internally.  Since we are trying to simulate what the real board chip would
	 * do, we implement it as such.  Here getMessage allows us to extract any message whatsoever
	 * from the endpoint's wires.
	 */
	public MetroMessage getMessage(String port) throws MessageException {
		// Only o0 and o1 are readable. Any other name throws.
		if (!outputMessages.containsKey(port))
			throw new MessageException("Illegal port requested on getMessage");
		return (MetroMessage) outputMessages.get(port);
	}

	/**
	 * This does work between clock cycles e.g. changing internal outputMessages Register values
	 */
	public void update() {
		// Both output ports are refreshed with empty-payload messages.
		try {
			// Outputs are replaced on every call, whatever was asserted on the inputs.
			MetroMessage mm = new MetroMessage(MetroMessage.IDLE_DROP);
			Vector pl = new Vector();
			mm.setPayload(pl);
			outputMessages.put("o0", mm);
			MetroMessage mm2 = new MetroMessage(MetroMessage.IDLE_DROP);
			pl.removeAllElements();
			mm2.setPayload(pl);
			outputMessages.put("o1", mm2);
		} catch (MessageException e) {
			System.err.println("Message exception caught");
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * This realizes the fiction that the board chip maintains port lists, and thus
	 * registers, internally.  Since we are trying to simulate what the real board chip would
	 * do, we implement it as such.  Here assertMessage allows us to send any message whatsoever
	 * into the endpoint on any port.
	 */
	public void assertMessage(MetroMessage message, String port) throws MessageException {
		// Only i0 and i1 are accepted. A new message replaces the previous one on that port.
		if (!inputMessages.containsKey(port))
			throw new MessageException("Illegal port requested on assertMessage");
		inputMessages.put(port, message);
	}

}
