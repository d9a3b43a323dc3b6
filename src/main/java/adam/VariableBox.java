/*
 * A Swing panel that paints a fixed two-column table of simulator statistics: a label on the left
 * and the value of a public counter field on the right. Other code writes the counters directly,
 * and the values are read only when the panel paints. The panel's preferred size is fixed in the
 * constructor from the row count. The Scrollable methods let it sit in a scroll pane at that size,
 * with line scrolling snapped to a pixel grid.
 */
package adam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class VariableBox extends JPanel implements Scrollable {
	/**
	 * All counters are public and are read only by paintComponent. Nothing here calls repaint, so
	 * a new value appears only when the panel is next painted.
	 */
	public long cycles;
	public long pqfProgrammedReadTotal;
	public long pqfProgrammedReadStalled;
	public long pqfTotalReadReqs;
	public long pqfStalledReadReqs;
	public long pqfReadReqWO;
	public long pqfTotalWriteReqs;
	public long pqfTotalStalledWriteReqs;
	public long pqfProgrammedWriteTotal;
	public long pqfProgrammedWriteStalled;
	public long pqfWasted;
	public long eMemMagicMerge;
	public long schedNumThreads;
	public long eMemContextCount;
	public long eMemMemoryAllocated;
	public long pNodeRunCycles;
	public long pNodeStallCycles;
	/**
	 * Counters from here on are zeroed in their declarations, and the ones above are zeroed in the
	 * constructor, so every counter starts at 0 either way.
	 */
	public long pNodeRealStallCycles = 0;
	public long pNodeWoMapCheats = 0;

	public long niPqfSendReqsTotalWords = 0;
	public long niPqfSendReqsTotal = 0;
	public long niPqfSendReqsDeniedWords = 0;
	public long niPqfSendReqsDenied = 0;
	// write to network interface from PQF
	public long niPqfWriteReqsTotalWords = 0;
	public long niPqfWriteReqsTotal = 0;
	public long niPqfWriteReqsDeniedWords = 0;
	public long niPqfWriteReqsDenied = 0;
	// send from network interface to transport layer
	public long niXportSendReqsTotalWords = 0;
	public long niXportSendReqsTotal = 0;
	public long niXportSendReqsDeniedWords = 0;
	public long niXportSendReqsDenied = 0;
	// send requests looped back to the node
	public long niLoopBackReqs = 0;
	// outgoing requests put in outgoing queue together
	public long niCombinedOutgoingMessages = 0;
	// cutthrough requests to preferred memory
	public long niCutThroughs = 0;
	public long memWordsAllocated = 0;
	public long memAllocPtr = 0;
	public long memLoadReqs = 0;
	public long memStoreReqs = 0;
	public long memPeakPendingReqs = 0;

	/**
	 * Peak values are ints. Most are shown through Integer, but the two environment-memory
	 * bandwidth peaks are widened to long when drawn.
	 */
	public int pqfPendingReqsPeak = 0;
	public int pqfActiveLinesPeak = 0;
	public int eMemWriteBWPeak = 0;
	public int eMemReadBWPeak = 0;
	public int niSendReqsFromPqfPeak = 0;
	public int niWritePortUtilPeak = 0;
	public int niLoopBacksPeak = 0;
	// peak queue depths
	public int niPqfWriteQueueDepthPeak = 0;
	public int niXportWriteQueueDepthPeak = 0;
	public int niCutThroughWriteQueueDepthPeak = 0;

	/**
	 * Set once in the constructor and used both as the preferred size and as the area that
	 * paintComponent fills with the background colour.
	 */
	protected int WIDTH, HEIGHT;

	/**
	 * Must equal the number of rows paintComponent draws, blank spacer rows included; it currently
	 * draws 56 rows. Adding a row without raising this makes the preferred height too short.
	 */
	private int numVars;
	private String title;
	private Font dwgFont;
	private JPanel dwgPanel;

	/**
	 * Also the baseline of the first row; labels start at MARGIN-5 = 15 pixels from the left.
	 */
	private static final int MARGIN = 20;
	private static final int COLSPACE = 20;
	private static final int DEFAULTFONTSIZE = 12;

	/**
	 * Pixel grid that line scrolling snaps to; the unit-increment arithmetic divides by it.
	 */
	private int maxUnitIncrement = 10;

	public VariableBox() {
		numVars = 56;

		dwgFont = new Font("Courier", Font.PLAIN, 11);

		WIDTH = 380;
		// Budgets 1.2 times (font size + 2) per row at the default size: (int)(56*14*1.2) + 20 =
		// 940 + 20 = 960 pixels.
		HEIGHT = (int)((numVars*(DEFAULTFONTSIZE+2)) *1.2) + MARGIN;

		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		this.revalidate();

		title = new String("variables");

		cycles = 0;
		pqfProgrammedReadTotal = 0;
		pqfProgrammedReadStalled = 0;
		pqfTotalReadReqs = 0;
		pqfStalledReadReqs = 0;
		pqfReadReqWO = 0;
		pqfTotalWriteReqs = 0;
		pqfTotalStalledWriteReqs = 0;
		pqfProgrammedWriteTotal = 0;
		pqfProgrammedWriteStalled = 0;
		pqfWasted = 0;
		eMemMagicMerge = 0;
		schedNumThreads = 0;
		eMemContextCount = 0;
		eMemMemoryAllocated = 0;
		pNodeRunCycles = 0;
		pNodeStallCycles = 0;
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		dwgFont = new Font("Courier", Font.PLAIN, 11);
		g.setFont(dwgFont);
		// With the 11-point font this is (int)(13*1.2) = 15 pixels, less than the 16.8 per row
		// budgeted in HEIGHT. The last row's baseline, at 20 + 55*15 = 845, therefore stays inside
		// 960.
		int yIncrement = (int)((g.getFont().getSize() + 2) * 1.2);
		int xOffset = MARGIN-5;
		int yOffset = MARGIN;
		// The value column's x position is the measured width of this sample label plus MARGIN and
		// COLSPACE. A label drawn wider than the sample would run into its value.
		String hi = "this is the maximal width string    ";		// add a little extra for some separation
		char[] hic = hi.toCharArray();
		Rectangle2D rHic = g.getFontMetrics().getStringBounds(hic, 0,
				hic.length, g);
		int xOffset2 = (int)(rHic.getWidth()) + MARGIN + COLSPACE;
		g.setColor(Color.lightGray);
		// Fills the fixed WIDTH by HEIGHT area rather than the current component bounds.
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.black);
		// Each row draws its label at xOffset and its value at xOffset2 on the same baseline, then
		// advances one yIncrement. Rows that draw only spaces separate the groups.
		g.drawString("Cycles simulated: ", xOffset, yOffset);
		g.drawString((new Long(cycles)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Programmed Read Total: ", xOffset, yOffset);
		g.drawString((new Long(pqfProgrammedReadTotal)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Programmed Reads Stalled: ", xOffset, yOffset);
		g.drawString((new Long(pqfProgrammedReadStalled)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Total Read Requests: ", xOffset, yOffset);
		g.drawString((new Long(pqfTotalReadReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF StalledReadRequests: ", xOffset, yOffset);
		g.drawString((new Long(pqfStalledReadReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Read Requests to write-only Q: ", xOffset, yOffset);
		g.drawString((new Long(pqfReadReqWO)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Total Write Requests: ", xOffset, yOffset);
		g.drawString((new Long(pqfTotalWriteReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Total Stalled Write Reqs: ", xOffset, yOffset);
		g.drawString((new Long(pqfTotalStalledWriteReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Programmed Write Total: ", xOffset, yOffset);
		g.drawString((new Long(pqfProgrammedWriteTotal)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Programmed Write Stalled: ", xOffset, yOffset);
		g.drawString((new Long(pqfProgrammedWriteStalled)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Wasted Cycles: ", xOffset, yOffset);
		g.drawString((new Long(pqfWasted)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Pending Reqs Peak: ", xOffset, yOffset);
		g.drawString((new Integer(pqfPendingReqsPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("PQF Active Lines Peak: ", xOffset, yOffset);
		g.drawString((new Integer(pqfActiveLinesPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString(" ", xOffset, yOffset);
		yOffset += yIncrement;
		g.drawString("Env Memory Magic Merges: ", xOffset, yOffset);
		g.drawString((new Long(eMemMagicMerge)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Env Memory Context Count: ", xOffset, yOffset);
		g.drawString((new Long(eMemContextCount)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Env Memory Memory Allocated: ", xOffset, yOffset);
		g.drawString((new Long(eMemMemoryAllocated)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Env Memory Write BW Peak: ", xOffset, yOffset);
		g.drawString((new Long(eMemWriteBWPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Env Memory Read BW Peak: ", xOffset, yOffset);
		g.drawString((new Long(eMemReadBWPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString(" ", xOffset, yOffset);
		yOffset += yIncrement;
		g.drawString("Scheduler Number of Threads: ", xOffset, yOffset);
		g.drawString((new Long(schedNumThreads)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Processor Node Run Cycles: ", xOffset, yOffset);
		g.drawString((new Long(pNodeRunCycles)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Processor Node Unutilized Cycles: ", xOffset, yOffset);
		g.drawString((new Long(pNodeStallCycles)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Processor Node Utilization %: ", xOffset, yOffset);
		// Utilization is (run - unutilized) / run * 100 and shows 0.0 when run is 0. For example,
		// 200 run and 50 unutilized cycles give 75.0.
		g.drawString((new Double((pNodeRunCycles == 0 ? 0d : (double)(pNodeRunCycles-pNodeStallCycles)/(double)(pNodeRunCycles)*100d))).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Processor Node Stall Cycles: ", xOffset, yOffset);
		g.drawString((new Long(pNodeRealStallCycles)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Processor Node Run/Stall %: ", xOffset, yOffset);
		// The denominator is the utilized cycles (run - unutilized), and real stalls are
		// subtracted in the numerator; the result is 0.0 when that denominator is 0. For example,
		// run 200, unutilized 50 and real stalls 30 give (150-30)/150*100 = 80.0.
		g.drawString((new Double((pNodeRunCycles-pNodeStallCycles == 0 ? 0d : (double)(pNodeRunCycles-pNodeStallCycles-pNodeRealStallCycles)/(double)(pNodeRunCycles-pNodeStallCycles)*100d))).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Processor Node WO map cheats: ", xOffset, yOffset);
		g.drawString((new Long(pNodeWoMapCheats)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("  ", xOffset, yOffset);
		yOffset += yIncrement;
		g.drawString("NI: words reqd by PQF to send: ", xOffset, yOffset);
		g.drawString((new Long(niPqfSendReqsTotalWords)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI: reqs by PQF to send: ", xOffset, yOffset);
		g.drawString((new Long(niPqfSendReqsTotal)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI: words denied by PQF to send: ", xOffset, yOffset);
		g.drawString((new Long(niPqfSendReqsDeniedWords)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI: reqs denied by PQF to send: ", xOffset, yOffset);
		g.drawString((new Long(niPqfSendReqsDenied)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->PQF writes reqd, words: ", xOffset, yOffset);
		g.drawString((new Long(niPqfWriteReqsTotalWords)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->PQF writes requested: ", xOffset, yOffset);
		g.drawString((new Long(niPqfWriteReqsTotal)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->PQF writes denied, words: ", xOffset, yOffset);
		g.drawString((new Long(niPqfWriteReqsDeniedWords)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->PQF writes denied: ", xOffset, yOffset);
		g.drawString((new Long(niPqfWriteReqsDenied)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->Xport layer send reqs, words: ", xOffset, yOffset);
		g.drawString((new Long(niXportSendReqsTotalWords)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->Xport layer send reqs: ", xOffset, yOffset);
		g.drawString((new Long(niXportSendReqsTotal)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->Xport layer send words denied: ", xOffset, yOffset);
		g.drawString((new Long(niXportSendReqsDeniedWords)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI->Xport layer send reqs denied: ", xOffset, yOffset);
		g.drawString((new Long(niXportSendReqsDenied)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI send reqs looped back to node: ", xOffset, yOffset);
		g.drawString((new Long(niLoopBackReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI % of requests loopedback: ", xOffset, yOffset);
		// The loopback share is measured against accepted sends (total minus denied) and shows 0
		// when none were accepted. It is computed in float with "%" appended: for example, 100
		// sent, 20 denied and 10 looped back give 12.5%.
		g.drawString(((new Float(niPqfSendReqsTotal-niPqfSendReqsDenied == 0 ? 0f : (float)(niLoopBackReqs)/(float)(niPqfSendReqsTotal-niPqfSendReqsDenied)*100f)).toString()).concat("%"), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI reqs combined in outgoing queue: ", xOffset, yOffset);
		g.drawString((new Long(niCombinedOutgoingMessages)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI cutthrough reqs to pref. memory: ", xOffset, yOffset);
		g.drawString((new Long(niCutThroughs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI send reqs from pqf peak: ", xOffset, yOffset);
		g.drawString((new Integer(niSendReqsFromPqfPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI write port util peak: ", xOffset, yOffset);
		g.drawString((new Integer(niWritePortUtilPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI loop backs peak: ", xOffset, yOffset);
		g.drawString((new Integer(niLoopBacksPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI -> PQF write queue depth peak: ", xOffset, yOffset);
		g.drawString((new Integer(niPqfWriteQueueDepthPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI -> Xport write queue depth peak: ", xOffset, yOffset);
		g.drawString((new Integer(niXportWriteQueueDepthPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("NI cut through path queue depth peak: ", xOffset, yOffset);
		g.drawString((new Integer(niCutThroughWriteQueueDepthPeak)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString(" ", xOffset, yOffset);
		yOffset += yIncrement;
		g.drawString("Memory words allocated: ", xOffset, yOffset);
		g.drawString((new Long(memWordsAllocated)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Memory allocation pointer value: ", xOffset, yOffset);
		g.drawString((new Long(memAllocPtr)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Memory load requests: ", xOffset, yOffset);
		g.drawString((new Long(memLoadReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Memory store requests: ", xOffset, yOffset);
		g.drawString((new Long(memStoreReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
		g.drawString("Memory peak pending requests: ", xOffset, yOffset);
		g.drawString((new Long(memPeakPendingReqs)).toString(), xOffset2, yOffset);
		yOffset += yIncrement;
	}

	public void setTitle(String newTitle) {
		title = newTitle;
	}


	/*
	 *	methods from Scrollable
	 */
	public Dimension getPreferredScrollableViewportSize() {
		// The viewport asks for the full fixed size (380 by 960), and the enclosing scroll pane
		// clips it to the space it actually has.
		return getPreferredSize();
	}

	/**
	 * Returns the pixel distance to the next multiple of maxUnitIncrement in the scroll direction.
	 * With 10, a view at y = 23 moves 3 up or 7 down. At y = 30 the up case gets remainder 0 and
	 * takes a full step of 10, and the down step is also 10.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
	int orientation,
	int direction) {
		//Get the current position.
		int currentPosition = 0;
		if (orientation == SwingConstants.HORIZONTAL) {
			currentPosition = visibleRect.x;
		}
		else { // orientation == SwingConstants.VERTICAL
			currentPosition = visibleRect.y;
		}

		//Return the number of pixels between currentPosition
		//and the nearest tick mark in the indicated direction.
		if (direction < 0) {
			int newPosition = currentPosition -
			(currentPosition / maxUnitIncrement)
			* maxUnitIncrement;
			return (newPosition == 0) ? maxUnitIncrement : newPosition;
		}
		else {
			return ((currentPosition / maxUnitIncrement) + 1)
			* maxUnitIncrement
			- currentPosition;
		}
	}


	/**
	 * One page is the visible extent less one unit, so consecutive pages overlap by
	 * maxUnitIncrement pixels; a 300-pixel-high view pages by 290.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect,
	int orientation,
	int direction) {
		if (orientation == SwingConstants.HORIZONTAL)
			return visibleRect.width - maxUnitIncrement;
		else {
			return visibleRect.height - maxUnitIncrement;
		}
	}

	/**
	 * False for both width and height, so the panel keeps its preferred size and the scroll pane
	 * shows scrollbars instead of resizing the panel to fit.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * The value must be nonzero, because getScrollableUnitIncrement divides by it and a zero would
	 * throw ArithmeticException.
	 */
	public void setMaxUnitIncrement(int pixels) {
		maxUnitIncrement = pixels;
	}

}
