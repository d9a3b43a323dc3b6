package adam;

/* PQFRecord
	This class is what stores records in the PQF queue.
*/

public class PqfRecord{
	public short VQN; // processor ID for data in this cell
	public ThreadState threadState; //  TS for data in this queue
	public AdamData mapTarget; // used for requests only, a record is put in the pqf in order to get data from this address and put in the said qcap during gets
	public long time; // timestamp
	public Queue q;
	public boolean eMemMerge; // used exclusively for eMem mapped queries
	public PqfRecord(){
		VQN = -1;
		threadState = null;
		mapTarget = null;
		time = -1;
		q = null;
		eMemMerge = false;
	}
	
	// these types of requests come down from GPKU, as it processes get req's for the proper VQN/processorID, return them!
	public boolean equals(PqfRecord pr) throws TypeException{
		// Matches on VQN and threadState only; mapTarget, time, q and eMemMerge are ignored. pr
		// must have a non-null threadState.
		if((pr.VQN == VQN) && pr.threadState.equals(threadState)) return true;
		return false;
	}
}
