package adam;

/* PQFRequest
	This class is what files requests to the PQF via get & set commands.
*/

public class PqfRequest{
	public short VQN; // VQN that we are inquiring on
	public ThreadState ts; // ts that we inquiring on
	public AdamData destCap; // dest cap for the query
	public AdamData data; // datum to be set to the pqf, not used on get() commands, only on set()s
	public boolean copyClobber; // this is used for the copy command, some need to be clobbered
	public long time; // cycle stamp for the command
	public boolean emptyQuery = false; // only used by GC's get.
	public PqfRequest(){
		time = 0l;
		VQN = -1; // meaning that this command is invalid
		ts = null;
		data = null;
		copyClobber = false;
	}
	
	// these types of requests come down from GPKU, as it processes get req's for the proper VQN/processorID, return them!
	public boolean equals(PqfRequest pr) throws TypeException{
		// Matches on VQN and the ts context ID only. Both requests need a non-null ts, so a
		// request left with constructor defaults cannot be compared.
		if((VQN == pr.VQN) && (ts.contextID.equals(pr.ts.contextID))) return true;
		return false;
	}
}
