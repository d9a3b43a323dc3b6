/*
 * Closing a processor-node window detaches it from its node before disposing it.
 */
package adam;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CloseHandler
    extends WindowAdapter
{    
    PnodeGUI pt;
    public CloseHandler(PnodeGUI pt)
    {
	super();
	this.pt = pt;
    }

  	
    public void windowClosing(WindowEvent e)
    {
	pt.procNode.detachGUI();
	pt.dispose();
    }
}
