/*
 * Counts long samples into fixed-width buckets on both sides of a center value and draws them as a
 * Swing bar chart. put() grows one of two bucket-count vectors, one for values at or above the
 * center and one for values below it. paintComponent() reads both vectors to lay bars out left to
 * right in value order, scaled to the tallest bucket. WIDTH and HEIGHT set the drawing extent
 * apart from the panel's own size, and the Scrollable methods snap scrolling to multiples of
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

public class Histogram extends JPanel implements Scrollable {
    /**
     * Counts for values at or above histoCenter; index k covers histoCenter + k*bucketRange up to,
     * but not including, histoCenter + (k+1)*bucketRange.
     */
    private Vector dataGTEcenter;
    /**
     * Counts for values below histoCenter, indexed outward: index 0 is the bucket just below the
     * center.
     */
    private Vector dataLTcenter;
    /**
     * Highest bucket index put() will create; farther values are all counted in this last bucket,
     * so each vector holds at most maxBuckets + 1 entries.
     */
    public final static int maxBuckets = 5000;
    private int bucketRange;
    private long histoCenter;

    private int WIDTH;
    private int HEIGHT;
    private String title;
    private String Xlabel;
    private String Ylabel;


    private static final int MARGIN = 20;

    private static final int TICKWIDTH = 4;

    public Histogram( int newBucketRange, int newHistoCenter )
    {
        dataGTEcenter = new Vector();
        dataLTcenter = new Vector();
        title = new String ( "histogram");
        Xlabel = new String( "buckets");
        Ylabel = new String( "events");
        WIDTH = 300; HEIGHT = 200;
        // A range below 1 is raised to 1, which keeps the divisions in put() from dividing by
        // zero.
        if ( newBucketRange < 1)
            bucketRange = 1;
        else
            bucketRange = newBucketRange;
        histoCenter = newHistoCenter;
    } /* constructor */

    /*
    ** default histogram: centered on 8, range = 1
    */
    public Histogram()
    {
        dataGTEcenter = new Vector();
        dataLTcenter = new Vector();
        title = new String ( "histogram");
        Xlabel = new String( "buckets");
        Ylabel = new String( "events");
        WIDTH = 300; HEIGHT = 200;
        bucketRange = 1;
        histoCenter = 8;
    } /* constructor */

    public void setTitle(String s) { title = s; return; }

    public void setLabels(String X, String Y) {
        Xlabel = X; Ylabel = Y;
        return;
    }

    /**
     * Changes only the extent paintComponent() draws into; it overrides Component.resize(int, int)
     * without calling the superclass, so the panel's bounds are left as they are.
     */
    public void resize( int w, int h)
    {
        WIDTH = w; HEIGHT = h;
    }

    public void put(long value) {
        if ( value >= histoCenter) {
            long distance = value - histoCenter;
            long bucket = distance / bucketRange;
            if ( bucket > maxBuckets) bucket = maxBuckets;
            // Pads with zero counts until the vector is long enough to index bucket, so skipped
            // buckets read as zero.
            while ( dataGTEcenter.size() <= bucket) {
                dataGTEcenter.add( new Long( 0 ));
            }
            Long tempVal = ( Long ) dataGTEcenter.get( (int) bucket);
            tempVal = new Long( tempVal.longValue() + 1);
            dataGTEcenter.set( (int) bucket, tempVal);
        } else {
            // The extra minus one puts histoCenter - 1 in bucket 0; with center 8 and range 2,
            // values 7 and 6 land in bucket 0 and value 5 in bucket 1.
            long distance = histoCenter - value - 1;
            long bucket = distance / bucketRange;
            if ( bucket > maxBuckets) bucket = maxBuckets;
            while ( dataLTcenter.size() <= bucket) {
                dataLTcenter.add( new Long( 0 ));
            }
            Long tempVal = ( Long ) dataLTcenter.get( (int) bucket);
            tempVal = new Long( tempVal.longValue() + 1);
            dataLTcenter.set( (int) bucket, tempVal);
        }
        return;
    } /* put */

    public void paintComponent( Graphics g )
    {
        super.paintComponent( g);
        g.setFont( new Font( "Courier", 0, 11));
        g.setColor( Color.lightGray);
        g.fillRect( 0, 0, WIDTH, HEIGHT);
        g.setColor( Color.black);

        //FIXME: centered labels
        g.drawString( title, WIDTH/4, (int) ( (g.getFont().getSize() + 2 ) * 1.05));
        g.drawString( Xlabel, WIDTH/2, HEIGHT - 5);
        g.drawString( Ylabel, 5, (int) ( (g.getFont().getSize() + 2 ) * 1.05));

        // Sorting a copy of the counts leaves the largest count last, while the vector itself
        // keeps bucket order.
        Object[] toSort = dataGTEcenter.toArray();
        Arrays.sort( toSort);
        Long maxGTE = new Long( 0);
        int numGTEelem;
        if ( toSort.length > 0 ) {
            maxGTE = (Long) toSort[ toSort.length - 1];
            numGTEelem = toSort.length;
        } else numGTEelem = 0;
        toSort = dataLTcenter.toArray();
        Arrays.sort( toSort);
        Long maxLT = new Long( 0);
        int numLTelem;
        if ( toSort.length > 0 ) {
            maxLT = ( Long) toSort[ toSort.length - 1];
            numLTelem = toSort.length;
        } else numLTelem = 0;

        int totalElem = numGTEelem + numLTelem;
        // Lowest and highest values the bars cover; with center 8, range 2, two buckets below and
        // three above, lowIndex is 4 and highIndex is 13.
        int lowIndex;
        if ( numLTelem == 0)
            lowIndex = (int) histoCenter ;
        else
            lowIndex = (int) histoCenter - ( numLTelem*bucketRange) ;

        int highIndex;
        if ( numGTEelem == 0)
            highIndex = (int) histoCenter - 1;
        else
            highIndex = (int) histoCenter + ( numGTEelem*bucketRange) - 1 ;

        long maxH;
        if ( maxGTE > maxLT) maxH = maxGTE;
        else maxH = maxLT;

        int rectIndex = 0;
        int rectH = HEIGHT - ( MARGIN * 2);
        int drawRange = WIDTH - ( MARGIN * 2);

        int elemIndex = 0;

        g.setColor( Color.green);
        // Nothing is drawn with no buckets or all-zero counts, which also keeps drawRange /
        // totalElem from dividing by zero.
        if ((totalElem> 0) && ( maxH > 0)) {
            // buckets below the center, farthest first
            for ( int i = numLTelem - 1; i >= 0; i-- ) {
                // Each bar gets drawRange / totalElem pixels by integer division, so the bars can
                // stop short of the axis end, and widths become zero once there are more buckets
                // than pixels.
                int x = MARGIN + ( drawRange / totalElem) * elemIndex ;
                int w = ( drawRange / totalElem);
                int h = (int) ( ((float) ( HEIGHT - (MARGIN * 2)) / maxH) * ((Long) dataLTcenter.get( i)).longValue() );
                int y = HEIGHT - MARGIN - h ;
                // One pixel is trimmed from each dimension larger than TICKWIDTH/2 so neighbouring
                // bars do not touch.
                if ( h > TICKWIDTH/2) h--;
                if ( w > TICKWIDTH/2) w--;
                g.setColor( Color.black);
                g.drawRect( x, y, w, h);
                g.setColor( Color.green);
                g.fillRect( x, y, w, h);
                elemIndex++;
            }
            // Buckets at or above the center follow from bucket 0 outward, continuing left to
            // right in increasing value.
            for ( int i = 0 ; i < numGTEelem; i++ ) {
                int x = MARGIN + ( drawRange / totalElem) * elemIndex ;
                int w = ( drawRange / totalElem);
                int h = (int) ( ((float) ( HEIGHT - (MARGIN * 2)) / maxH) * ((Long) dataGTEcenter.get( i)).longValue() );
                int y = HEIGHT - MARGIN - h ;
                if ( h > TICKWIDTH/2) h--;
                if ( w > TICKWIDTH/2) w--;
                g.setColor( Color.black);
                g.drawRect( x, y, w, h);
                g.setColor( Color.green);
                g.fillRect( x, y, w, h);
                elemIndex ++;
            }
        }
        g.setColor(Color.black);
        g.drawLine( MARGIN, MARGIN + rectH, MARGIN, MARGIN);
        // Each pass adds rectH/10 and then 1, so the step is never zero; at the default height
        // rectH is 160, giving a tick every 17 pixels, ten in all.
        for ( int i = 0; i < rectH; i+= rectH/10, i++ ) {
            g.drawLine( MARGIN, MARGIN + rectH - i, MARGIN + TICKWIDTH, MARGIN + rectH - i );
        }
        g.drawLine( MARGIN, MARGIN + rectH, MARGIN + drawRange, MARGIN+ rectH);
        for ( int i = 0; i < drawRange; i+= drawRange/10, i++ ) {
            g.drawLine( MARGIN + i, MARGIN + rectH, MARGIN + i, MARGIN + rectH - TICKWIDTH );
        }
        // The largest count labels the top of the y axis; the bottom corners carry lowIndex and
        // highIndex, the latter right-aligned by measuring its rendered width.
        g.drawString( Long.toString( maxH), MARGIN/4, (int) ( g.getFont().getSize() *  1.1 * 2));
        g.drawString( Integer.toString( lowIndex) + ", 0", MARGIN/4, HEIGHT - MARGIN/4);
        String hi = Integer.toString( highIndex);
        char[] hic = hi.toCharArray();
        Rectangle2D rHic = g.getFontMetrics().getStringBounds( hic, 0, hic.length, g);
        g.drawString( Integer.toString ( highIndex), (int) (WIDTH - rHic.getWidth() - MARGIN), HEIGHT - MARGIN/4);

        return;
    } /* paintComponent */

    public Dimension getPreferredScrollableViewportSize( )  {
        return getPreferredSize();
    }

    /**
     * Returns the distance to the previous or next multiple of maxUnitIncrement; with 10 and
     * position 23 that is 3 backwards and 7 forwards, and at position 20 backwards it is a full
     * 10.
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
     * A block scroll moves one visible extent less one unit, so a strip of the old view stays on
     * screen.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation, int direction) {
        if (orientation == SwingConstants.HORIZONTAL)
        return visibleRect.width - maxUnitIncrement;
        else
        return visibleRect.height - maxUnitIncrement;
    }

    /**
     * Returning false means the viewport does not force the panel to its own width or height.
     */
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
