package adam;

/* PipeDelayRecord.java
 * this class describes the data structure for an element in the pipe delay list 
 */

public class PipeDelayRecord{
	// this is the time value obtained from the cycle counter
	public long timer;
	
	// this is the piece of data that will be placed in the pipe delayed
	public Object data;
}
