/*
 * Draws a scaled-down view of the whole network and outlines in gray the part currently shown in a
 * zoomed view. moreInit and then setZoomRect must both run before the first paint, because
 * paintComponent reads the drawing helper and the zoom rectangle they set.
 */
package adam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class AdamGlobalPanel extends JPanel {

	AdamDrawNet adn;
	Point zoomedOrigin;
	Dimension zoomedSize;
	
	public void moreInit( AdamDrawNet drawNet ) {
		adn = drawNet;
	}

	/**
	 * Scales the visible rectangle by panel size over canvas size. For example, a 200-wide panel
	 * and a 1000-wide canvas at x -500 give scale 0.2, so the outline starts at x 100.
	 */
	public void setZoomRect( Rectangle viewable, Rectangle canvas ) {
		// Well, we know that the globalCanvas size has a fixed width
		// that should be discovered by calling getWidth or whatever.
		double scaleX = getWidth() / canvas.getWidth();
		double scaleY = getHeight() / canvas.getHeight();
		
		double offsetX = Math.abs( canvas.getX() * scaleX );
		double offsetY = Math.abs( canvas.getY() * scaleY );

		double width = viewable.getWidth() * scaleX;
		double height = viewable.getHeight() * scaleY;
		
		zoomedOrigin = new Point( (int) offsetX, (int) offsetY );
		zoomedSize = new Dimension( (int) width, (int) height);

		this.repaint();
	
	}	

	public void paintComponent( Graphics g ) {
		super.paintComponent(g);
		Rectangle r1 = this.getBounds();
		r1 = new Rectangle( 
			(int) Math.abs( r1.getX() ), 
			(int) Math.abs( r1.getY() ), 
			(int) r1.getWidth(), 
			(int) r1.getHeight() );
		adn.paintNets( g, this.getSize(), false, r1 );
		g.setColor( Color.gray );
		g.drawRect( 
			(int) zoomedOrigin.getX(), (int) zoomedOrigin.getY(), 
			(int) zoomedSize.getWidth(), (int) zoomedSize.getHeight() );

	}
		
}
