/*
 * Window for one ProcNode. The constructor builds a File menu with Exit and shows the frame.
 * moreInit then binds the node, sets the title to its node ID and attaches the window to the node.
 * Exit goes through actionPerformed to shutdown, which detaches from the node and ends the JVM
 * with status 1. shutdown uses procNode, so moreInit must run before Exit is chosen.
 */
package adam;

import java.awt.Button;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class PnodeGUI extends JFrame implements ActionListener{

  public ProcNode procNode;

  public PnodeGUI(){
    super();
    addWindowListener(new CloseHandler(this));

    mb = new MenuBar();
    fileMenu = new Menu("File");
    exitItem = new MenuItem("Exit");
    exitItem.addActionListener(this);

    fileMenu.add(exitItem);

    mb.add(fileMenu);
    setMenuBar(mb);

    setSize(1100,950);
    setVisible(true);
    repaint();
  }

  public void moreInit(ProcNode pnode){
    procNode = pnode;
    setTitle("ADAM Node " + pnode.getNodeID());
    pnode.attachGUI(this);
  }

  public void actionPerformed(ActionEvent e){
    String cmd = e.getActionCommand();
    if(cmd.equals("Exit")) shutdown();
  }
//----------------------------------------------------------------------------------------------

	public void shutdown(){
		procNode.detachGUI();
	    System.exit(1);
	}

//Data Members---------------------------------------------------------------------------------------

  Panel buttonPanel; // panel to hold control buttons
  Button stepButton, step10Button, step100Button, runToStopButton; // control buttons

  private MenuBar mb;
  private Menu fileMenu;
  private MenuItem exitItem;
}
