/*
 * Small window for choosing the cycle to run to: it shows the current cycle count read-only beside
 * an editable target. On OK it writes the parsed target into runToCount of whichever owner it was
 * initialised with. After construction, call either moreInit with a ProcNodeMgr or initOtherWay
 * with an AdamManager. OK uses parent when it is set and otherwise adamMgr, so one of the two init
 * methods must have been called; Cancel and a successful OK both dispose the window.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RunToDialog extends JFrame
{
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel jPanel2 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	JLabel currentCycleLabel = new JLabel();
	JLabel runToCycleLabel = new JLabel();
	JTextField cycleCountField = new JTextField();
	JTextField inputRunToField = new JTextField();
	ProcNodeMgr parent;
	AdamManager adamMgr;
	
	/**
	 * Cycle count copied at initialisation; it is not refreshed while the window is open.
	 */
	long curCycleCount;

	public RunToDialog()
	{
        try
        {
        	jbInit();
        }
        catch (Exception e)
		{
			e.printStackTrace();
        }
	}
	
	public void moreInit(ProcNodeMgr par)
	{
		parent = par;
		
		// read the parent's cycle count
		curCycleCount = parent.pn.cycles;
				
		cycleCountField.setText(Long.toString(curCycleCount));
		// The target defaults to 100 cycles ahead: a count of 250 shows 250 and proposes 350.
		inputRunToField.setText(Long.toString(curCycleCount+100));
	}

	public void initOtherWay(AdamManager par)
	{
		adamMgr = par;
		
		// read the parent's cycle count
		curCycleCount = adamMgr.cycles;
				
		cycleCountField.setText(Long.toString(curCycleCount));
		inputRunToField.setText(Long.toString(curCycleCount+100));
	}

	
	private void jbInit() throws Exception
	{
		this.getContentPane().setLayout(borderLayout1);
		okButton.setActionCommand("okButton");
		okButton.setText("OK");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okButton_actionPerformed(e);
	    		}
		});
		cancelButton.setActionCommand("cancelButton");
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelButton_actionPerformed(e);
	    }
		});
		jPanel2.setLayout(gridLayout1);
		// Two rows of two cells: the labels fill the left column and the fields the right,
		// following the add order below.
		gridLayout1.setRows(2);
		gridLayout1.setColumns(2);
		gridLayout1.setVgap(5);
		currentCycleLabel.setText("Current Cycle Count:");
		runToCycleLabel.setText("Run To Cycle Count:");
		cycleCountField.setEditable(false);
		cycleCountField.setText("0");
		inputRunToField.setText("0");
		jPanel1.setMaximumSize(new Dimension(120, 50));
		jPanel1.setMinimumSize(new Dimension(120, 50));
		jPanel1.setPreferredSize(new Dimension(120, 50));
		this.getContentPane().add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(okButton, null);
		jPanel1.add(cancelButton, null);
		this.getContentPane().add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(currentCycleLabel, null);
		jPanel2.add(cycleCountField, null);
		jPanel2.add(runToCycleLabel, null);
		jPanel2.add(inputRunToField, null);
	}

	void cancelButton_actionPerformed(ActionEvent e)
	{
		this.dispose();
	}

	void okButton_actionPerformed(ActionEvent e)
	{
		if(parent != null) {
			// A non-numeric entry makes parseLong throw NumberFormatException before dispose is
			// reached, so the window stays open.
			parent.runToCount = Long.parseLong(inputRunToField.getText());
			this.dispose();
		} else {
			adamMgr.runToCount = Long.parseLong(inputRunToField.getText());
			this.dispose();
		}
	}

}
