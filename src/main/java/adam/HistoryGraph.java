/*
 * Keeps a fixed-length window of the latest long samples and plots them as a Swing time series.
 * put() shifts the newest sample in at index 0, drops the oldest and refreshes lastMax.
 * paintComponent() uses lastMax to scale every point into a fixed 300 by 200 drawing area, with
 * the newest sample at the right edge. The Scrollable methods snap scrolling to multiples of
 * maxUnitIncrement.
 */
package adam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/***
 * Graph of the most recent values of a series.
 */
public class HistoryGraph extends JPanel implements Scrollable {

    /**
     * Samples newest first; the constructors pre-fill it with seriesLength zeros, and put() adds
     * one and removes one, so it stays seriesLength long.
     */
    private Vector data;
    
    private int seriesLength;
    
    /**
     * Largest value in data after the last put(), or 0 before any; the vertical scale is 160 /
     * lastMax pixels per unit.
     */
    private long lastMax;

    public static final int WIDTH = 300;
    public static final int HEIGHT = 200;
    private String title;
    private String Xlabel;
    private String Ylabel;
    
    private static final int MARGIN = 20;

    private static final int TICKWIDTH = 4;
    
    public HistoryGraph(int length) {
        seriesLength = length;
        data = new Vector();
        lastMax = 0l;
        for (int i = 0; i < seriesLength; i++) {
            data.add( new Long( 0 ));
        }
        title = new String( "history");
        Xlabel = new String( "time");
        Ylabel = new String( "amount");
    } /* constructor */

    public HistoryGraph() {
        seriesLength = 128;
        data = new Vector();
        lastMax = 0l;
        for (int i = 0; i < seriesLength; i++) {
            data.add( new Long( 0 ));
        }
        title = new String( "history");
        Xlabel = new String( "time");
        Ylabel = new String( "amount");
    } /* constructor */

    /***
     * Store thing into series for drawing.
     * @param entry
     */
    public void put(long entry) {
                    // Inserting at 0 moves every sample one place older, and removing index
                    // seriesLength drops the one that falls off the end.
                    data.insertElementAt( new Long( entry), 0);
            data.removeElementAt( seriesLength);
            /* always a max... */
            Object[] toSort = data.toArray();
            // Sorting a copy finds the maximum over the whole window, so a large value holds the
            // scale until seriesLength further puts push it out.
            Arrays.sort(toSort);
            lastMax = ((Long) toSort[toSort.length -1]).longValue();
    } /* put */


    public void paintComponent( Graphics g ) {
        super.paintComponent(g);
        g.setFont( new Font( "Courier", 0, 11));
        g.setColor( Color.lightGray);
        g.fillRect( 0, 0, WIDTH, HEIGHT);
        g.setColor( Color.black);

        //FIXME: centered labels, automatic size, use of BufferedImage to make quick...
        
        g.drawString( title, 75, (int) ( (g.getFont().getSize() + 2 ) * 1.05));
        g.drawString( Xlabel, 150, 195);
        g.drawString( Ylabel, 5, (int) ( (g.getFont().getSize() + 2 ) * 1.05));

        int rectIndex = 0;
        // 160 and 260 are the fixed 200 by 300 size less a 20-pixel margin each side; the literals
        // 160, 180 and 195 below assume the same size.
        int rectH = HEIGHT - 40;
        int drawRange = WIDTH - 40;

        int elemIndex = 0;

        // A window with no positive value draws no points.
        if ( lastMax > 0) {
            // Walking from the oldest index down to 0 places the newest sample rightmost; with the
            // default 128 samples each point is 260 / 128 = 2 pixels wide.
            for ( int i = seriesLength - 1; i >= 0; i-- ) {
                int x = MARGIN + ( drawRange / seriesLength) * elemIndex ;
                int w = ( drawRange / seriesLength);
                int h = (int) ( ((float) 160 / lastMax) * ((Long) data.get( i)).longValue() );
                int y = 180 - h ;
                // Each sample is drawn as a 2-pixel high mark at its height rather than as a
                // filled bar.
                h = 2;
                g.setColor( Color.magenta);
                g.fillRect( x, y, w, h);
                elemIndex++;
            }
        }
        g.setColor(Color.black);
        g.drawLine( MARGIN, MARGIN + rectH, MARGIN, MARGIN);
        // The step is rectH/10 + 1, which is 17 here and 27 on the x axis, giving ten ticks on
        // each.
        for ( int i = 0; i < rectH; i+= rectH/10, i++ ) {
            g.drawLine( MARGIN, MARGIN + rectH - i, MARGIN + TICKWIDTH, MARGIN + rectH - i );
        }
        g.drawLine( MARGIN, MARGIN + rectH, MARGIN + drawRange, MARGIN+ rectH);
        for ( int i = 0; i < drawRange; i+= drawRange/10, i++ ) {
            g.drawLine( MARGIN + i, MARGIN + rectH, MARGIN + i, MARGIN + rectH - TICKWIDTH );
        }

        g.drawString( Long.toString( lastMax), MARGIN/4, (int) ( g.getFont().getSize() *  1.1 * 2));
        // The left end is labelled seriesLength samples before the newest, which is marked t at
        // the right.
        g.drawString( "t + " + new Integer( seriesLength).toString() + ", 0", MARGIN/4, 195);
        String hi = new String( "t");
        char[] hic = hi.toCharArray();
        Rectangle2D rHic = g.getFontMetrics().getStringBounds( hic, 0, hic.length, g);
        g.drawString( new String ("t"), (int) (WIDTH - rHic.getWidth() - MARGIN), 195);
        return;
    } /* paintComponent */

    public void setTitle(String s) { title = s; return; }

    public void setLabels(String X, String Y) {
        Xlabel = X; Ylabel = Y;
        return;
    } /* setLabels */

    // Methods required by the Scrollable interface.

    public Dimension getPreferredScrollableViewportSize( )  {
        return getPreferredSize();
    }

    /**
     * Returns the distance to the nearest multiple of maxUnitIncrement in the scroll direction, or
     * a full unit when already on one going backwards.
     */
    public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation,
                                           int direction) {
        //Get the current position.
        int currentPosition = 0;
        if (orientation == SwingConstants.HORIZONTAL)
            currentPosition = visibleRect.x;
        else
            currentPosition = visibleRect.y;

        //Return the number of pixels between currentPosition
        //and the nearest tick mark in the indicated direction.
        if (direction < 0) {
            int newPosition = currentPosition -
                ( currentPosition / maxUnitIncrement )
                * maxUnitIncrement;
            return (newPosition == 0) ? maxUnitIncrement : newPosition;
        } else {
            return ( ( currentPosition / maxUnitIncrement ) + 1 )
                * maxUnitIncrement
                - currentPosition;
        }
    } /* getScrollableUnitIncrement */

    /**
     * A block scroll moves one visible extent less one unit.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation, int direction) {
        if (orientation == SwingConstants.HORIZONTAL)
            return visibleRect.width - maxUnitIncrement;
        else
            return visibleRect.height - maxUnitIncrement;
    }

    public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    private int maxUnitIncrement = 10;
    
    public void setMaxUnitIncrement(int pixels) {
        maxUnitIncrement = pixels;
    }

}
