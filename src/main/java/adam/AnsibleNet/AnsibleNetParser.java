/*
 * Builds a simulated network from a text netlist: parseFile reads it line by line, addComponent
 * creates each processor or router and registers it by its unique name, and addWire looks up both
 * ends by name. After reading, parseFile groups the processors into a done tree and gives each one
 * the system's processor count. attachGUI has to come before parseFile, because each processor is
 * handed the manager when it is created. The getters then pass the results to the caller.
 */
package adam.AnsibleNet;

// Reads a netlist as adam.AnsibleNetGen writes it ("component, name, id, x, y, orientation, r, g, b, type"
// and "wire, name, srcComp, srcPort, dstComp, dstPort" lines), builds the processors, routers and wires,
// joins their ports and puts a done tree over the processors for adam.AdamRunMgr to wait on.

import adam.AdamManager;
import adam.BreakPointMgr;
import adam.ProcNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class AnsibleNetParser {
  private AdamManager mgr = null;
  /**
   * Maps each component's unique name (field 1) to the component; a repeated name replaces the
   * earlier entry here, while both stay in comps, and later wires reach the newer one.
   */
  private Hashtable compsByName = new Hashtable();
  private Vector comps = new Vector();
  private Vector routers = new Vector();
  private Vector procs = new Vector();
  private Vector wires = new Vector();
  private DoneTopObject done = null;
  private int preferredX = 0;
  private int preferredY = 0;

  public void attachGUI(AdamManager newMgr) {
    mgr = newMgr;
  }

  // dir "" is the working directory; a bad line is reported and skipped
  public void parseFile(String dir, String name) throws IOException {
    if (name == null)
      throw new IOException("no file given");
    BufferedReader in = new BufferedReader(new FileReader(dir.length() == 0 ? new File(name) : new File(dir, name)));
    String line;
    for (int lineNo = 1; (line = in.readLine()) != null; lineNo++) {
      // Fields are split on exactly a comma and one space, so a line with other spacing gets the
      // wrong field count and is reported as bad.
      String f[] = line.split(", ");
      try {
        // The length checks guarantee every index the add methods read exists; any exception from
        // them, such as a bad number or an unknown name, is caught below, so one bad line does not
        // stop the load.
        if (f[0].equals("component") && f.length == 10)
          addComponent(f);
        else if (f[0].equals("wire") && f.length == 6)
          addWire(f);
        else if (line.trim().length() > 0)
          throw new Exception("neither a component nor a wire");
      } catch (Exception e) {
        System.out.println("Bad line " + lineNo + " in " + name + ": " + line + " (" + e.getMessage() + ")");
      }
    }
    in.close();

    // pair the processors up into a binary done tree under one top object
    Vector level = procs;
    // Each pass puts neighbouring pairs under a new DoneObject and carries an odd last node up
    // unchanged, until a level has no more than TREE_RADIX nodes; for example 5 processors give 2
    // DoneObjects plus the fifth processor on the next level.
    while (level.size() > DoneObject.TREE_RADIX) {
      Vector up = new Vector();
      for (int i = 0; i + 1 < level.size(); i += 2) {
        DoneObject d = new DoneObject();
        ((DoneInterface) level.get(i)).setAncestor(d);
        ((DoneInterface) level.get(i + 1)).setAncestor(d);
        up.add(d);
      }
      if (level.size() % 2 == 1)
        up.add(level.lastElement());
      level = up;
    }
    done = new DoneTopObject(level.size());
    for (int i = 0; i < level.size(); i++)
      ((DoneInterface) level.get(i)).setAncestor(done);
    // Runs only after every line is read, so each processor gets the final count.
    for (int i = 0; i < procs.size(); i++)
      ((ProcNode) procs.get(i)).numProcsInSystem = procs.size();
  }

  private void addComponent(String f[]) throws Exception {
    int x = Integer.parseInt(f[3]), y = Integer.parseInt(f[4]);
    AnsibleComponent c;
    if (f[9].equals("ADAMprocV1")) {
      c = new ProcNode(Integer.parseInt(f[2]), new BreakPointMgr(), mgr);
      procs.add(c);
    } else if (f[9].equals("AnsibleRouterV1")) {
      c = new AnsibleRouterV1();
      routers.add(c);
    } else
      throw new Exception("unknown component type " + f[9]);
    c.setGfxAttributes(f[1], x, y, Integer.parseInt(f[5]),
                       Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]));
    comps.add(c);
    compsByName.put(f[1], c);
    preferredX = Math.max(preferredX, x + AnsibleRouterV1.HEIGHT);
    preferredY = Math.max(preferredY, y + AnsibleRouterV1.HEIGHT);
  }

  private void addWire(String f[]) throws Exception {
    // Both ends must already be registered, so a wire line has to come after the component lines
    // it names; otherwise getComp throws.
    AnsibleComponent src = getComp(f[2]), dst = getComp(f[4]);
    int srcPort = Integer.parseInt(f[3]), dstPort = Integer.parseInt(f[5]);
    Wire w = new Wire();
    w.setGfxAttributes(f[1], src.getPortXLoc(srcPort), src.getPortYLoc(srcPort),
                       dst.getPortXLoc(dstPort), dst.getPortYLoc(dstPort));
    // A refused source port ends the line before the wire is stored, so a rejected wire never
    // enters the wire list.
    if (!src.assignOutput(w, srcPort))
      throw new Exception("port " + srcPort + " of " + f[2] + " cannot drive it");
    w.assignOutput(dst, dstPort);
    wires.add(w);
  }

  private AnsibleComponent getComp(String name) throws Exception {
    AnsibleComponent c = (AnsibleComponent) compsByName.get(name);
    if (c == null)
      throw new Exception("no component " + name);
    return c;
  }

  public AnsibleWire[] getWireArray() {
    return (AnsibleWire[]) wires.toArray(new AnsibleWire[0]);
  }

  public AnsibleComponent[] getCompArray() {
    return (AnsibleComponent[]) comps.toArray(new AnsibleComponent[0]);
  }

  public AnsibleComponent[] getRouterArray() {
    return (AnsibleComponent[]) routers.toArray(new AnsibleComponent[0]);
  }

  public ProcNode[] getProcArray() {
    return (ProcNode[]) procs.toArray(new ProcNode[0]);
  }

  /**
   * Null until parseFile has finished.
   */
  public DoneTopObject getDoneObject() {
    return done;
  }

  public int getPreferredX() {
    return preferredX;
  }

  public int getPreferredY() {
    return preferredY;
  }
}
