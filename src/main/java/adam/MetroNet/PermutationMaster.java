/*
 * Hands out the numbers 0 to MAXPERMS-1 in random order without repeats. Each call removes one
 * remaining number at random, and an empty pool refills with all sixteen.
 */
package adam.MetroNet;

import java.util.Random;
import java.util.Vector;

public class PermutationMaster {
	/**
	 * The generator takes the static seed's value at the moment this instance is created.
	 */
	private Random rn = new Random(seed);
	private static int seed = 0;
	private Vector permSeq;
	
	public static final int MAXPERMS = 16;

	/**
	 * Changes the static seed used by instances created later, and reseeds this instance so its
	 * following draws repeat for the same seed.
	 */
	public void setSeed(int newSeed) {
		seed = newSeed;
		rn.setSeed(seed);
	}
	
	public PermutationMaster() {
		permSeq = new Vector();
	}
	
	public int getPermutation() {
		if (permSeq.size() == 0) {
			for (int i = 0; i < MAXPERMS; i++) {
				permSeq.addElement(new Integer(i));
			}
		}
		int index = rn.nextInt();
		if (index < 0) {
			index = -index;
		}
		// The modulo maps the draw onto the numbers still in the pool, so the range shrinks by one
		// with each call.
		Integer permnum = (Integer) permSeq.elementAt(index % permSeq.size());
		permSeq.removeElementAt(index % permSeq.size());
		return permnum.intValue();
	}
}
