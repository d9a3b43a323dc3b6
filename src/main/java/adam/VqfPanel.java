/*
 * Shows one thread's 128 virtual queues in a read-only table, with a one-line status of queue
 * counts below it. assignThreadState stores the ThreadState and builds a VqfTableModel. The model
 * copies each queue's residency, size, first entries and mapping into a fixed 128-by-9 array, and
 * the method then sizes the columns. updateLabel and the model both read that shared ThreadState,
 * so assignThreadState must run before updateLabel. The table shows a snapshot until updateTable
 * is called again.
 */
package adam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public class VqfPanel extends JPanel {

    /**
     * Set only by assignThreadState. updateLabel reads it.
     */
    ThreadState ts;

    /**
     * Replaced with a fresh model on every assignThreadState call.
     */
    VqfTableModel ourModel;

    BorderLayout borderLayout1 = new BorderLayout();

    JTextField pqfStatusField = new JTextField();

    JLabel vqfFieldLabel = new JLabel();

    TitledBorder titledBorder1;

    JScrollPane jScrollPane1 = new JScrollPane();

    JTable vqfTable = new JTable();

    /**
     * Any exception from the layout setup is printed and not rethrown, so construction always
     * returns.
     */
    public VqfPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status field goes SOUTH, the yellow title label NORTH and the scrolled table CENTER. The
     * table is added to the scroll pane's viewport, not to the panel itself.
     */
    private void jbInit() throws Exception {
        titledBorder1 = new TitledBorder("");
        this.setLayout(borderLayout1);
        pqfStatusField.setFont(new java.awt.Font("Monospaced", 0, 11));
        pqfStatusField.setEditable(false);
        pqfStatusField.setText("VQF Status Field Ready.");
        vqfFieldLabel.setBackground(Color.yellow);
        vqfFieldLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        vqfFieldLabel.setOpaque(true);
        vqfFieldLabel.setHorizontalAlignment(SwingConstants.CENTER);
        vqfFieldLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        vqfFieldLabel.setText("VQF Contents");
        vqfTable.setBackground(Color.white);
        vqfTable.setFont(new java.awt.Font("Monospaced", 0, 11));
        vqfTable.setMaximumSize(new Dimension(32768, 32768));
        vqfTable.setMinimumSize(new Dimension(600, 800));
        // Both scroll bars stay visible even when the table fits.
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane1.getViewport().setBackground(Color.white);
        jScrollPane1.setBorder(BorderFactory.createEtchedBorder());
        jScrollPane1.setMinimumSize(new Dimension(300, 31));
        jScrollPane1.setPreferredSize(new Dimension(500, 423));
        this.setPreferredSize(new Dimension(500, 462));
        this.add(pqfStatusField, java.awt.BorderLayout.SOUTH);
        this.add(vqfFieldLabel, java.awt.BorderLayout.NORTH);
        this.add(jScrollPane1, java.awt.BorderLayout.CENTER);
        jScrollPane1.getViewport().add(vqfTable, null);
    }

    /**
     * Walks all 128 queue slots. A resident queue counts toward numResident only. A non-resident
     * queue with a non-empty queueFile adds its element count to numUsed. queueCreated is counted
     * separately for every slot. Example: queue 0 resident, queue 1 non-resident holding 3 items,
     * both created, gives "1/3/2".
     */
    public void updateLabel() {
        int numResident = 0;
        int numUsed = 0;
        int numCreated = 0;
        // The loop bound matches the model's numRows, so the ThreadState arrays need at least 128
        // entries.
        for (int i = 0; i < 128; i++) {
            if (ts.queueResident[i]) {
                numResident++;
            } else if (ts.queueFile[i] != null && ts.queueFile[i].size() > 0) {
                numUsed += ts.queueFile[i].size();
            }
            if (ts.queueCreated[i]) {
                numCreated++;
            }
        }
        pqfStatusField.setText("VQF Queues Resident/Emem Usage/Created: " + numResident + "/" + numUsed + "/"
                        + numCreated);
    }

    /**
     * Must be called before updateLabel, since that method reads ts. The model is filled from t
     * and pn before setModel, so the table never sees empty cells.
     */
    public void assignThreadState(ThreadState t, ProcNode pn) {
        ts = t;
        // Create model; we'll update the model's data.
        ourModel = new VqfTableModel(this);
        ourModel.setupModel(t, pn);
        vqfTable.setModel(ourModel);
        // Set column widths for easier readability.
        TableColumn column = null;
        // Nine matches the model's column count. The columns exist here because setModel rebuilds
        // the column model from the new model.
        for (int i = 0; i < 9; i++) {
            column = vqfTable.getColumnModel().getColumn(i);
            // Columns 0 and 6 hold check boxes, so they are capped at 20 to 30. The number columns
            // 1, 2 and 8 prefer 25. The three entry columns prefer 95, and column 7 prefers 120
            // with no minimum set.
            switch (i) {
                case 0:
                case 6:
                    column.setPreferredWidth(20);
                    column.setMinWidth(20);
                    column.setMaxWidth(30);
                    break;
                case 1:
                case 2:
                case 8:
                    column.setPreferredWidth(25);
                    column.setMinWidth(20);
                    break;
                case 3:
                case 4:
                case 5:
                    column.setPreferredWidth(95);
                    column.setMinWidth(30);
                    break;
                case 7:
                    column.setPreferredWidth(120);
            }
        }
    }

    /**
     * Holds a copy of the queue state in data. Reading a cell never touches ThreadState; only
     * updateTable refreshes the copy.
     */
    static class VqfTableModel extends AbstractTableModel {
        boolean DEBUG = false;
        final String[] columnNames = {"Res", "VQN", "Size", "Entry 0", "Entry 1", "Entry 3", "Map?",
                        "Target cID:base", "Target VQN"};
        final int numCols = columnNames.length;
        /**
         * One row per queue number, 0 to 127.
         */
        final int numRows = 128;
        Object[][] data = new Object[numRows][numCols];

        ThreadState ts;

        ProcNode pn;
        final VqfPanel panel;

        VqfTableModel(VqfPanel p) {
            panel = p;
        }

        /**
         * Stores both sources and fills the array at once. Until updateTable runs, every cell is
         * null, and getColumnClass would fail on row 0.
         */
        public void setupModel(ThreadState t, ProcNode proc) {
            ts = t;
            pn = proc;
            updateTable();
        }

        /**
         * A resident queue is fetched through pn.pqf.getInternQueue; any other queue comes from
         * ts.queueFile, which may be null and then counts as size 0.
         */
        public void updateTable() {
            Queue q;
            int qLength;
            for (int i = 0; i < numRows; i++) {
                data[i][0] = new Boolean(ts.queueResident[i]);
                if (ts.queueResident[i]) {
                    q = pn.pqf.getInternQueue(ts, (short) i);
                } else {
                    q = ts.queueFile[i];
                }
                data[i][1] = new Integer(i);
                if (q == null) {
                    qLength = 0;
                } else {
                    qLength = q.size();
                }
                data[i][2] = new Integer(qLength);
                // The three entry columns show up to three elements. For example, size 0 gives
                // "<null>" in all three, size 2 gives the first two and "<null>", size 3 gives all
                // three, and size 5 gives the first two and "...".
                if (qLength > 0) {
                    data[i][3] = ((AdamData) q.get(0)).descString();
                } else {
                    data[i][3] = "<null>";
                }
                if (qLength > 1) {
                    data[i][4] = ((AdamData) q.get(1)).descString();
                } else {
                    data[i][4] = "<null>";
                }
                if (qLength == 3) {
                    data[i][5] = ((AdamData) q.get(2)).descString();
                } else if (qLength > 3) {
                    data[i][5] = "...";
                } else {
                    data[i][5] = "<null>";
                }
                data[i][6] = new Boolean(ts.queueMapped[i]);
                // A mapped queue shows its target as uppercase hex PID:base. For example, PID 26
                // and base 4096 give "0x1A:0x1000".
                if (ts.queueMapped[i]) {
                    data[i][7] = new String("0x" + Integer.toHexString(ts.queueMapDest[i].capPID()).toUpperCase() + ":0x"
                                    + Long.toHexString(ts.queueMapDest[i].capBase()).toUpperCase());
                    data[i][8] = new Integer(ts.queueMapDestVQN[i]);
                } else {
                    data[i][7] = "<null>";
                    data[i][8] = "<null>";
                }
            }
            // Tells the JTable to re-read every cell after the whole array is rebuilt.
            fireTableDataChanged();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /*
         * JTable uses this method to determine the default renderer/ editor for each cell, so that the Boolean
         * columns are shown as check boxes rather than as text ("true"/"false").
         */
        public Class getColumnClass(int c) {
            // The class comes from row 0 alone. Column 8 holds either an Integer or the string
            // "<null>", so its class follows queue 0's mapping state.
            return getValueAt(0, c).getClass();
        }

        /*
         * The table is read-only.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /*
         * Don't need to implement this method unless your table's data can change.
         */
        public void setValueAt(Object value, int row, int col) {
            if (DEBUG) {
                System.out.println("Setting value at " + row + "," + col + " to " + value + " (an instance of "
                                + value.getClass() + ")");
            }
            // A column whose row-0 value is an Integer keeps Integers. Other values are parsed
            // from their string form. On a parse failure, a dialog is shown over the panel and the
            // cell is left unchanged.
            if (data[0][col] instanceof Integer && !(value instanceof Integer)) {
                // Keep Integer columns as Integers. If the value can't be
                // converted to an Integer, bring up an error dialog.
                try {
                    data[row][col] = new Integer(value.toString());
                    fireTableCellUpdated(row, col);

                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(panel, "The \"" + getColumnName(col)
                                    + "\" column accepts only integer values.");
                }
            } else {
                data[row][col] = value;
                fireTableCellUpdated(row, col);
            }

            if (DEBUG) {
                System.out.println("New value of data:");
                printDebugData();
            }
        }

        private void printDebugData() {
            // These locals shadow the fields of the same names but hold the same counts.
            int numRows = getRowCount();
            int numCols = getColumnCount();

            for (int i = 0; i < numRows; i++) {
                System.out.print("    row " + i + ":");
                for (int j = 0; j < numCols; j++) {
                    System.out.print("  " + data[i][j]);
                }
                System.out.println();
            }
            System.out.println("--------------------------");
        }
    }
}
