/*
 * An AWT window that shows one simulated thread: a code listing with the current instruction
 * selected, a status line for that instruction, a console, and two state panels. The constructor
 * only builds and lays out widgets, so doMoreInit must be called next to bind the ThreadState and
 * ProcNode, register this window with the thread state, fill the listing and show the window.
 * repaint and loadCodeList both read ts. Load Code replaces the pc segment's code from a file and
 * restarts at its main entry; Exit detaches from the thread state and disposes the window.
 */
package adam;

import adam.MetroNet.ParseException;
import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
	top level GUI for a thread state
*/

public class TstateGUI extends Frame implements ActionListener {
	/**
	 * Null until doMoreInit runs, and repaint, loadCodeList and the menu handler all dereference
	 * it.
	 */
	public ThreadState ts;
	private ProcNode pn;
	private ProcNodeMgr pnmgr;
	private Panel textPanel;
	private MenuBar mb;
	private Menu fileMenu;
	private MenuItem loadCodeItem, exitItem;
	private TextArea consoleText;
	private List codeListing;
	private TextField codeStat;
	private Panel codePanel;
	private CodeListAction codeListener;
	private VqfPanel vqfPanel;
	private MachStatePanel machStatePanel;

	private Font dwgFont = new Font("Courier", Font.PLAIN, 11);
	/**
	 * The last directory chosen in the Load Code dialog, reused by the next dialog; null means the
	 * dialog starts at the user.dir system property.
	 */
	private String directory;

	public TstateGUI() {
		this.addWindowListener(new CloseHandlerTstate(this));
		mb = new MenuBar();
		fileMenu = new Menu("File");
		loadCodeItem = new MenuItem("Load Code...");
		loadCodeItem.addActionListener(this);
		fileMenu.add(loadCodeItem);
		exitItem = new MenuItem("Exit");  
		exitItem.addActionListener(this);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		directory = null;
		mb.add(fileMenu);
  		this.setMenuBar(mb);

		// Grid: the VQF panel takes column 0 and the machine state panel column 1, both over rows
		// 0-31. The console spans columns 0-1 over rows 32-39. The code panel starts at column 2
		// and covers all 40 rows.
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		codePanel = new Panel();
			codePanel.setLayout(new BorderLayout());
			codeStat = new TextField("Code status field ready.");
				codeStat.setEditable(false);
				codeStat.setFont(dwgFont);
			codePanel.add(codeStat, BorderLayout.SOUTH);
			codeListing = new List(40,false);
				codeListing.add("No code loaded.");
				codeListing.setFont(dwgFont);
			codePanel.add(codeListing, BorderLayout.CENTER);
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridheight = 40;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridx = 2;
		gbc.gridy = 0;
		add(codePanel, gbc);

		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridheight = 8;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 32;
		consoleText = new TextArea("",8,50,TextArea.SCROLLBARS_BOTH);
			consoleText.setFont(dwgFont);
		add(consoleText, gbc);

		gbc.weightx = .5;
		gbc.weighty = 1;
		gbc.gridheight = 32;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		vqfPanel = new VqfPanel();
		add(vqfPanel, gbc);
		
		gbc.weightx = .5;
		gbc.weighty = 0;
		gbc.gridheight = 32;
		gbc.gridwidth = 1;
		gbc.gridx = 1;
		gbc.gridy = 0;
		machStatePanel = new MachStatePanel();
		add(machStatePanel, gbc);
	}


	//	can't really do initialization in the constructor, so
	//	call this to do real initialization; throws NullPointerException
	//	if you forget to do it!
	public void doMoreInit(ThreadState ts1, ProcNode pn1) {
		// The title carries the context capability base in hex, for example a base of 4096 gives
		// "Thread State 0x1000".
		setTitle("Thread State 0x".concat(Long.toHexString(ts1.contextID.capBase())));
		ts = ts1;
		pn = pn1;
		vqfPanel.assignThreadState(ts, pn);
		machStatePanel.assignThreadState(ts);
		ts.attachGUI(this);
		codeListener = new CodeListAction(this, ts.pcSegment, codeStat, ts.bpMgr);
		codeListing.addActionListener(codeListener);
		codeListing.addItemListener(codeListener);
		consoleText.append("Thread state 0x".concat(Long.toHexString(ts.contextID.capBase())).concat(" console ready.\n"));
		// Must come before repaint, because repaint selects listing row pcOffset and that row
		// exists only once the listing is filled.
		loadCodeList();
		setSize(1200,600);
		this.setVisible(true);
		repaint();
	}

	public void repaint() {
		// Assumes pcOffset is a valid index into pcSegment and that listing rows match code
		// indices one for one, as loadCodeList arranges.
		codeStat.setText(ts.pcSegment.get(ts.pcOffset).getDesc());
		codeListing.select(ts.pcOffset);
		vqfPanel.ourModel.updateTable();
		machStatePanel.updateList();
		vqfPanel.updateLabel();
		super.repaint();
	}

	public void consoleMsg(String m) {
		consoleText.append(m);
	}

	/**
	 * Clears the listing and adds instruction i as row i, so row numbers equal code offsets.
	 * repaint's select(pcOffset) and updateCodeListItem depend on this.
	 */
	public void loadCodeList() {
		java.util.List code = ts.pcSegment.getCode();
		codeListing.removeAll();
		for (int i=0; i<code.size(); i++) {
			AdamExec thisInst = (AdamExec) code.get(i);
			codeListing.add(thisInst.getDesc(), i);
		}
	}

	/**
	 * Refreshes a single row from its instruction's current description without renumbering the
	 * other rows.
	 */
	public void updateCodeListItem(int item) {
		java.util.List code = ts.pcSegment.getCode();
		AdamExec ae = (AdamExec) code.get(item);
		codeListing.replaceItem(ae.getDesc(), item);
	}



	/**
	 * Dispatches on the menu item label, so renaming a menu item without changing these strings
	 * disconnects it.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("Exit")) {
			ts.detachGUI();
			this.dispose();
		}
		if (cmd.equals("Load Code...")) {
			FileDialog fileDialog = new FileDialog(this,"Open File",FileDialog.LOAD);
			if (directory == null) {
				directory = System.getProperty("user.dir");
			}
			fileDialog.setDirectory(directory);
			fileDialog.show();
			// getFile returns null when the dialog is cancelled; nothing is loaded and the
			// remembered directory stays unchanged.
			if (fileDialog.getFile() == null) { fileDialog.dispose(); return; }   // cancelled
			directory = fileDialog.getDirectory();
			try {
				ts.pcSegment.loadFile(directory, fileDialog.getFile());
				loadCodeList();
				// After a load, execution restarts at the segment's main entry, and the status
				// line and selection follow that offset.
				ts.pcOffset = ts.pcSegment.getMain();
				codeStat.setText(ts.pcSegment.get(ts.pcOffset).getDesc());
				repaint();
				fileDialog.dispose();
			} catch (ParseException pe) {
				consoleMsg("Parse exception while loading ".concat(String.valueOf(fileDialog.getFile())).concat("\n"));
				consoleMsg(String.valueOf(pe.getMessage()).concat("\n"));
				fileDialog.dispose();
			}
		}
	}
}
