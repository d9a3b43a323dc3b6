package adam;

/* PQFPending
	This class describes a request that is being processed in te PQF.
	This is necessary to allow the PQF to describe the transactions that it is handling internally on the memory port.
*/

public class PqfPending{
	// latency until the request is executed.
	public short latencyToExec;
	
	// is this request a read?
	public boolean readRequest;
	
	// what is the request
	public PqfRequest request;
	
	public PqfPending(short initLatency, PqfRequest req, boolean readReq){
		latencyToExec = initLatency;
		request = req;
		readRequest = readReq;
	}
	
	// advance the pending request one cycle, and return true if it needs to be
	// actually processed, i.e. if the latency has decremented to zero
	public boolean update(){
		// Returns true only once the latency is zero, and keeps returning true after that.
		// Example: latency 2 gives false, false, true.
		if(latencyToExec == 0)
			return true;
		latencyToExec--;
		return false;
	}
	
	// see if two pendings are the same
	public boolean equals(PqfPending pp){
		// Takes a PqfPending, so it is chosen only when the argument's static type is PqfPending.
		// A TypeException from the request comparison is logged and treated as not equal.
		try{
			if(readRequest != pp.readRequest) return false;
			// order of readRequest test shouldn't be important, but it makes things faster
			if(!request.equals(pp.request)) return false;
			return true;
		}catch(TypeException te){
			System.out.println("you lose bunnie. PqfPending.equals() type exception thrown. My ts descriptor is " + request.ts.debugString());
		}
		return false;
	}
}
