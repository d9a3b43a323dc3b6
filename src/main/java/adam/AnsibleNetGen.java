/*
 * Writes a text netlist for a quad-tree network of processors and routers: component lines with
 * placement coordinates, then wire lines joining their ports. genFile sizes the tree from the node
 * count. genLayout then recurses through the quadrants, writing leaves (two processors plus an
 * UP/DN router pair) and each level's routers, and genWires repeats the same recursion to write
 * wires from the bottom up. genTopLevel then loops the root routers back on themselves. All
 * methods write to the one Writer opened in genFile, and the wiring methods draw from the shared
 * seeded Random in call order, so that order fixes which ports are paired.
 */
package adam;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Random;
import java.util.Vector;

public class AnsibleNetGen {
    /**
     * Set to the same path as fileName once genFile runs; it is the path actually opened for
     * output.
     */
    public String name;
    private String fileName;
    private String dir;

    // Common spacing parameters
    public static final int RTR_SPACER       = 50;
    /**
     * Vertical gap added between the two stacked processors of a leaf, on top of ProcNode.HEIGHT.
     */
    public static final int PROC_VSPACER     = RTR_SPACER;
    /**
     * Inset from a leaf's left edge for whichever of its processors or routers sits on that side.
     */
    public static final int PROC_HSPACER     = RTR_SPACER;

    public static final int MID_RTR_SPACER = 100;

    // Router area in terms of processor area.
    public static final int RTR_AREA_FACTOR = 15;

    /**
     * Fixed seed, so a fresh instance pairs ports the same way each run for the same node count;
     * further genFile calls on one instance continue the sequence from where it stopped.
     */
    private Random rand = new Random(6566710257173l);
    
    /**
     * Returns 1 once every line is written and the file closed, or 0 if the file cannot be opened
     * or a write, flush or close throws. A null or empty filename falls back to default.net. Write
     * errors inside instantiateUnitRouter and instantiateLeaf are only printed, so they do not
     * change the result.
     */
    public int genFile(String filename, int numNodes) {
        // If filename not defined, use default
        if(filename != null && filename.length() != 0)
            fileName = filename;
        else
            fileName = "default.net";
        name = fileName;

        // Try and open file
        OutputStream os;
        try {
            os = new FileOutputStream(name);
        } catch(IOException ex) {
            return 0;
        }
        Writer w = new BufferedWriter(new OutputStreamWriter(os));

        // Depth is log base 4 of numNodes rounded up, at least 1: 17 nodes gives ceil(2.04) = 3, 5
        // gives 2. For 0 the log is negative infinity, which casts to the smallest int, and max
        // clamps it to 1.
        double treeDepthd = (Math.log(numNodes) / Math.log(4));
        int treeDepth = Math.max(1, (int)Math.ceil(treeDepthd));

        // Work out how big the layout should be. A level-1 architecture is a leaf node.
        // Proc, in this scenario is 500x500 =  250 000
        int Ap = 500*500;

        // Get area in low level. 4 ^ levels, multiplied by
        // single leaf area (Ap)
        double area = (double)Ap * (int)Math.pow(4, treeDepth);

        // Adds router area for each non-leaf level, so nothing is added when depth is 1. Level i's
        // router area is computed from its marginal area Ap/4^i and then scaled back up by 4^i.
        for(int i = 0; i < treeDepth - 1; ++i) {
            double marginalArea = Ap / Math.pow(4, i);
            // Works out to 2·m^0.75·RTR_AREA_FACTOR², i.e. 450·m^0.75. For i = 0, m = 250000 and
            // m^0.75 ≈ 11180, giving about 5.03 million. At depth 2 the total is 4,000,000 +
            // 5,031,000 ≈ 9.03 million, a top square about 3005 on a side.
            double routerArea = 2 * Math.pow(marginalArea, 0.25)*Math.pow(marginalArea, 0.5) * RTR_AREA_FACTOR * RTR_AREA_FACTOR;
            double marginalRouterArea = routerArea * Math.pow(4, i);
            area += marginalRouterArea;
        }

        // sq root area to get this level length
        double oneSide = Math.pow(area, 0.5);
        double oneQuadSide = Math.pow(Math.pow(area, 0.5), 0.5);
        // The whole layout is one square at the origin, its side truncated to int.
        Rectangle topLevel = new Rectangle(0,0, (int)oneSide, (int)oneSide);
        // top level
        genLayout(topLevel, treeDepth, "0", w);

        // genLayout has already written every component, so all wires follow them in the file.
        // genWires must run before genTopLevel because both draw from rand in turn; swapping them
        // changes the pairings.
        try {
            genWires(treeDepth, "0", w);
            genTopLevel(treeDepth, treeDepth == 1 ? "" : "0", w); // a lone leaf's routers are rtr0UP/DN
            w.flush(); // completing the Writer
            w.close();
        } catch(IOException e) {
            return 0;
        }
        return 1;
    }

    /**
     * Writes the UP and DN halves of one router at the same x, DN 350 units below UP, with a
     * shared orientation. The names rtr<nodeName>UP and rtr<nodeName>DN are rebuilt by the same
     * pattern in the wiring methods. A write failure is printed and not rethrown.
     */
    private void instantiateUnitRouter(String nodeName, int xOff, int yOff, int orientation, Writer w) {
        try {
            w.write("component, rtr" + nodeName + "UP, 0, " + xOff + ", " + yOff + ", " + orientation + ", 255, 255, 255, AnsibleRouterV1\n");
            w.write("component, rtr" + nodeName + "DN, 0, " + xOff + ", " + (yOff+350) + ", " + orientation + ", 255, 255, 255, AnsibleRouterV1\n");
        } catch(IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Packs the route path two bits per segment, reading one digit and then skipping it and its
     * dot. Example "0.1.2": 0 then shift gives 0, 1 then shift gives 4, 2 then shift gives 24. The
     * final shift leaves the low two bits zero, which instantiateLeaf uses for id and id+2. Each
     * segment is read as one character, and digits above 3 keep only their low two bits.
     */
    private int baseNameToRouteID(String baseName) {
        // baseName is quad wire base
        int retval = 0;
        while(baseName.length() != 0) {
            String routeNum = baseName.substring(0,1);
            retval |= (Integer.parseInt(routeNum)&3);
            retval <<= 2;
            if(baseName.length() > 1)
                baseName = baseName.substring(2);
            else
                break;
        }
        return retval;
    }

    /**
     * Runs the same scan only to walk baseName down to its last segment, which is returned as a
     * number: 2 for "0.1.2" and 0 for "0". The accumulated retval is discarded.
     */
    private int lastRouteTag(String baseName) {
        int retval = 0;
        // baseName is quad wire base
        while(baseName.length() != 0) {
            String routeNum = baseName.substring(0,1);
            retval |= (Integer.parseInt(routeNum)&3);
            retval <<= 2;
            if(baseName.length() > 1)
                baseName = baseName.substring(2);
            else
                break;
        }
        // the last component of the path string is the route tag
        return Integer.parseInt(baseName);
    }

    /**
     * Writes one leaf: processors .0 and .2 stacked on one side of the bounds and the router pair
     * on the other, with route ids id and id+2 from baseNameToRouteID.
     */
    private void instantiateLeaf(Rectangle bounds, String baseName, Writer w) {
        int id = baseNameToRouteID(baseName);
        int xOff = bounds.x + PROC_HSPACER;
        int yOff = bounds.y;
        // In genLayout quadrant 1 is top-right and 2 is bottom-right, so the mirrored leaves are
        // those in the right half of their parent.
        int orientation = lastRouteTag(baseName);
        // leaves in quads 1 and 2 are mirrored, with the router on the other side
        if(orientation == 1 || orientation == 2)
            orientation = 180;
        else
            orientation = 0;
        try {
        if(orientation == 0) {
             w.write("component, proc" + baseName + ".0, " + id + ", " + xOff + ", " + yOff + ", " + orientation + ", 255, 255, 255, ADAMprocV1\n");
             // The second processor goes one processor height plus PROC_VSPACER below the first,
             // at the same x.
             yOff += (PROC_VSPACER + ProcNode.HEIGHT);
             w.write("component, proc" + baseName + ".2, " + (id+2) + ", " + xOff + ", " + yOff + ", " + orientation + ", 255, 255, 255, ADAMprocV1\n");
             // The router pair sits 250 units in from the right edge at the top of the bounds. In
             // the mirrored branch the processors take that column and the router moves to the
             // left inset.
             instantiateUnitRouter(baseName, bounds.x + bounds.width - 250, bounds.y, orientation, w);
        } else {
             w.write("component, proc" + baseName + ".0, " + id + ", " + (bounds.x + bounds.width - 250) + ", " + yOff + ", " + orientation + ", 255, 255, 255, ADAMprocV1\n");
             yOff += (PROC_VSPACER + ProcNode.HEIGHT);
             w.write("component, proc" + baseName + ".2, " + (id+2) + ", " + (bounds.x + bounds.width - 250) + ", " + yOff + ", " + orientation + ", 255, 255, 255, ADAMprocV1\n");
             instantiateUnitRouter(baseName, xOff, bounds.y, orientation, w);
        }
        } catch(IOException ex) {
            System.out.println(ex.getMessage());
        }
    }

    /*
     * Lays out the routers of one tree level inside the given bounds.
     */
    private void genRouter(Rectangle bounds, int depth, String routeName, Writer w) {
        // stack routers downwards, starting a new column when past three quarters of the height
        int numRouters = (1<<(depth-1));
        // Routers start RTR_SPACER in from the left and fill downward in a column. There are
        // 2^(depth-1) of them, so 2 at depth 2 and 4 at depth 3, each named routeName followed by
        // its index.
        int xOff = bounds.x + RTR_SPACER;
        int yOff = bounds.y;
        int height = bounds.height;
        for(int i = 0; i < numRouters; ++i) {
            instantiateUnitRouter(routeName + i, xOff, yOff, 0, w);
            yOff += 800;
            // Wraps to a new column 400 to the right once the offset passes three quarters of the
            // height. With a router block 822 high at depth 2, 0.75·822 ≈ 616, so the offset of
            // 800 wraps at once and the two routers sit side by side at the top.
            if(yOff - bounds.y > (height*0.75)) {
                yOff = bounds.y;
                xOff += 400;
                
            }
        }
    }

    /**
     * Recursively splits a square into four equal quadrants around a central router square; at
     * depth 1 the square holds a single leaf instead. All children are written before this level's
     * routers.
     */
    private void genLayout(Rectangle curLevel, int treeDepth, String routeName, Writer w) {
        if(treeDepth == 1) {
            instantiateLeaf(curLevel, routeName, w);
            return;
        }

        // The router square's side grows with the square root of the level's width. For a
        // 3005-wide top level it is about 822, leaving quadrants about 1091 wide.
        double rtrLength = Math.pow(curLevel.width, 0.5) * RTR_AREA_FACTOR;
        double subSideLength = (curLevel.width - (rtrLength))/2;

        Rectangle topLeft = new Rectangle(curLevel.x, curLevel.y, (int)subSideLength, (int)subSideLength);
        Rectangle topRight = new Rectangle((int)(curLevel.x + subSideLength + rtrLength), curLevel.y, (int)(subSideLength), (int)(subSideLength));
        Rectangle bottomLeft = new Rectangle(curLevel.x, (int)(curLevel.y + subSideLength + rtrLength), (int)(subSideLength), (int)(subSideLength));
        Rectangle bottomRight = new Rectangle((int)(curLevel.x + subSideLength + rtrLength), (int)(curLevel.y + subSideLength + rtrLength), (int)(subSideLength), (int)(subSideLength));
        Rectangle rtrRect = new Rectangle((int)(curLevel.x + subSideLength), (int)(curLevel.y + subSideLength), (int)(rtrLength), (int)(rtrLength));

        // Quadrant suffixes run clockwise from top-left: .0 top-left, .1 top-right, .2
        // bottom-right, .3 bottom-left. genWires and genRouterWires rebuild router names from
        // these same suffixes, so they must stay in step.
        genLayout(topLeft, treeDepth-1, routeName + ".0", w);
        genLayout(topRight, treeDepth-1, routeName + ".1", w);
        genLayout(bottomLeft, treeDepth-1, routeName + ".3", w);
        genLayout(bottomRight, treeDepth-1, routeName + ".2", w);
        genRouter(rtrRect, treeDepth, routeName, w);
    }

    /**
     * Closes the root level: root UP ports 8–11, which lower levels use for up routes, are wired
     * to root DN ports 4–7, which lower levels fill from their parent. baseName must match the
     * names the root routers were given, hence "" for a lone leaf and "0" otherwise.
     */
    private void genTopLevel(int depth, String baseName, Writer w) throws IOException {
        int numRouters = (1<<(depth-1));
        int i = 0;

        Vector loopBackSrc = new Vector();
        Vector loopBackDst = new Vector();
        // top level loopback: UP ports 8, 9, 10, 11 are wired at random to DN ports 4, 5, 6, 7
        for(i = 0; i < numRouters; ++i) {
            loopBackSrc.add("rtr" + baseName + i + "UP, 8");
            loopBackSrc.add("rtr" + baseName + i + "UP, 9");
            loopBackSrc.add("rtr" + baseName + i + "UP, 10");
            loopBackSrc.add("rtr" + baseName + i + "UP, 11");
        }
        for(i = 0; i < numRouters; ++i) {
            loopBackDst.add("rtr" + baseName + i + "DN, 4");
            loopBackDst.add("rtr" + baseName + i + "DN, 5");
            loopBackDst.add("rtr" + baseName + i + "DN, 6");
            loopBackDst.add("rtr" + baseName + i + "DN, 7");
        }
        // Both lists hold 4·numRouters entries, and each draw removes one of each, so the loop
        // ends with both empty. Every source port gets exactly one destination and no port is
        // reused; i only numbers the wires.
        for(i = 0; loopBackSrc.size() > 0; ++i) {
            int src = rand.nextInt(loopBackSrc.size());
            int dst = rand.nextInt(loopBackDst.size());
            String srcStr = (String)loopBackSrc.get(src);
            String dstStr =(String)loopBackDst.get(dst);
            w.write("wire, wire" + baseName + "tlp" + i + ", " + srcStr + ", " + dstStr + "\n");
            loopBackSrc.remove(src);
            loopBackDst.remove(dst);
        }
    }

    /**
     * Writes the wires of one non-leaf level in three groups. First come random loopbacks among
     * its own routers, then up routes from the four sub-quadrants' routers into this level, then
     * down routes from this level back to each sub-quadrant.
     */
    private void genRouterWires(int depth, String baseName, Writer w) throws IOException {
        int numRouters = (1<<(depth-1));
        int i = 0;

        // loopback within router, up to down connections.
        Vector loopBackSrc = new Vector();
        Vector loopBackDst = new Vector();
        for(i = 0; i < numRouters; ++i) {
            loopBackSrc.add("rtr" + baseName + i + "UP, 12");
            loopBackSrc.add("rtr" + baseName + i + "UP, 13");
            loopBackSrc.add("rtr" + baseName + i + "UP, 14");
            loopBackSrc.add("rtr" + baseName + i + "UP, 15");
        }
        for(i = 0; i < numRouters; ++i) {
            loopBackDst.add("rtr" + baseName + i + "DN, 0");
            loopBackDst.add("rtr" + baseName + i + "DN, 1");
            loopBackDst.add("rtr" + baseName + i + "DN, 2");
            loopBackDst.add("rtr" + baseName + i + "DN, 3");
        }
        // Same draw-and-remove pairing as genTopLevel, with 4·numRouters ports in each list: UP
        // 12–15 to DN 0–3.
        for(i = 0; loopBackSrc.size() > 0; ++i) {
            int src = rand.nextInt(loopBackSrc.size());
            int dst = rand.nextInt(loopBackDst.size());
            String srcStr = (String)loopBackSrc.get(src);
            String dstStr =(String)loopBackDst.get(dst);
            w.write("wire, wire" + baseName + "lp" + i + ", " + srcStr + ", " + dstStr + "\n");
            loopBackSrc.remove(src);
            loopBackDst.remove(dst);
        }

        // number of routers a sub quad has
        int numRtrPerSubQuad = numRouters/2;

        // up routes from the sub quads' routers to this level's routers
        Vector upRouteSrc = new Vector();
        Vector upRouteDst = new Vector();
        for(int j = 0; j < 4; ++j) {
            // A sub-quadrant with more than one router was laid out by genRouter, so its routers
            // are named baseName.j plus an index. With exactly one router (depth 2) it is a leaf,
            // and its router is named baseName.j alone.
            if(numRtrPerSubQuad > 1) {
                for(i = 0; i < numRtrPerSubQuad; ++i) {
                    upRouteSrc.add("rtr" + baseName + "." + j + i + "UP, 8");
                    upRouteSrc.add("rtr" + baseName + "." + j + i + "UP, 9");
                    upRouteSrc.add("rtr" + baseName + "." + j + i + "UP, 10");
                    upRouteSrc.add("rtr" + baseName + "." + j + i + "UP, 11");
                }
            } else {
                upRouteSrc.add("rtr" + baseName + "." + j + "UP, 8");
                upRouteSrc.add("rtr" + baseName + "." + j + "UP, 9");
                upRouteSrc.add("rtr" + baseName + "." + j + "UP, 10");
                upRouteSrc.add("rtr" + baseName + "." + j + "UP, 11");
            }
        }
        // Each router here takes eight up routes on UP 0–7. Sources number 4 quadrants ×
        // numRouters/2 × 4 = 8·numRouters, matching the 8·numRouters destinations: 16 and 16 at
        // depth 2, 32 and 32 at depth 3.
        for(i = 0; i < numRouters; ++i) {
            upRouteDst.add("rtr" + baseName + i + "UP, 0");
            upRouteDst.add("rtr" + baseName + i + "UP, 1");
            upRouteDst.add("rtr" + baseName + i + "UP, 2");
            upRouteDst.add("rtr" + baseName + i + "UP, 3");
            upRouteDst.add("rtr" + baseName + i + "UP, 4");
            upRouteDst.add("rtr" + baseName + i + "UP, 5");
            upRouteDst.add("rtr" + baseName + i + "UP, 6");
            upRouteDst.add("rtr" + baseName + i + "UP, 7");
        }
        
        // now they're both lists, pair a random src with a random dst and remove both
        for(i = 0; upRouteSrc.size() > 0; ++i) {
            int src = rand.nextInt(upRouteSrc.size());
            int dst = rand.nextInt(upRouteDst.size());
            String srcStr = (String)upRouteSrc.get(src);
            String dstStr =(String)upRouteDst.get(dst);
            w.write("wire, wire" + baseName + "upr" + i + ", " + srcStr + ", " + dstStr + "\n");
            upRouteSrc.remove(src);
            upRouteDst.remove(dst);
        }
        
        // down routes from this level's routers to each of the four sub quads
        int quad = 0;
        numRtrPerSubQuad = numRouters/2;

        // Down routes are paired separately for each quadrant, so each quadrant is fed from its
        // own pair of DN ports on every router here.
        for(quad = 0; quad < 4; ++quad) {
            Vector dnRouteSrc = new Vector();
            Vector dnRouteDst = new Vector();

            for(i = 0; i < numRouters; ++i) {
                // one pair of DN outputs per quad
                String port0 = (new Integer(8 + (quad*2))).toString();
                String port1 = (new Integer(9 + (quad*2))).toString();
                dnRouteSrc.add("rtr" + baseName + i + "DN, " + port0);
                dnRouteSrc.add("rtr" + baseName + i + "DN, " + port1);
            }
            // Destinations are DN 4–7 of the quadrant's routers: numRouters/2 × 4 = 2·numRouters,
            // equal to the 2·numRouters sources, so the pairing below empties both lists.
            if(numRtrPerSubQuad > 1) {
                for(i = 0; i < numRtrPerSubQuad; ++i) {
                    dnRouteDst.add(("rtr" + baseName + "." + quad + i + "DN, 4"));
                    dnRouteDst.add(("rtr" + baseName + "." + quad + i + "DN, 5"));
                    dnRouteDst.add(("rtr" + baseName + "." + quad + i + "DN, 6"));
                    dnRouteDst.add(("rtr" + baseName + "." + quad + i + "DN, 7"));
                }
            } else {
                dnRouteDst.add(("rtr" + baseName + "." + quad + "DN, 4"));
                dnRouteDst.add(("rtr" + baseName + "." + quad + "DN, 5"));
                dnRouteDst.add(("rtr" + baseName + "." + quad + "DN, 6"));
                dnRouteDst.add(("rtr" + baseName + "." + quad + "DN, 7"));
            }

            for(i = 0; dnRouteSrc.size() > 0; ++i) {
                int src = rand.nextInt(dnRouteSrc.size());
                int dst = rand.nextInt(dnRouteDst.size());
                String srcStr = (String)dnRouteSrc.get(src);
                String dstStr =(String)dnRouteDst.get(dst);
                w.write("wire, wire" + baseName + "." + quad + "dnr" + i + ", " + srcStr + ", " + dstStr + "\n");
                dnRouteSrc.remove(src);
                dnRouteDst.remove(dst);
            }
        }
    }

    /**
     * Writes the fixed wiring of one leaf with no random draws. Each processor's even ports feed
     * the UP router, the DN router feeds each processor's odd ports, and four loopbacks join UP to
     * DN.
     */
    private void instantiateLeafWires(String baseName, Writer w) throws IOException {
        int id = baseNameToRouteID(baseName);
         // wires generated per instantiated leaf, named after the leaf.
         // This provides all the connectivity below the rtr level
        w.write("wire, wire" + baseName + "up0, proc" + baseName + ".0, 0, rtr" + baseName + "UP, 0\n");
        w.write("wire, wire" + baseName + "up1, proc" + baseName + ".0, 2, rtr" + baseName + "UP, 1\n");
        w.write("wire, wire" + baseName + "up2, proc" + baseName + ".0, 4, rtr" + baseName + "UP, 2\n");
        w.write("wire, wire" + baseName + "up3, proc" + baseName + ".0, 6, rtr" + baseName + "UP, 3\n");

        // Processor .2 uses the same even ports but lands on UP 4–7, after processor .0 on UP 0–3.
        w.write("wire, wire" + baseName + "up4, proc" + baseName + ".2, 0, rtr" + baseName + "UP, 4\n");
        w.write("wire, wire" + baseName + "up5, proc" + baseName + ".2, 2, rtr" + baseName + "UP, 5\n");
        w.write("wire, wire" + baseName + "up6, proc" + baseName + ".2, 4, rtr" + baseName + "UP, 6\n");
        w.write("wire, wire" + baseName + "up7, proc" + baseName + ".2, 6, rtr" + baseName + "UP, 7\n");

        // DN 8–11 go to processor .0 and DN 12–15 to processor .2, each on ports 1, 3, 5 and 7.
        w.write("wire, wire" + baseName + "dn0, rtr" + baseName + "DN, 8, proc" + baseName + ".0, 1\n");
        w.write("wire, wire" + baseName + "dn1, rtr" + baseName + "DN, 9, proc" + baseName + ".0, 3\n");
        w.write("wire, wire" + baseName + "dn2, rtr" + baseName + "DN, 10, proc" + baseName + ".0, 5\n");
        w.write("wire, wire" + baseName + "dn3, rtr" + baseName + "DN, 11, proc" + baseName + ".0, 7\n");

        w.write("wire, wire" + baseName + "dn4, rtr" + baseName + "DN, 12, proc" + baseName + ".2, 1\n");
        w.write("wire, wire" + baseName + "dn5, rtr" + baseName + "DN, 13, proc" + baseName + ".2, 3\n");
        w.write("wire, wire" + baseName + "dn6, rtr" + baseName + "DN, 14, proc" + baseName + ".2, 5\n");
        w.write("wire, wire" + baseName + "dn7, rtr" + baseName + "DN, 15, proc" + baseName + ".2, 7\n");

        // 4 loopback wires
        w.write("wire, wire" + baseName + "lp0, rtr" + baseName + "UP, 12, rtr" + baseName + "DN, 0\n");
        // Within a leaf the loopback is one-to-one by index, unlike the random pairing
        // genRouterWires uses above the leaves.
        w.write("wire, wire" + baseName + "lp1, rtr" + baseName + "UP, 13, rtr" + baseName + "DN, 1\n");
        w.write("wire, wire" + baseName + "lp2, rtr" + baseName + "UP, 14, rtr" + baseName + "DN, 2\n");
        w.write("wire, wire" + baseName + "lp3, rtr" + baseName + "UP, 15, rtr" + baseName + "DN, 3\n");
    }

    /**
     * Walks the tree in the same quadrant order as genLayout, reaching leaves first. Each level's
     * router wires come after every wire beneath it, so rand is drawn from the deepest levels
     * upward.
     */
    private void genWires(int treeDepth, String routeName, Writer w) throws IOException {
        if(treeDepth == 1) {
            instantiateLeafWires(routeName, w);
            return;
        }

        genWires(treeDepth-1, routeName + ".0", w);
        genWires(treeDepth-1, routeName + ".1", w);
        genWires(treeDepth-1, routeName + ".3", w);
        genWires(treeDepth-1, routeName + ".2", w);
        genRouterWires(treeDepth, routeName, w);
    }
}
