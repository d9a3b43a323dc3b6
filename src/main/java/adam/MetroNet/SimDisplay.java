/*
 * Canvas that draws the simulation into one of two off-screen images and copies that image to the
 * screen. Each frame fills white, lets every component draw itself, then draws wires.
 * setComponentList and setWireList must be called before the first paint, because drawing
 * enumerates both tables.
 */
package adam.MetroNet;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;

public class SimDisplay extends Canvas {
	private Hashtable componentsByName;
	private Hashtable wiresByName;
	private Image simImage;
	private Image simImageBack;
	private Graphics simGraphics;
	private Graphics simGraphicsBack;
	private int buffer = 0;
	private Object gfxLockobj = new Object();

	public SimDisplay() {
	}

	public void setComponentList(Hashtable componentList) {
		componentsByName = componentList;
	}

	public void setWireList(Hashtable wireList) {
		wiresByName = wireList;
	}

	/**
	 * Clears a buffer to white over the canvas's current size.
	 */
	synchronized void initImage(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, getSize().width, getSize().height);
	}

	public void paint(Graphics g) {
		update(g);
	}

	public void drawSimImage(Graphics g) {

		DigitalComponent dc = null;
		g.setColor(Color.white);
		g.fillRect(0, 0, getSize().width, getSize().height);

		Enumeration e = componentsByName.elements();
		while (e.hasMoreElements()) {
			dc = (DigitalComponent) e.nextElement();
			dc.drawSelf(g);
		}

		// Wires whose key starts with "_r#v_" pair with the wire stored under the key without that
		// prefix. For each pair only one wire is drawn, so a wire whose key has no prefixed
		// partner is not drawn at all.
		Hashtable revsByName = new Hashtable();
		Hashtable nonrevsByName = new Hashtable();
		Hashtable drawTheseWires = new Hashtable();
		e = wiresByName.keys();

		while (e.hasMoreElements()) {
			String mwKey = (String) e.nextElement();
			if (mwKey.startsWith("_r#v_")) {
				// substring(5) strips the five-character prefix, so "_r#v_AB" files the wire under
				// "AB" next to its partner.
				revsByName.put(mwKey.substring(5), wiresByName.get(mwKey));
			} else {
				nonrevsByName.put(mwKey, wiresByName.get(mwKey));
			}
		}

		try {
			e = revsByName.keys();
			while (e.hasMoreElements()) {
				String comKey = (String) e.nextElement();
				MetroWire mw1 = (MetroWire) revsByName.get(comKey);
				MetroWire mw2 = (MetroWire) nonrevsByName.get(comKey);
				if (mw1 == null || mw2 == null) {
					System.out.println("Bizarre error in wire sorting during repaint\n");
				}
				// The wire whose source currently emits the higher message type wins, and a tie
				// goes to the unprefixed wire mw2.
				if (mw1.getSource().getMessage(mw1.getSourcePort()).getType() >
				mw2.getSource().getMessage(mw2.getSourcePort()).getType()) {
					drawTheseWires.put(comKey, mw1);
				} else {
					drawTheseWires.put(comKey, mw2);
				}
			}
		} catch (MessageException me) {
			System.err.println("Message exception caught");
			System.err.println(me.getClass().getName() + ": " + me.getMessage());
		}

		e = drawTheseWires.elements();
		while (e.hasMoreElements()) {
			dc = (DigitalComponent) e.nextElement();
			dc.drawSelf(g);
		}
	}

	public void update(Graphics g) {
		// Both images are created once, on the first update, at the canvas size at that moment,
		// and keep that size afterwards.
		if (simImage == null) {
			simImage = createImage(getSize().width, getSize().height);
			simImageBack = createImage(getSize().width, getSize().height);
			simGraphics = simImage.getGraphics();
			initImage(simGraphics);
			simGraphicsBack = simImageBack.getGraphics();
			initImage(simGraphicsBack);
		}

		// The lock and the buffer flag make successive frames alternate between the two images, so
		// each frame is drawn into the image not drawn in the previous frame.
		synchronized (gfxLockobj) {
			if (buffer == 0) {
				buffer = 1;
				drawSimImage(simGraphicsBack);
				g.drawImage(simImageBack, 0, 0, this);
			} else {
				buffer = 0;
				drawSimImage(simGraphics);
				g.drawImage(simImage, 0, 0, this);
			}
		}
	}
}
