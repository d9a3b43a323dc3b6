/*
 * Keys acknowledgements by destination capability, queue number and forgotten flag. It has the
 * same equality and hashing rules as the connection key. connectionID, reset to 0 in the
 * constructor, plays no part in either, so two entries that differ only in that ID collide and
 * compare equal.
 */
package adam;

public class XprtConTableKeyAck {
    public AdamData destCap;

    public short q;

    public long connectionID;

    public boolean forgotten = false;

    public XprtConTableKeyAck() {
        this.destCap = null;
        this.q = -1;
        this.connectionID = 0;
    }

    public boolean equals(Object o) {
        XprtConTableKeyAck xctk = (XprtConTableKeyAck) o;
        if ((destCap.equals(xctk.destCap)) && (q == xctk.q)
            && (forgotten == xctk.forgotten))
            return true;
        else
            return false;
    }

    /**
     * Builds the same packed long: base at bit 23, PID in the low bits and q masked to six bits at
     * bit 16. So q values 2 and 66 both land on 2 here, though equals still tells them apart. The
     * forgotten flag flips the final hash.
     */
    public int hashCode() {
        if (forgotten)
            return hash((long)(destCap.capBase() << 23) |
                               (long)(destCap.capPID()) |
                               (long)((q & 0x3F) << 16))^0xdeadbeef;
        else
           return hash((long)(destCap.capBase() << 23) |
                               (long)(destCap.capPID()) |
                               (long)((q & 0x3F) << 16));
    }
    
    int hash(long k)
    {
       int   len = 4;
       int a,b,c;
       
       int initval = 344645293;    /* initial value of c */

       /* set up the internal state */
       a = b = 0x9e3779b9;  /* the golden ratio; an arbitrary value */
       c = initval;

       c += len*2;
       b += ((k & 0x7F00000000000000L)>>32);
       b += ((k & 0x00FF000000000000L)>>32);
       b += ((k & 0x0000FF0000000000L)>>32);
       b += ((k & 0x000000FF00000000L)>>32);
       a += (k & 0x00000000FF000000L);
       a += (k & 0x0000000000FF0000L);
       a += (k & 0x000000000000FF00L);
       a += (k & 0x00000000000000FFL);

       a -=b; a -=c; a ^= (c>>13);
       b -=c; b -=a; b ^= (a<<8);
       c -=a; c -=b; c ^= (b>>13);
       a -=b; a -=c; a ^= (c>>12);
       b -=c; b -=a; b ^= (a<<16);
       c -=a; c -=b; c ^= (b>>5);
       a -=b; a -=c; a ^= (c>>3); 
       b -=c; b -=a; b ^= (a<<10);
       c -=a; c -=b; c ^= (b>>15);

       /*-------------------------------------------- report the result */
       return c;
    }
}
