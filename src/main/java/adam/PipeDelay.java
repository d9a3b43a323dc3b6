package adam;

import java.util.Iterator;
import java.util.LinkedList;

/* pipeDelay.java
 * this class provides pipe delaying functionality as required by most ADAM components
 * this class is NOT thread-safe
 */

public class PipeDelay {
	private long delay; // measured in cycles
	
	// used for internal use in tracking cycle times
	private long cycles = 0l;
	
	// internal storage for queue entires
	LinkedList pipeline;
	
	// this is the queue that will carry data after the delay period has expired
	LinkedList output;
	
	int head;
	
	public PipeDelay(int initDelay, LinkedList outputVector){
		delay = initDelay;
		
		pipeline = new LinkedList();
		// output is the caller's list and receives the items directly.
		output = outputVector;
	}
	
	// introduce a new element onto the queue
	public void intake(Object o){
		// The record is stamped with the current cycle count, so an item taken before update()
		// ages from this cycle.
		PipeDelayRecord pdr = new PipeDelayRecord();
		pdr.timer = cycles;
		pdr.data = o;
		pipeline.add(pdr);
	}
	
	// run the pipe
	public void assert_(){
		// go through the pipeline and remove elements whose time has expired
		Iterator e = pipeline.iterator();
		// Moves every item that has waited at least delay update() calls into output, keeping
		// intake order. Example: with delay 2, an item taken at cycle 5 is released by the assert_
		// at cycle 7. Delay 0 releases in the same cycle.
		while(e.hasNext()){
			PipeDelayRecord pdr = (PipeDelayRecord)e.next();
			if((cycles - pdr.timer) >= delay){
				output.add(pdr.data);
				e.remove();
			}
		}
	}
	
	// update the pipe for the next cycle
	public void update(){
		// inc the cycle timer
		cycles++;
	}
}
