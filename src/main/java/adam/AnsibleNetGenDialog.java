/*
 * Collects an output file name and a processor node count from the user and, on OK, hands both to
 * an AdamManager and asks it to generate a netlist. jbInit builds the window: a two-by-two grid of
 * label and field pairs in the centre, with OK, Cancel and Browse buttons along the bottom.
 * moreInit must supply the manager before OK is pressed, because the OK handler writes into it.
 * Browse and key releases in the name field keep the public filename field in step with the text
 * shown.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AnsibleNetGenDialog extends JFrame
{

    public String filename;
    public int numNodes; 

    public Object lockObj = new Object();
    public boolean done = false;
    /**
     * Null until moreInit is called; the OK handler dereferences it without a check.
     */
    private AdamManager mgr;

    public AnsibleNetGenDialog()
    {
	// Construction errors are printed rather than rethrown, so the frame is still created,
	// possibly incomplete.
	try {
	    jbInit();
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel1 = new JPanel();
    JButton okButton1 = new JButton();
    JButton cancelButton2 = new JButton();
    JPanel jPanel2 = new JPanel();
    GridLayout gridLayout1 = new GridLayout();
    JLabel jLabel1 = new JLabel();
    JTextField filenameTextField1 = new JTextField();
    JLabel jLabel2 = new JLabel();
    JTextField numpnodeTextField1 = new JTextField();
    JButton browseButton1 = new JButton();

    private void jbInit()
	throws Exception
    {
	getContentPane().setLayout(borderLayout1);
	okButton1.setText("OK");
	okButton1.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    okButton1_actionPerformed(e);
		}
	    });
	cancelButton2.setText("Cancel");
	cancelButton2.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    cancelButton2_actionPerformed(e);
		}
	    });
	jPanel2.setLayout(gridLayout1);
	gridLayout1.setRows(2);
	gridLayout1.setColumns(2);
	// Defaults shown on opening: an output file of default.net and 16 nodes.
	filenameTextField1.setText("default.net");
	filenameTextField1.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent e) {
		    filenameTextField1_keyReleased(e);
		}
	    });
	jLabel1.setText("Number of Processor Nodes:");
	numpnodeTextField1.setText("16");
	jLabel2.setText("Output File Name:");
	browseButton1.setText("Browse...");
	browseButton1.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    browseButton1_actionPerformed(e);
		}
	    });
	getContentPane().add(jPanel1, BorderLayout.SOUTH);
	jPanel1.add(okButton1, null);
	jPanel1.add(cancelButton2, null);
	getContentPane().add(jPanel2, BorderLayout.CENTER);
	// GridLayout fills row by row, so this order pairs each label with the field to its right.
	jPanel2.add(jLabel2, null);
	jPanel2.add(filenameTextField1, null);
	jPanel2.add(jLabel1, null);
	jPanel2.add(numpnodeTextField1, null);
	jPanel1.add(browseButton1, null);

	setSize(400,110);
    }

    void moreInit(AdamManager mgr)
    {
	this.mgr = mgr;
    }

    void browseButton1_actionPerformed(ActionEvent e)
    {
	String directory = null;
	String fname = null; 
	FileDialog f = new FileDialog(this, 
				      "Selet Netlist File...",
				      FileDialog.SAVE);
	
	
	if (directory == null)
	    directory = System.getProperty("user.dir");
	
	f.setDirectory(directory);

	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Places the chooser a third of the way across and down the screen, e.g. at (640, 360) on a
	// 1920x1080 screen.
	f.setLocation((screenSize.width)/3, (screenSize.height)/3);
	// A FileDialog is modal, so this blocks until the user picks a file or cancels.
	f.show();
	
	directory = f.getDirectory();
	fname = f.getFile();
	// The dialog was cancelled
	if (directory == null || fname == null)
	    return;
	// Plain concatenation with no separator added between the directory and the file name.
	filename = directory.concat(fname);
	
	filenameTextField1.setText(filename);
    }

    /**
     * A count that does not parse leaves the dialog open after the message; any integer that
     * parses, including zero or a negative one, is passed on. The file name is read from the
     * field, not from the cached value, and generation runs on the event thread before the window
     * closes.
     */
    void okButton1_actionPerformed(ActionEvent e)
    {
	try {
	    numNodes = new Integer(numpnodeTextField1.getText()).intValue();
	} catch(NumberFormatException ex) {
	    JOptionPane.showMessageDialog(this, "Number of Processor Nodes: not a number");
	    return;
	}
	mgr.numNodes = numNodes;
	filename = filenameTextField1.getText();
	mgr.netlistName = filename;
	mgr.generateNetlist();
	dispose();
    }

    void cancelButton2_actionPerformed(ActionEvent e)
    {
	// Closes without touching the manager, so no netlist is generated.
	dispose();
    }

    void filenameTextField1_keyReleased(KeyEvent e)
    {
	filename = filenameTextField1.getText();
    }

}
