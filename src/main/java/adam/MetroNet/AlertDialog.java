/*
 * Shows a modeless message box with three lines of text. The constructor lays it out, sizes it,
 * centres it on the parent and makes it visible, so creating one is all a caller does.
 */
package adam.MetroNet;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// A message box: the title, three lines of text and an OK button that closes it.
public class AlertDialog extends Dialog implements ActionListener {

	public AlertDialog(Frame parent, String title, String l1, String l2, String l3) {
		super(parent, title);
		setLayout(new GridLayout(4, 1));
		add(new Label(l1));
		add(new Label(l2));
		add(new Label(l3));
		Panel p = new Panel();
		Button ok = new Button("OK");
		ok.addActionListener(this);
		p.add(ok);
		add(p);
		// Closing the window and pressing OK both dispose of the dialog.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { dispose(); }
		});
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
