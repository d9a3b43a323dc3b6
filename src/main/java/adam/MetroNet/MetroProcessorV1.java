/*
 * Simulates a traffic-generating endpoint that feeds messages into the network through two
 * SimpleMRPstateMach senders, sp0 on output o0 and sp1 on o1. Each update first tallies blocked
 * STATUS replies per port. It then scans the inbound messages to count blocks and successes. Once
 * both senders and all inputs are idle, it either picks a fresh random length and destination or,
 * after a block, resends the last one. The choice between senders leans away from the port with
 * more blocks, and both senders then step under lockObj, feeding the attempt statistics that
 * drawSelf shows.
 */
package adam.MetroNet;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 *  This is a MetroEndpoint.  What it does is:
 *  <OL>
 *    <li> Generate messages
 *    <li> Send them out on a port (0 or 1 - chosen at random, biased
 *         away from the port with more blocks)
 *    <li> Check the status of the sent messages (routed/blocked).
 *  </OL>
 *
 */

public class MetroProcessorV1 extends MetroEndpointV1
{
    public static final int CACHE_LINE_SIZE_BYTES = 32;
    public static final int CACHE_LINE_SIZE_BITS = CACHE_LINE_SIZE_BYTES * 8;

    private static final int IDLE  = 0;
    private static final int ROUTE = 1;
    private static final int DATA  = 2;
    private static final int TURN  = 3;
    private static final int DROP  = 4;
    private static final int DROP_2 = 5;

    /**
     * Shared by all instances: each constructor seeds its Random with the current value and then
     * advances it by 14 in all, so the first two processors get seeds 3491 and 3505.
     */
    public static int instance = 3491;

    public static int seed = 1732;

    private boolean msgBlocked = false;
    private int curPort = 0;

    /**
     * Destination and length of the most recent fresh message, reused unchanged when a blocked
     * message is resent.
     */
    private int lastDest = 0;
    private int lastMl = 128;

    /* A bunch of temporary stuff to keep count of various items. */
    public int successes;
    public Object lockObj;
    private String testPort;
    private SimpleMRPstateMach sp0;
    private SimpleMRPstateMach sp1;
    private int idleCount0;
    private int idleCount1;
    private Random rn;
    private Hashtable mlh;  // Message length histogram: how many of each size?
    private PermutationMaster pm = null;
    /**
     * Block and attempt counters start at 1 rather than 0, which keeps the ratio in the port-bias
     * step from dividing by zero; drawSelf subtracts that 1 before display.
     */
    public  Hashtable portBlocks;
    public  Hashtable portAttempts;
    /**
     * Keyed by i-port name, holding the type seen on the o-port of the same index at the previous
     * accounting pass.
     */
    public  Hashtable lastType;
    private int tries = 1;  // How many tries message-wide.
    /**
     * Slot n is bumped each time a fresh message is generated, n being how many sends the previous
     * message needed (1 for the very first); slot 0 is never written and unfilled slots stay null.
     */
    public  Vector retryVect;


    public MetroProcessorV1(String name)
    {
	super(name);
	attempts = 0;
	successes = 0;
	blocks = 0;
	lockObj = new Object();
	sp0 = new SimpleMRPstateMach("o0", 4);
	sp1 = new SimpleMRPstateMach("o1", 4);
	idleCount0 = 0;
	idleCount1 = 0;
	rn = new Random(instance++);
	instance += 13; // Spread the seeds of successive instances.
	retryVect = new Vector();
	portBlocks = new Hashtable();
	portBlocks.put("i0", new Integer(1));
	portBlocks.put("i1", new Integer(1));
	portAttempts = new Hashtable();
	portAttempts.put("i0", new Integer(1));
	portAttempts.put("i1", new Integer(1));
	lastType = new Hashtable();
	lastType.put("i0", new Integer(MetroMessage.IDLE_DROP));
	lastType.put("i1", new Integer(MetroMessage.IDLE_DROP));

	mlh = new Hashtable();
	mlh.put("8", new Integer(0));
	mlh.put("16", new Integer(0));
	mlh.put("32", new Integer(0));
	mlh.put("64", new Integer(0));
	mlh.put("128", new Integer(0));
	mlh.put("256", new Integer(0));
	mlh.put("4096", new Integer(0));
	mlh.put("8192", new Integer(0));
	mlh.put("32768", new Integer(0));
	mlh.put("65536", new Integer(0));
    }

    // Return the message length histogram
    public Hashtable getMLH()
    {
	return mlh;
    }

    public void setPM(PermutationMaster pmaster)
    {
	pm = pmaster;
    }

    /**
     * Writes the static seed seen by every instance but reseeds only this instance's generator.
     */
    public void setSeed(int s)
    {
	seed = s;
	rn.setSeed(s);
    }

    public void drawSelf(Graphics g)
    {
	/* Draw body */
	g.setColor(gfxColor);
	g.fillRect(gfxOriginX, gfxOriginY, DIM_X-PIN_WIDTH, DIM_Y);
	g.setColor(Color.black);
	g.drawRect(gfxOriginX, gfxOriginY, DIM_X-PIN_WIDTH, DIM_Y);
	int i;

	/* Draw I/O lines */
	for (i=1; i<3; i++)
	{
	    // Pins sit on the right edge 13 and 26 pixels down, each labelled with its port's block
	    // and attempt counts less the starting 1.
	    g.drawLine(gfxOriginX-PIN_WIDTH+DIM_X, gfxOriginY+i*13, 
	               gfxOriginX+DIM_X, gfxOriginY+i*13);
	    int bLoc = ((Integer) portBlocks.get("i".concat(String.valueOf(i-1)))).intValue()-1;
	    int aLoc = ((Integer) portAttempts.get("i".concat(String.valueOf(i-1)))).intValue()-1;
	    g.drawString(new Integer(bLoc).toString() + ", " +
		    	   new Integer(aLoc).toString(),
	                 gfxOriginX-PIN_WIDTH+DIM_X+2, gfxOriginY+i*13);
	}

	/* Draw label */
	if (msgBlocked)
	{
	    g.drawString("Blocked", gfxOriginX, gfxOriginY);
	}
	else
	{
	    g.drawString("Routed", gfxOriginX, gfxOriginY);
	}
        // Status lines stack upward above the body, one font height apart.
        g.drawString("Destination: ".concat(String.valueOf(lastDest)), gfxOriginX,
		             gfxOriginY - g.getFont().getSize());
        g.drawString("Blocks: ".concat(String.valueOf(blocks)), gfxOriginX,
		             gfxOriginY - 2*g.getFont().getSize());
    }

    public void update()
    {
	MetroMessage mIn;
	int i;
	boolean allIdle = true;


	/* BEGIN Port Message Accounting */
	for (i=0; i<=1; i++)
	{
	    String portStr = new String("i".concat(String.valueOf(i)));
	    MetroMessage mmB = (MetroMessage) inputMessages.get(portStr);
	    int ltint;
	    Integer lt = (Integer) lastType.get(portStr);
	    ltint = lt.intValue();
	    // Counts a block against port i only when a blocked STATUS arrives and the matching o-port
	    // carried a TURN when lastType was last written.
	    if (mmB.getType() == MetroMessage.STATUS
	    	&& ltint == MetroMessage.TURN
	    	&& ((String) (mmB.getPayload().firstElement())).equals(MetroRtrSM.STATUS_BLOCKED))
	    {
		Integer ct = (Integer) portBlocks.get(portStr);
		ct = new Integer(ct.intValue() + 1);
		portBlocks.put(portStr, ct);
	    }

	    /* Now, put this into the lastType table */
	    mmB = (MetroMessage) outputMessages.get(portStr.replace('i', 'o'));
	    // Read before the doState calls at the end of this update rewrite outputMessages, so this
	    // records what the senders emitted in the previous update.
	    ltint = mmB.getType();
	    lastType.put(portStr, new Integer(ltint));
	}
	    
	/* END Port Message Accounting */

	Enumeration e = inputMessages.elements();
	while (e.hasMoreElements())
	{
	    mIn = (MetroMessage) e.nextElement();
	    if (mIn.getType() != MetroMessage.IDLE_DROP)
		allIdle = false;
	    if (mIn.getType() == MetroMessage.STATUS)
	    {
		/* Change color */
		if (((String) mIn.getPayload().firstElement()).equals(MetroRtrSM.STATUS_BLOCKED))
		{
		    // Every blocked STATUS adds to blocks, sets msgBlocked for the resend path below, and
		    // reddens the body by 2, capped at 255.
		    blocks++;
		    msgBlocked = true;
		    int red = gfxColor.getRed();
		    int green = gfxColor.getGreen();
		    int blue = gfxColor.getBlue();
		    red = red + 2; if (red > 255) red = 255;
		    gfxColor = new Color(red, green, blue);
		}
		else if (((String) mIn.getPayload().firstElement()).equals(MetroRtrSM.STATUS_ROUTED))
		{
		    successes++;
		}
	    }
	}

	// Only if we haven't been blocked.
	if (! msgBlocked)
	{
	    /* If all of the  sp0, sp1, & inputMessages are IDLE, do the below. */
	    if (sp0.getQueueSize() == 0 &&
	        sp1.getQueueSize() == 0 &&
		sp0.getState() == IDLE &&
		sp1.getState() == IDLE &&
		allIdle)
	    {
	    	int ml = 128;
	    	Integer ct = new Integer(0);
	    	// The absolute draw picks a band: at most 1.3 (about 81% of draws) gives the mid
	    	// sizes, up to 2.6 (about 18%) gives 8 or 16, and the remaining 1% the large sizes.
	    	double mainGaussian = rn.nextGaussian();
	    	if (mainGaussian < 0) mainGaussian = -mainGaussian; /* Take the abs value */
	    	if (mainGaussian <= 1.3)
	    	{
	    		/* Mostly 128, otherwise 64 or 32 (256 for a negative draw). */
		    	double subGaussian = rn.nextGaussian();
		    	if (subGaussian < 0) subGaussian = -subGaussian; /* Taking abs. */
		    	// About 63% of mid-band draws keep 128.
		    	if (subGaussian < 0.9)
		    	{
		    		ml = 128;
		    	}
		    	else
		    	{
		    		int sr = rn.nextInt();
		    		// Java's remainder keeps the dividend's sign, so an even draw gives 0 and 64,
		    		// a positive odd draw 1 and 32, and a negative odd draw -1, falling through to
		    		// 256; e.g. -7 % 2 is -1.
		    		if ((sr % 2) == 0)
		    			ml = 64;
		    		else if ((sr % 2) == 1)
		    			ml = 32;
		    		else ml = 256;
		    	}
		}
		else if (mainGaussian > 1.3 && mainGaussian <= 2.6)
		{
	    		/* Small: 8 or 16. */
			int sr = rn.nextInt();
			// Integer.MIN_VALUE stays negative after negation, but its remainder is 0, so it still
			// yields 8.
			if (sr < 0) sr = -sr; /* Get the magnitude. */
			if ((sr % 2) == 0)
		    		ml = 8;
	    		if ((sr % 2) == 1)
		    		ml = 16;
		}
		else
		{
			/* Large: 4096, 8192, 32768 or 65536, each equally likely. */
			int sr = rn.nextInt();
			if (sr < 0) sr = -sr; /* We want the magnitude. */
			// Remainders 0 to 3 map to 32768, 65536, 4096 and 8192.
			if ((sr % 4) == 0) ml = 4096 * 8;
			if ((sr % 4) == 1) ml = 4096 * 8 * 2;
			if ((sr % 4) == 2) ml = 4096;
			if ((sr % 4) == 3) ml = 4096 * 2;
		}

		double portBias = 0.0;
		Integer pb0 = (Integer) portBlocks.get("i0");
		double pb0Ratio = pb0.doubleValue();
		Integer pb1 = (Integer) portBlocks.get("i1");
		double pb1Ratio = pb1.doubleValue();
		// portBias is half the log of the block-count ratio, negative when i0 has fewer blocks;
		// with pb0=2 and pb1=8 it is -ln(4)/2, about -0.69, which a standard Gaussian exceeds
		// about 75% of the time, sending o0 that often. Equal counts give 0 and an even split.
		if (pb0Ratio < pb1Ratio)
		{
		    double blockRatio = pb1Ratio/pb0Ratio;
		    portBias = -Math.log(blockRatio) / 2;
		}
		else
		{
		    double blockRatio = pb0Ratio/pb1Ratio;
		    portBias = Math.log(blockRatio) / 2;
		}

		if (rn.nextGaussian() > portBias)
		{
		    int dest = rn.nextInt();
		    if (dest < 0) dest = -dest; // Get a positive dest.
		    // Destinations fall in 0 to 15.
		    sp0.enqueueMsg(new Vector(), ml, dest % 16);
		    lastDest = (dest % 16);
		    curPort = 0;
		}
		else
		{
		    int dest = rn.nextInt();
		    if (dest < 0) dest = -dest; // Get a positive dest.
		    sp1.enqueueMsg(new Vector(), ml, dest % 16);
		    lastDest = (dest % 16);
		    curPort = 1;
		}
		/* Stats: record how many times we've tried. */
		if (tries >= retryVect.size())
		    retryVect.setSize(tries + 1);
		// A slot created by setSize holds null, counted here as zero.
		Integer tryInt = (Integer) retryVect.elementAt(tries);
		if (tryInt == null)
		    retryVect.setElementAt(new Integer(1), tries);
		else
		    retryVect.setElementAt(new Integer(1 + tryInt.intValue()),
		    	tries);
		// Restarts the count with this message's first send.
		tries = 1;

		// Every length chosen above is a key in mlh, so this lookup always finds a count.
		ct = (Integer) mlh.get(new Integer(ml).toString());
    		ct = new Integer(ct.intValue() + 1);
    		mlh.put(new Integer(ml).toString(), ct);
    		lastMl = ml;
	    }
	}
	else
	{
	    /* In this case, wait and resend the message to the same dest. */
	    if (sp0.getQueueSize() == 0 &&
	        sp1.getQueueSize() == 0 &&
		sp0.getState() == IDLE &&
		sp1.getState() == IDLE &&
		allIdle)
	    {
		double portBias = 0.0;
		Integer pb0 = (Integer) portBlocks.get("i0");
		double pb0Ratio = pb0.doubleValue();
		Integer pb1 = (Integer) portBlocks.get("i1");
		double pb1Ratio = pb1.doubleValue();
		if (pb0Ratio < pb1Ratio)
		{
		    double blockRatio = pb1Ratio/pb0Ratio;
		    portBias = -Math.log(blockRatio) / 2;
		}
		else
		{
		    double blockRatio = pb0Ratio/pb1Ratio;
		    portBias = Math.log(blockRatio) / 2;
		}

		// The same bias applies, so a resend may leave on the other port; only destination and
		// length are kept.
		if (rn.nextGaussian() > portBias)
		{
		    int dest = lastDest;
		    sp0.enqueueMsg(new Vector(), lastMl, dest % 16);
		    curPort = 0;
		}
		else
		{
		    int dest = lastDest;
		    sp1.enqueueMsg(new Vector(), lastMl, dest % 16);
		    curPort = 1;
		}
		// Counts this resend toward the total recorded at the next fresh message; the resend also
		// counts again in the length histogram.
		tries++;
		Integer ct = (Integer) mlh.get(new Integer(lastMl).toString());
    		ct = new Integer(ct.intValue() + 1);
    		mlh.put(new Integer(lastMl).toString(), ct);
		// Cleared only here, once everything is idle, so after a block nothing new is sent until
		// the blocked exchange has drained.
		msgBlocked = false;
	    }
	}
	// End of if msgBlocked 

	synchronized (lockObj)
	{
	    // Each sender steps once per update; its returned count goes into both the inherited total
	    // and the per-port tally, sp0's under i0 and sp1's under i1.
	    int tempAttempts = 0;
	    tempAttempts = sp0.doState(inputMessages, outputMessages, tempAttempts);
            attempts = attempts + tempAttempts;
            /* Stats: Attempts on this port. */
            Integer pact = (Integer) portAttempts.get("i0");
            portAttempts.put("i0", new Integer(pact.intValue() + tempAttempts));
	}
	synchronized (lockObj)
	{
	    int tempAttempts = 0;
	    tempAttempts = sp1.doState(inputMessages, outputMessages, tempAttempts);
            attempts = attempts + tempAttempts;
            /* Stats: Attempts on this port. */
            Integer pact = (Integer) portAttempts.get("i1");
            portAttempts.put("i1", new Integer(pact.intValue() + tempAttempts));
	}
    }
}
