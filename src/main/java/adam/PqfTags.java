package adam;

/* PQFTags
	this class describes all the meta information about a certain record in the 1st level of cache backup in the PQF, tags.
	this structure is directly mapped between information stored in the caches and tag-sdram, to keep memory accesses symmetric between the two arrays.
*/

public class PqfTags{
	public boolean valid; // puts the meta data in a dont care state
	public boolean dirty; // this data hasnt been written back to ext main memory
	public boolean writeOnly; // this data is write only
	public long LRU; // are we recently used? is this line a possible to be evicted?
	// note that LRU doesn't have to be as many as 64-bits, in fact for our simulation it can be as few as one or two. i'm building to overengineer it in the longrun
	public boolean placeholder; // used for multiple pending requests for the same queue/ts in the main memory queue to disallow arbitration at the import stage.
	public ThreadState ts; // specifies the ts that corresponds to this set of queues.

	// added to allow prop handling of 5-phase clocking
	public boolean marked;

	/**
	 * A new tag is invalid, clean and unmarked with LRU 0, but writeOnly starts true.
	 */
	public PqfTags(ThreadState threadState){
		valid = false;
		dirty = false;
		writeOnly = true;
		LRU = 0l;
		placeholder = false;

		// The ThreadState reference is stored as given, so the tag sees later changes made to that
		// object.
		ts = threadState;

		marked = false;
	}
}
