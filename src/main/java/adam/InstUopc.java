/*
 * Executes instructions whose operand is a constant held in the instruction rather than read from
 * a queue. The movec forms pack the constant into the chosen format and write it to queue qc.
 * allocatec sends a memory-allocation packet that names qc as the return queue. The constructor
 * converts the constant to a float for movecf and to an integer for every other opcode. exec
 * returns EXEC_STALLED, to be called again, when the queue or the network refuses.
 */
package adam;

import java.util.Vector;

/** An instruction that represents unary operations and unary constant TABS. */

public class InstUopc extends AdamExec {

    /**
     * ccQc is the copyClobber flag for writes to the destination queue qc.
     */
    private boolean ccQc, stallRetry;
    private int qc;

    /**
     * Only one of fp and n is used, chosen by isFp after the constructor has converted the
     * constant.
     */
    private boolean isFp;
    private double fp;
    private long n;

    /**
     * True while tpkt holds an allocation packet still waiting for a successful send.
     */
    private boolean doingAllocate = false;
    private TransportPacket tpkt;

    public AdamExec deepCopy() {
        return new InstUopc(instNo, opcode, isFp, n, fp, ccQc, qc, comment);
    }

    public InstUopc(int instNo_, String inst,
                    boolean isFp_, long n_, double fp_,
                    boolean ccQc_, int qc_, String comment) {
        super(inst, comment, instNo_);
        ccQc = ccQc_;
        qc = qc_;
        isFp = isFp_;
        n = n_;
        fp = fp_;

        // movecf gets a float, converting an integer constant. Every other opcode gets an integer,
        // truncating a float constant toward zero, so 2.9 becomes 2.
        if (inst.equals("movecf")) {
            // if we're in integer mode, switch to a float
            if (!isFp) {
                isFp = true;
                fp = (double) n;
            }
        } else {
            if (isFp) {
                isFp = false;
                n = (long) fp;
            }
        }

        // An unrecognised opcode only prints a message; the instruction is still built.
        if (inst.equals("movecf") ||
                inst.equals("allocatec") ||
                inst.equals("movecl") ||
                inst.equals("moveci") ||
                inst.equals("movecs") ||
                inst.equals("movecc")) {
            // all ok
        } else {
            System.out.println("Uopc template instruction " + inst +
                    " not recognized.");
        }

        stallRetry = false;
    }

    /**
     * Nothing is read from a queue, so there is no operand to return.
     */
    public void flushState(ProcNode pn, ThreadState ts) {
    }

    // assumes that this has all the data needed
    public int exec(ThreadState ts, ProcNode pn)
            throws TypeException, SimStructuralException {

        // check for a breakpoint -- if enabled we always break if we
        // are stepping

        if (bpMgr != null && !stepOverOK) {
            stepOverOK = false;
            bpMgr.breakEvent(ts, this, pn);
            return EXEC_BREAKPOINT;
        }

        // Opcodes beginning with m are the movec forms, and the sixth character picks the format:
        // f, l, i, s or c.
        if (opcode.charAt(0) == 'm') {
            AdamData dc = null;
            if (opcode.charAt(5) == 'f') {
                dc = new AdamData(fp, 7);
            } else if (opcode.charAt(5) == 'l') {
                dc = new AdamData(n, 7);
            } else if (opcode.charAt(5) == 'i') {
                dc = new AdamData(0, (int) n, 7);
            } else if (opcode.charAt(5) == 's') {
                // The s and c forms split the low 32 bits of n into two 16-bit lanes in the low
                // half, with the upper lanes zero: n = 0x12345 gives 0x0001 and 0x2345.
                dc =
                        new AdamData((short) 0, (short) 0,
                                (short) ((n >> 16) & 0xffff),
                                (short) (n & 0xffff),
                                7);
            } else if (opcode.charAt(5) == 'c') {
                dc =
                        new AdamData(0, 0,
                                (int) ((n >> 16) & 0xffff),
                                (int) (n & 0xffff),
                                7);
            }

            PqfRequest pqrC = new PqfRequest();
            pqrC.ts = ts;
            pqrC.copyClobber = ccQc;
            pqrC.time = pn.cycles;
            pqrC.VQN = (short) qc;
            pqrC.data = dc;
            // On a full qc the instruction stalls, and the retry rebuilds the same constant and
            // writes again.
            if (!pn.pqf.writeReq(pqrC, (short) 0)) {
                stallRetry = true;
                return EXEC_STALLED;
            }
        } else {
            // this is allocatec -- we're bypassing the normal name
            // resolution op and forcing this to be handled through
            // this command... gross

            if (!doingAllocate) { // put together the tpkt
                tpkt = new TransportPacket();
                tpkt.type = TransportPacket.ADMIN_TYPE;
                tpkt.creationTime = pn.cycles;

                AdamData memID =
                        new AdamData((short) 0, (short) 0, (short) 0,
                                7, (short) 0, pn.getMemoryID(), 0);
                tpkt.destAddr = memID;
                tpkt.destVQN = -1;

                tpkt.sequence = -1;
                tpkt.payloadTime = pn.cycles;
                tpkt.sourceAddr = ts.contextID;
                tpkt.sourceVQN = (short) qc;

                Vector payload = new Vector();
                payload.add(new AdamData(TransportPacket.MEM_ALLOCATE, 7));
                payload.add(new AdamData(n, 7)); // size
                payload.add(ts.contextID);
                payload.add(new AdamData(qc, 7)); // retQ

                tpkt.payload = payload;

                // A refused send keeps tpkt, so the retry resends the packet built on the first
                // attempt.
                if (!pn.ni.sendAdminPkt(tpkt)) {
                    doingAllocate = true;
                    return EXEC_STALLED;
                } else {
                    doingAllocate = false;
                }
            } else {
                if (!pn.ni.sendAdminPkt(tpkt)) {
                    doingAllocate = true;
                    return EXEC_STALLED;
                } else {
                    doingAllocate = false;
                }
            }

        }

        ts.pcOffset++;
        stallRetry = false;

        return EXEC_COMPLETE;
    }
    /**
     * Shows the constant as a float or an integer according to isFp, and puts @ before qc when its
     * copy-clobber flag is set.
     */
    public String getDesc() {
        String qcCC;
        if (ccQc) qcCC = "@";
        else qcCC = "";

        String nStr;
        if (isFp) nStr = Double.toString(fp);
        else nStr = Long.toString(n);

        if (bpMgr != null) {
            return addComment(new String(" " + BreakPointMgr.bpSymbol + " " + offsetStr +
                    instruction +
                    " " + nStr +
                    "," + qcCC + "q" + qc + "    "),
                    comment);

        } else {
            return addComment(new String("   " + offsetStr + instruction +
                    " " + nStr +
                    "," + qcCC + "q" + qc + "    "),
                    comment);
        }
    }
}
