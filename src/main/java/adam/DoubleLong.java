package adam;

/* DoubleLong
	128 flags (one per queue) packed into two longs: flag i is bit i of low,
	flag 64+i is bit i of high.
*/

public class DoubleLong {
    public long low, high;

    public void buildDoubleLong(boolean[] b) {
        low = high = 0;
        for (int i = 0; i < 64; i++) {
            if (b[i]) low |= 1L << i;
            if (b[i + 64]) high |= 1L << i;
        }
    }

    public void extractDoubleLong(boolean[] b) {
        for (int i = 0; i < 64; i++) {
            b[i] = ((low >> i) & 1) != 0;
            b[i + 64] = ((high >> i) & 1) != 0;
        }
    }
}
