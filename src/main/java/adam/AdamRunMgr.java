package adam;

import adam.AnsibleNet.AnsibleComponent;
import adam.AnsibleNet.AnsibleWire;
import adam.AnsibleNet.DoneTopObject;

import javax.swing.JProgressBar;

// Handles
// -running a particular machine
// -stepping a machine through a single cycle and notifying the waiter

public class AdamRunMgr extends Thread {

	public Object lockObj;

	AnsibleComponent[] components = null;
	AnsibleComponent[] routers = null;
	AnsibleWire[] wires = null;
	ProcNode[] processors = null;

    DoneTopObject dto = null;

    // A running count of all cycles that have elapsed.
	public long cycles;
	public long runToCount;

	JProgressBar adamProgress = null;

	public AdamRunMgr( AnsibleComponent[] comps , AnsibleComponent[] routes, AnsibleWire[] wir, ProcNode[] pn, DoneTopObject doneTop) {
		lockObj = new Object();
		cycles = 0;
		runToCount = 0;
		components = comps;
		routers = routes;
		wires = wir;
		processors = pn;
                dto = doneTop;
	}

	/**
	 * Runs forever. It steps until cycles reaches runToCount, then waits on lockObj until a caller
	 * raises runToCount and notifies.
	 */
	public void run() {
		while(true) {
			int total = 100;
			while( cycles < runToCount ) {
				globalStep();
				// Show a little progress:
				if( adamProgress != null ) {
					if( (runToCount - cycles) % (total/100) == 0 ) {
						adamProgress.setValue( (int) cycles );
					}
				}
			}
			synchronized( lockObj ) {
				// Command-line runs exit only when cycles exactly equals Adam.runto.
				if( Adam.commandline && cycles == Adam.runto ) {
					System.out.println("Terminating execution at "+cycles+" cycles\n");
					System.exit(0);
				}
				try {
					// Checked under the lock so a target raised before this block does not leave
					// the thread waiting.
					if( cycles >= runToCount ) lockObj.wait();
				} catch( java.lang.InterruptedException e ) {
				}
			}

			if( adamProgress != null ) {
				adamProgress.setMinimum( (int) cycles );
				adamProgress.setMaximum( (int) runToCount );
				total = ((int) runToCount) - ((int) cycles);
				if( total < 100 ) {
					total = 100;
				}
			}
		}

	}

	/**
	 * One cycle. Assert outputs, step every processor, wait until the done object is final, then
	 * update routers, processors and wires. Updating last means every part reads outputs from the
	 * previous cycle.
	 */
	public void globalStep() {
		int i;

		// We make three passes, first to just assert most things and look to see
		// if we need to wait for error or not.
		if( components != null ) {
			for(i=0;i<components.length;i++) {
				components[i].netAssert();
			}
		}

		if( wires != null ) {
			for(i=0;i<wires.length;i++) {
				wires[i].netAssert();
			}
		}

		if( processors != null ) {
			// Step each processor.
			for(i=0;i<processors.length;i++) {
				try {
					// Exceptions are logged, and the remaining processors are still stepped.
					processors[i].step();
				} catch( TypeException te) {
					System.out.println("Got type exception in globalStep(): "+te.getMessage());
				} catch( SimStructuralException se) {
					System.out.println("Got sim structural exception in globalStep(): "+se.getMessage());
				}
			}
		}

		if( processors != null ) {
			// Wait until the done object has its final value, then reset it.
			synchronized( dto ) {
				while( !dto.gotFinalValue() ) {
					try {
						dto.wait();
					} catch( InterruptedException e ) {
					}
				}
				// Reset so the next cycle waits for a fresh final value.
				dto.resetSemaphore();
			}
		}

		// Now that people have updated their fields based on what output they
		//got from their partner(s) in the last cycle...
		// We want to update our *own* output so that it will be ready
		// for the next cycle.
		if( routers != null ) {
			for(i=0;i<routers.length;i++) {
				routers[i].netUpdate();
			}
		}
		if( processors != null ) {
			for(i=0;i<processors.length;i++) {
				processors[i].netUpdate();
			}
		}
		if( wires != null ) {
			for(i=0;i<wires.length;i++) {
				wires[i].netUpdate();
			}
		}

		cycles++;
		synchronized( lockObj ) {
			// Wakes a thread waiting on a single step.
			lockObj.notify();
		}
	}
}
