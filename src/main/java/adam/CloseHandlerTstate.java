/*
 * Closing a thread-state window detaches it from its thread state before the window is disposed.
 */
package adam;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CloseHandlerTstate
    extends WindowAdapter
{
    
    TstateGUI pt;
    public CloseHandlerTstate(TstateGUI pt)
    {
	super();
	this.pt = pt;
    }

  	
    public void windowClosing(WindowEvent e)
    {
	pt.ts.detachGUI();
	pt.dispose();

    }
}
