package adam;

import java.util.Vector;

/* MemCIDline
	One line of the memory node's context ID cache: one half (address or data)
	of a load, store or exchange pair, with its queued request words.
*/

public class MemCIDline {
    // load (true) or store/exchange (false); data (true) or address (false) half
    public boolean loadStore, dataAddress;

    public boolean exchange, forwarded;

    public Vector/*<AdamData>*/ requestQueue = new Vector();

    // history of request words, kept only for migration debugging
    public Vector/*<AdamData>*/ requestHistory = null;

    // this line's key, and the key of the other half of the pair
    public MemCIDrecord myRecord, coordinatePair;

    // the memory capability, and where exchanged-out data is returned
    public AdamData capability, exchCapability;

    public short exchQueue;
}
