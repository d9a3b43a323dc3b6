/*
 * Writes a netlist file for a fixed network: 16 left processors, three columns of eight switches,
 * a fourth column of 16 switches, and 16 right processors. genFile writes each component with a
 * screen position, then opens a connections section and fills it column by column through
 * genLeftConns, genRtrConns for stages 1 to 3, and genRightConns. Each of those builds name groups
 * with the genECSTable helpers and turns them into output and input port groups with the genEDOPS
 * and genEDIPS helpers. It then passes each output and input pair to doRandomWires, which picks
 * random pairings and writes the wires. Two static counters carry wire numbering and the random
 * seed across all these calls.
 */
package adam.MetroNet;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class MetroNetGen {

	private Frame myParent;
	/**
	 * Numbers the generated wires rtrWir0, rtrWir1 and so on across every doRandomWires call; it
	 * is static, so each constructor call restarts numbering for all instances.
	 */
	private static int anonWiresCnt = 0;
	/**
	 * Seed for the next doRandomWires call; each call adds 10, so retries and later groups draw
	 * different pairings. The constructor does not reset it, so a second run in the same JVM gives
	 * different wiring.
	 */
	private static int randseed = 72;

	public MetroNetGen(Frame parent) {
		myParent = parent;
		anonWiresCnt = 0;
	}

	/**
	 * Fills comps with 2^(stage-1) groups of (n/d)>>(stage-1) names, all suffixed _(stage-1);
	 * group j starts at index j*(n/2^(stage-1))/d and runs consecutively. For stage 2, n 16, d 2
	 * this gives switch0_1..switch3_1 and switch4_1..switch7_1.
	 */
	private void genECSTableRouters(Vector comps, int stage, int n, int d, String compType, String baseName) {

		for (int j = 0; j < (1 << (stage - 1)); j++) {
			Vector tempComps = new Vector();
			for (int i = 0; i < (n / d) >> (stage - 1); i++) {
				// Only j*X is divided by d, not i. For stage 4, n 16, d 1 this gives eight groups
				// of two: switch0_3,switch1_3 up to switch14_3,switch15_3.
				tempComps.addElement(baseName + (i+j*(n / (1 << (stage-1)))/d) + "_" + (stage - 1));
			}
			comps.addElement(tempComps);
			tempComps = null;
		}

	}

	/**
	 * Stage 5 with n 16 and d 1 gives 16 groups of one name, proc1_0..proc1_15, so each two-switch
	 * stage-4 group maps onto two consecutive groups here.
	 */
	private void genECSTableRightProcs(Vector comps, int n, int d, String compType, String baseName) {

		int stage = 5;

		for (int j = 0; j < (1 << (stage - 1)); j++) {
			Vector tempComps = new Vector();
			for (int i = 0; i < (n / d) >> (stage - 1); i++) {
				tempComps.addElement(baseName + "1" + "_" +
				(i+j*(n / (1 << (stage-1)))/d));
			}
			comps.addElement(tempComps);
			tempComps = null;
		}

	}

	/**
	 * Stage 1 gives a single group; with n 16 and d 1 it holds proc0_0 through proc0_15.
	 */
	private void genECSTableLeftProcs(Vector comps, int n, int d, String compType, String baseName) {

		int stage = 1;

		for (int j = 0; j < (1 << (stage - 1)); j++) {
			Vector tempComps = new Vector();
			for (int i = 0; i < (n / d) >> (stage - 1); i++) {
				tempComps.addElement(baseName + "0" + "_" +
				(i+j*(n / (1 << (stage-1)))/d));
			}
			comps.addElement(tempComps);
			tempComps = null;
		}

	}

	/**
	 * Stage-2 grouping applied to the first switch column: with n 16 and d 2 it gives
	 * switch0_0..switch3_0 and switch4_0..switch7_0, which genLeftConns uses as up and down
	 * targets.
	 */
	private void genECSTableLeftRouters(Vector comps, int n, int d, String compType, String baseName) {

		int stage = 2;

		for (int j = 0; j < (1 << (stage - 1)); j++) {
			Vector tempComps = new Vector();
			for (int i = 0; i < (n / d) >> (stage - 1); i++) {
				tempComps.addElement(baseName + (i+j*(n / (1 << (stage-1)))/d) + "_" + "0");
			}
			comps.addElement(tempComps);
			tempComps = null;
		}

	}

	/**
	 * Builds one output group per name with d ports: "up" takes o(2d)..o(3d-1), any other
	 * direction takes o(3d)..o(4d-1). With d 2 that is o4,o5 up and o6,o7 down; with d 1 it is o2
	 * up and o3 down.
	 */
	private void genEDOPSRouters(Vector MPGTable, Vector ECS, int d, String direction) {
		Enumeration e = ECS.elements();
		while (e.hasMoreElements()) {
			MetroPortGroup MPGelem = new MetroPortGroup();
			MPGelem.component = (String) e.nextElement();

			for (int i = 0; i < d; i++) {
				if (direction.equals("up")) {
					MPGelem.ports.addElement(new String("o" + (i + (2*d))));
				} else {
					MPGelem.ports.addElement(new String("o" + (i + (3*d))));
				}
			}

			MPGTable.addElement(MPGelem);
			MPGelem = null;
		}
	}

	/**
	 * Processor outputs: "up" takes o0..o(d-1), any other direction o(d)..o(2d-1); with d 1 that
	 * is o0 and o1.
	 */
	private void genEDOPSLeftProcs(Vector MPGTable, Vector ECS, int d, String direction) {
		Enumeration e = ECS.elements();
		while (e.hasMoreElements()) {
			MetroPortGroup MPGelem = new MetroPortGroup();
			MPGelem.component = (String) e.nextElement();

			for (int i = 0; i < d; i++) {
				if (direction.equals("up")) {
					MPGelem.ports.addElement(new String("o" + i));
				} else {
					MPGelem.ports.addElement(new String("o" + (i + d)));
				}
			}

			MPGTable.addElement(MPGelem);
			MPGelem = null;
		}
	}

	/**
	 * Gives each component input ports i0..i(d*n-1), so d 2, n 2 gives four inputs and d 1, n 2
	 * gives two.
	 */
	private void genEDIPSRouters(Vector MPGTable, Vector ECS, int d, int n) {
		Enumeration e = ECS.elements();
		while (e.hasMoreElements()) {
			MetroPortGroup MPGelem = new MetroPortGroup();
			MPGelem.component = (String) e.nextElement();
			for (int i = 0; i < d * n; i++) {
				MPGelem.ports.addElement(new String("i" + i));
			}
			MPGTable.addElement(MPGelem);
			MPGelem = null;
		}
	}

	/**
	 * Pairs each output port with a distinct input port at random and writes the wires. It returns
	 * false without writing if 100 draws cannot keep one source off a component it already
	 * reaches, so callers loop until true. Total inputs must be at least total outputs, or
	 * maxInIndex reaches zero and the modulo throws ArithmeticException.
	 */
	private boolean doRandomWires(FileWriter ofw, Vector MPGTableOuts, Vector MPGTableIns) {

		Random rn = new Random(randseed);
		randseed += 10;

		Vector localMPGTableOuts = new Vector();
		Vector localMPGTableIns = new Vector();

		// We need to clone all port groups for random routing...
		for (int i = MPGTableOuts.size(); i > 0; i--) {
			// Working on copies keeps routedTo entries from a failed attempt out of the caller's
			// groups, so each retry starts clean.
			localMPGTableOuts.addElement(((MetroPortGroup) MPGTableOuts.elementAt(i - 1)).valueClone());
		}

		for (int i = MPGTableIns.size(); i > 0; i--) {
			localMPGTableIns.addElement(((MetroPortGroup) MPGTableIns.elementAt(i - 1)).valueClone());
		}

		ConnectionRecord cr = new ConnectionRecord();

		Vector complist = new Vector();
		Vector portlist = new Vector();

		// Ok, build a big list of all available input ports...
		int j = 0;
		// Flattens all input groups into parallel lists, one entry per input port; entry k of
		// complist owns entry k of portlist.
		for (int i = localMPGTableIns.size(); i > 0; i--) {
			int m = 0;
			for (int k = ((MetroPortGroup)localMPGTableIns.elementAt(j)).ports.size(); k > 0; k--) {
				complist.addElement(((MetroPortGroup)localMPGTableIns.elementAt(j)).component);
				portlist.addElement(((MetroPortGroup)localMPGTableIns.elementAt(j)).ports.elementAt(m));
				m++;
			}
			j++;
		}

		// And randomly connect up all the EDOPS ports to them...

		Enumeration e = localMPGTableOuts.elements();
		while (e.hasMoreElements()) {

			MetroPortGroup mpgOut = (MetroPortGroup) e.nextElement();
			MetroPortGroup srcMPG = mpgOut;

			boolean success = true;
			int rNum, numPorts, maxInIndex;
			for (numPorts = srcMPG.ports.size(); numPorts > 0; numPorts--) {

				// Taken ports have been removed, so the draw range shrinks by one with each wire.
				maxInIndex = portlist.size();
				int tries = 0;

				do {
					success = true;
					rNum = rn.nextInt();
					if (rNum < 0) {
						rNum = -rNum;
					}
					String tryComp = (String) complist.elementAt(rNum % maxInIndex);
					// Rejects a component this source already wires to, so one source's ports land
					// on different components.
					if (srcMPG.routedTo.contains(tryComp)) {
						success = false;
					}
					// The count includes the accepted draw; more than 100 draws for one port
					// abandons the whole attempt.
					if (++tries > 100) {
						System.out.println("Algorithm failed redundancy criteria; retry random route\n");
						return false;
					}
				} while (!success);

				// Records are only buffered, so an abandoned attempt writes nothing, though
				// anonWiresCnt has already advanced and the names skip those numbers.
				cr.addRecord("rtrWir"+anonWiresCnt,
							 srcMPG.component,
							 (String)srcMPG.ports.elementAt(numPorts - 1),
							 (String)complist.elementAt(rNum % maxInIndex),
							 (String)portlist.elementAt(rNum % maxInIndex));

				anonWiresCnt++;

				srcMPG.routedTo.addElement(complist.elementAt(rNum % maxInIndex));

				// Removing the same index from both lists keeps them aligned and prevents two
				// wires into one input port.
				complist.removeElementAt(rNum % maxInIndex);
				portlist.removeElementAt(rNum % maxInIndex);

			}

		}

		// Ok, we've got the wires going to the right places, now write out the
		// connection records...

		cr.writeRecord(ofw);

		return true;

	}

	/**
	 * Each left processor's o0 goes to one of the 16 inputs on switch0_0..switch3_0, and its o1 to
	 * one of the 16 on switch4_0..switch7_0.
	 */
	private void genLeftConns(FileWriter ofw) {
		Vector fromComps = new Vector();
		Vector toComps = new Vector();

		genECSTableLeftProcs(fromComps, 16, 1, "metroProcV1", "proc");
		genECSTableLeftRouters(toComps, 16, 2, "metroSwitch2d2", "switch");

		for (int i = 0; i < fromComps.size(); i++) {

			Vector fromECS = (Vector) fromComps.elementAt(i);
			// Source group i feeds target group 2i for up and 2i+1 for down, so toComps must hold
			// twice as many groups as fromComps.
			Vector toECSup = (Vector) toComps.elementAt(i*2);
			Vector toECSdn = (Vector) toComps.elementAt((i*2)+1);

			Vector EDOPSupTable = new Vector();
			Vector EDOPSdnTable = new Vector();
			Vector EDIPSupTable = new Vector();
			Vector EDIPSdnTable = new Vector();

			genEDOPSLeftProcs(EDOPSupTable, fromECS, 1, "up");
			genEDOPSLeftProcs(EDOPSdnTable, fromECS, 1, "down");
			genEDIPSRouters(EDIPSupTable, toECSup, 2, 2);
			genEDIPSRouters(EDIPSdnTable, toECSdn, 2, 2);

			while (doRandomWires(ofw, EDOPSupTable, EDIPSupTable) == false);
			while (doRandomWires(ofw, EDOPSdnTable, EDIPSdnTable) == false);

		}

		return;

	}

	/**
	 * Stage-4 group i, two switches, sends both o2 outputs to the two inputs of proc1_(2i) and
	 * both o3 outputs to those of proc1_(2i+1).
	 */
	private void genRightConns(FileWriter ofw) {
		Vector fromComps = new Vector();
		Vector toComps = new Vector();

		genECSTableRouters(fromComps, 4, 16, 1, "metroSwitch2d1", "switch");
		genECSTableRightProcs(toComps, 16, 1, "metroProcDummyFlip", "proc");

		for (int i = 0; i < fromComps.size(); i++) {

			Vector fromECS = (Vector) fromComps.elementAt(i);
			Vector toECSup = (Vector) toComps.elementAt(i*2);
			Vector toECSdn = (Vector) toComps.elementAt((i*2)+1);

			Vector EDOPSupTable = new Vector();
			Vector EDOPSdnTable = new Vector();
			Vector EDIPSupTable = new Vector();
			Vector EDIPSdnTable = new Vector();

			genEDOPSRouters(EDOPSupTable, fromECS, 1, "up");
			genEDOPSRouters(EDOPSdnTable, fromECS, 1, "down");
			genEDIPSRouters(EDIPSupTable, toECSup, 1, 2);
			genEDIPSRouters(EDIPSdnTable, toECSdn, 1, 2);

			while (doRandomWires(ofw, EDOPSupTable, EDIPSupTable) == false);
			while (doRandomWires(ofw, EDOPSdnTable, EDIPSdnTable) == false);

		}

		return;

	}

	/**
	 * Wires switch column fromStage-1 to the next column. At stage 1 each of the eight switches
	 * sends o4,o5 to the 16 inputs of switch0_1..switch3_1 and o6,o7 to switch4_1..switch7_1, and
	 * the check in doRandomWires puts a switch's two up wires on different switches.
	 */
	private void genRtrConns(FileWriter ofw, int fromStage, int d, int n, String compType, String baseName) {
		Vector fromComps = new Vector();
		Vector toComps = new Vector();

		genECSTableRouters(fromComps, fromStage, 16, 2, "metroSwitch2d2", "switch");
		if (fromStage < 3) {
			genECSTableRouters(toComps, fromStage+1, 16, 2, "metroSwitch2d2", "switch");

			for (int i = 0; i < fromComps.size(); i++) {

				Vector fromECS = (Vector) fromComps.elementAt(i);
				Vector toECSup = (Vector) toComps.elementAt(i*2);
				Vector toECSdn = (Vector) toComps.elementAt((i*2)+1);

				Vector EDOPSupTable = new Vector();
				Vector EDOPSdnTable = new Vector();
				Vector EDIPSupTable = new Vector();
				Vector EDIPSdnTable = new Vector();

				genEDOPSRouters(EDOPSupTable, fromECS, 2, "up");
				genEDOPSRouters(EDOPSdnTable, fromECS, 2, "down");
				genEDIPSRouters(EDIPSupTable, toECSup, 2, 2);
				genEDIPSRouters(EDIPSdnTable, toECSdn, 2, 2);

				while (doRandomWires(ofw, EDOPSupTable, EDIPSupTable) == false);
				while (doRandomWires(ofw, EDOPSdnTable, EDIPSdnTable) == false);

			}
		} else {
			// The 16-switch column has two inputs per switch, so each target group of two offers
			// four inputs, matching the four up and four down outputs of a two-switch source
			// group.
			genECSTableRouters(toComps, fromStage+1, 16, 1, "metroSwitch2d1", "switch");

			for (int i = 0; i < fromComps.size(); i++) {

				Vector fromECS = (Vector) fromComps.elementAt(i);
				Vector toECSup = (Vector) toComps.elementAt(i*2);
				Vector toECSdn = (Vector) toComps.elementAt((i*2)+1);

				Vector EDOPSupTable = new Vector();
				Vector EDOPSdnTable = new Vector();
				Vector EDIPSupTable = new Vector();
				Vector EDIPSdnTable = new Vector();

				genEDOPSRouters(EDOPSupTable, fromECS, 2, "up");
				genEDOPSRouters(EDOPSdnTable, fromECS, 2, "down");
				genEDIPSRouters(EDIPSupTable, toECSup, 1, 2);
				genEDIPSRouters(EDIPSdnTable, toECSdn, 1, 2);

				while (doRandomWires(ofw, EDOPSupTable, EDIPSupTable) == false);
				while (doRandomWires(ofw, EDOPSdnTable, EDIPSdnTable) == false);

			}
		}		

		return;

	}

	/**
	 * Writes the netlist to directory/filename and reports the result in an AlertDialog on
	 * myParent; a null or empty filename returns without writing or reporting.
	 */
	public void genFile(String directory, String filename) {

		if (filename == null || filename.length() == 0) {
			return;
		}

		FileWriter ofw = null;

		try {
			File f = new File(directory, filename);
			ofw = new FileWriter(f);

			ofw.write("(ariesNetlist\n  (version \"0.1 alpha\")\n");
			/* BEGIN COMPONENT SECTION */

			// X and Y coordinates of boxes
			int i, j, x, y;
			
			// 3 stages of 8 switches each...
			x=110;
			y=50;
			// Eight rows, 120 apart, each holding switch i of stages 0 to 2 at x 110, 230 and 350.
			for(i=0;i<8;i++){
				for(j=0;j<3;j++){
					ofw.write("  (component switch" +i+ "_" + j +" metroSwitch2d2\n");
					ofw.write("    (graphic\n");
					ofw.write("      (origin (" + x + " " + y +"))\n");
					ofw.write("      (color (0 0 0))\n    )\n  )\n");
					x+=120;
				}
				x=110;
				y+=120;
			}

			// then a fourth with 16
			x=470;
			// The fourth column stacks switch0_3..switch15_3 at x 470, 60 apart.
			y=50;
			for(i=0;i<16;i++){
				ofw.write("  (component switch" +i+ "_" + 3 +" metroSwitch2d1\n");
				ofw.write("    (graphic\n");
				ofw.write("      (origin (" + x + " " + y +"))\n");
				ofw.write("      (color (0 0 0))\n    )\n  )\n");
				y+=60;
			}
			
			// then the processors...

			// METROPROCV1
			x=20;
			y=50;
			for(i = 0; i < 16; i++){
				ofw.write("  (component proc0_" + i + " metroProcV1\n");
				ofw.write("    (graphic\n");
				ofw.write("      (origin (" + x + " " + y +"))\n");
				ofw.write("      (color (0 0 0))\n    )\n  )\n");
				y+=60;
			}

			// METROPROCDUMMY
			x=590;
			y=50;
			for(i = 0; i < 16; i++){
				ofw.write("  (component proc1_" + i + " metroProcDummyFlip\n");
				ofw.write("    (graphic\n");
				ofw.write("      (origin (" + x + " " + y +"))\n");
				ofw.write("      (color (0 0 0))\n    )\n  )\n");
				y+=60;
			}

			// BEGIN CONNECTION SECTION
			ofw.write("  (connections\n");

			// The connection writers write wires straight into ofw, so they must run after the
			// section opens and before its closing parenthesis.
			genLeftConns(ofw);
			for (i = 1; i < 4; i++) {
				genRtrConns(ofw, i, 2, 16, "metroSwitch", "switch");
				ofw.flush();
			}
			genRightConns(ofw);

			// END CONNECTION SECTION
			ofw.write("  )\n"); 

			// END ARIESNETLIST
			ofw.write(")"); 
			ofw.flush();
			ofw.close();

			/* When the file write is done, report to the caller. */
			new AlertDialog(myParent, "Info", "", "File creation complete.", "");
		} catch (IOException e) {
			/* If we got an IO exception, report it to the caller */
			new AlertDialog(
				myParent,
				"IO Error!",
				"IO Error Recieved:",
				e.getClass().getName() + ": ",
				e.getMessage());
			System.err.println("IO Error Recieved:");

			System.err.println(e.getClass().getName() + ": " + e.getMessage());
		}
	}
}
