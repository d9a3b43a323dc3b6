/*
 * Chooses the output for a new connection in an eight-port switch and tracks which ports are
 * claimed. Inputs 0–3 route to outputs 4/5 or 6/7 by the direction word at the head of the
 * payload, and inputs 4–7 route to 0/1 or 2/3. When both candidates are free, a Gaussian draw
 * picks one, biased away from whichever of outputs 4–7 has the higher block count; otherwise the
 * free one is taken or the connection is refused as busy. dropConnection releases what
 * routeConnection claimed.
 */
package adam.MetroNet;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/** Router arbitration for link switchs on a 2d network
 ** with two virtual channels */
public class MetroSwitchArbiter2d2 implements MetroArbiter
{
	/**
	 * Each list holds free or busy for port numbers 0–7.
	 */
	private Vector forwardList = new Vector ();
	private Vector backwardList = new Vector ();
	private Random randgen;
	private static int seed = 0;

	private Hashtable portBlocks;
	private long attempts;

	public MetroSwitchArbiter2d2 ()
	{
		int i;

		// Initialize the forward port list
		for (i=0;i<8;i++)
		{
			forwardList.addElement ("free");
		}

		// Initialize the backward port list.
		for (i=0;i<8;i++)
		{
			backwardList.addElement ("free");
		}

		// Seed the random number generator
		randgen = new Random (seed++);
		seed += 13;

		attempts = 1;

		// Starting counts at 1 keeps every ratio in routeConnection finite until setPortBlocks
		// supplies a table.
		portBlocks = new Hashtable();
		portBlocks.put("i4", new Integer(1));
		portBlocks.put("i5", new Integer(1));
		portBlocks.put("i6", new Integer(1));
		portBlocks.put("i7", new Integer(1));
	}

	public void setPortBlocks(Hashtable pb)
	{
		// Keeps the caller's table rather than a copy, so later increments by the caller are seen
		// here.
		portBlocks = pb;
	}

	public void setAttempts(long atps)
	{
		attempts = atps;
	}

	public void setRnSeed(int s)
	{
		// Also changes the static seed that the next constructed arbiter starts from.
		seed = s;
		randgen.setSeed(seed);
	}

	public MetroConnection routeConnection (String forwardPort, Vector payload)
	{
		// Extract the integer from the forward port
		String sTemp = forwardPort.substring(1);
		Integer iTemp = new Integer(sTemp);
		int fp = iTemp.intValue();

		if(payload.size() < 1)
		{
			System.out.println("Route message recieved with no route data.\n");
		}
		// The direction word is consumed from the payload; any word other than up selects the
		// second pair.
		String direction = (String) payload.firstElement();
		payload.removeElementAt(0);

		// the two candidate backward ports, and the bias between them
		int p1 = -1;
		int p2 = -1;
		double portBias = 0;

		if (fp >= 0 && fp <= 3)
		{
			if (direction.equals("up"))
			{
				p1 = 4;
				p2 = 5;
				Integer pb4 = (Integer) portBlocks.get("i4");
				double pb4Ratio = pb4.doubleValue();
				Integer pb5 = (Integer) portBlocks.get("i5");
				double pb5Ratio = pb5.doubleValue();
				double blockRatio;
				// Both branches give ln(blocks on 4 / blocks on 5) / 2. With counts 4 and 1 the
				// bias is about 0.69, so port 4 wins only when the draw exceeds it, about 24% of
				// the time.
				if( pb4Ratio < pb5Ratio)
				{
					blockRatio = pb5Ratio / pb4Ratio;
					portBias = -Math.log(blockRatio) / 2;
				}
				else
				{
					blockRatio = pb4Ratio / pb5Ratio;
					portBias = Math.log(blockRatio) / 2;
				}
			}
			else
			{
				p1 = 6;
				p2 = 7;
				Integer pb6 = (Integer) portBlocks.get("i6");
				double pb6Ratio = pb6.doubleValue();
				Integer pb7 = (Integer) portBlocks.get("i7");
				double pb7Ratio = pb7.doubleValue();
				double blockRatio;
				// Same rule for outputs 6 and 7; equal counts give bias 0 and an even split.
				if( pb6Ratio < pb7Ratio)
				{
					blockRatio = pb7Ratio / pb6Ratio;
					portBias = -Math.log(blockRatio) / 2;
				}
				else
				{
					blockRatio = pb6Ratio / pb7Ratio;
					portBias = Math.log(blockRatio) / 2;
				}
			}
		}

		// No block counts cover outputs 0–3, so the bias stays 0 and each candidate is equally
		// likely.
		if (fp >= 4 && fp <= 7)
		{
			if (direction.equals("up"))
			{
				p1 = 0;
				p2 = 1;
			}
			else
			{
				p1 = 2;
				p2 = 3;
			}
		}

		if( ((String)(backwardList.elementAt(p1))).equals("free")
		  &&((String)(backwardList.elementAt(p2))).equals("free") )
		{
			double rn = randgen.nextGaussian();
			if(rn > portBias)
			{
				forwardList.setElementAt("busy", fp);
				backwardList.setElementAt("busy", p1);
				return new MetroConnection(forwardPort, new String("o".concat(String.valueOf(p1))));
			}
			else
			{
				forwardList.setElementAt("busy", fp);
				backwardList.setElementAt("busy", p2);
				return new MetroConnection(forwardPort, new String("o".concat(String.valueOf(p2))));
			}
		}
		else if((backwardList.elementAt(p1)).equals("free"))
		{
			 forwardList.setElementAt("busy",fp);
			 backwardList.setElementAt("busy",p1);
			 return new MetroConnection(forwardPort,new String("o".concat(String.valueOf(p1))));
		}
		else if((backwardList.elementAt(p2)).equals("free"))
		{
			 forwardList.setElementAt("busy",fp);
			 backwardList.setElementAt("busy",p2);
			 return new MetroConnection(forwardPort,new String("o".concat(String.valueOf(p2))));
		}
		else
		{
			return new MetroConnection(forwardPort, new String("busy"));
		}
	}



	public void dropConnection (MetroConnection c)
	{
		forwardList.setElementAt("free",new Integer(c.forwardPort.substring(1)));
		// a busy backward port was never claimed
		if (!(c.backwardPort.equals("busy")))
		{
			backwardList.setElementAt("free",new Integer(c.backwardPort.substring(1)));
		}
	}
};
