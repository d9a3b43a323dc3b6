/*
 * Executes one unary queue instruction of the simulated machine per instance. exec reads an
 * operand from queue qa through pn.pqf, computes a result for the opcode and writes it to queue
 * qc. It returns EXEC_COMPLETE, EXEC_STALLED, EXEC_EXCEPTION or EXEC_BREAKPOINT. A separate set of
 * opcodes instead maps queues, sends administrative packets to memory, migrates, tests a queue for
 * emptiness or prints two operands. A stalled call is simply called again later, so operands
 * already read and packets already built are kept in fields together with stallRetry, doingMM and
 * doingAllocate, and the retry resumes without reading or building them twice. flushState returns
 * held operands to their queues, and getDesc renders the instruction as text.
 */
package adam;

import java.util.Random;
import java.util.Vector;

/** An instruction that represents unary operations and unary TABS. */

public class InstUop extends AdamExec {

    /**
     * ccQa and ccQc are passed as the copyClobber flag of each request on qa and qc. stallRetry is
     * set when exec stalls on a queue and tells the next call to reuse operands it already holds.
     */
    private boolean ccQa, ccQc, stallRetry;

    /**
     * qa is the source queue number and qc the destination. migrate and printspec also read their
     * second operand from qc, and sempty writes its answer to qc.
     */
    private int qa, qc;
    /**
     * Operands read so far (da, db) and the computed result (dc), kept in fields so that they
     * survive a stalled call.
     */
    private AdamData da, dc, db;

    /**
     * Set by the constructor for mapsq, sempty, mms, mml, migrate, printspec and printspecb, which
     * exec handles before the common read-compute-write path.
     */
    private boolean specialOp = false;

    /**
     * Result of the sempty query, kept so a retry after a stalled write gives the same answer
     * without querying qa again.
     */
    private boolean wasEmpty = false;

    /**
     * True while the administrative packet in tpkt still awaits a successful send. doingAllocate
     * serves allocate, and doingMM serves mms and mml.
     */
    private boolean doingAllocate = false;
    private boolean doingMM = false;
    private TransportPacket tpkt;

    /**
     * One generator shared by every instance with a fixed seed, so the values random produces
     * depend only on the order in which random instructions run.
     */
    private static Random rndm = new Random(771371726);
    /**
     * Advanced by a fixed step each time a random instruction is constructed; rndm is created from
     * the initial value only.
     */
    private static long seed = 771371726;

    /**
     * Rebuilds the instruction from its construction arguments, so the copy starts with no held
     * operands, no pending packet and stallRetry false.
     */
    public AdamExec deepCopy() {
        return new InstUop(instNo, opcode, ccQa, qa, ccQc, qc, comment);
    }

    public InstUop(int instNo_, String inst, boolean ccQa_, int qa_,
                   boolean ccQc_, int qc_, String comment) {
        super(inst, comment, instNo_);
        ccQa = ccQa_;
        ccQc = ccQc_;
        qa = qa_;
        qc = qc_;

        da = null;
        db = null;

        stallRetry = false;

        if (opcode.equals("random")) {
            seed = seed + 478890015;
        }

        if (opcode.equals("mapsq") || opcode.equals("sempty") ||
                opcode.equals("mms") || opcode.equals("mml") ||
                opcode.equals("migrate") || opcode.equals("printspec") ||
                opcode.equals("printspecb")) {
            specialOp = true;
        }


    }

    /**
     * Reports a type error. It yields the thread with an EXCEPTION reason and records the type
     * code, the offending operand and the thread in pn.exceptionInfo. Callers then return
     * EXEC_EXCEPTION without advancing pcOffset.
     */
    private void typeException(ProcNode pn, AdamData da,
                               ThreadState ts) {
        pn.sched.yieldThread(Scheduler.EXCEPTION);
        pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
        pn.exceptionInfo.qa = da;
        pn.exceptionInfo.ts = ts;
    }

    /**
     * Returns operands that a stalled exec already read back to their queues with pushback, so
     * abandoning the instruction loses no data. Only migrate, printspec, printspecb and the common
     * path hold operands here; mapsq, mms, mml and sempty push nothing. An operand whose queue has
     * its copy-clobber flag set is not pushed back.
     */
    public void flushState(ProcNode pn, ThreadState ts) {
        if (specialOp) {
            if (opcode.equals("migrate") ||
                    opcode.equals("printspec") ||
                    opcode.equals("printspecb")) {
                // db is pushed before da, so when both are held the operand from qc goes back
                // first.
                if (db != null && !ccQc) {
                    PqfRequest pqrB = new PqfRequest();
                    pqrB.ts = ts;
                    pqrB.copyClobber = ccQc;
                    pqrB.time = pn.cycles;
                    pqrB.VQN = (short) qc;
                    pn.pqf.pushback(pqrB, db);
                }
                if (da != null && !ccQa) {
                    PqfRequest pqrA = new PqfRequest();
                    pqrA.ts = ts;
                    pqrA.copyClobber = ccQa;
                    pqrA.time = pn.cycles;
                    pqrA.VQN = (short) qa;
                    pn.pqf.pushback(pqrA, da);
                }
            }
        } else {

            if (da != null && !ccQa) {
                PqfRequest pqrA = new PqfRequest();
                pqrA.ts = ts;
                pqrA.copyClobber = ccQa;
                pqrA.time = pn.cycles;
                pqrA.VQN = (short) qa;
                pn.pqf.pushback(pqrA, da);
            }
        }

    }

    // assumes that this has all the data needed
    public int exec(ThreadState ts, ProcNode pn)
            throws TypeException, SimStructuralException {

        // check for a breakpoint -- if enabled we always break if we
        // are stepping

        if (bpMgr != null && !stepOverOK) {
            // Returning before any queue access means the resumed instruction runs its body from
            // the start.
            stepOverOK = false;
            bpMgr.breakEvent(ts, this, pn);
            return EXEC_BREAKPOINT;
        }

        if (specialOp) {
            if (opcode.equals("mapsq")) {
                // mapsq only records in the thread's map tables that queue qa takes its source
                // from VQN qc. No queue is read or written, so it cannot stall.
                ts.queueHasSourceMap[qa] = true;
                ts.queueMapSourceVQN[qa] = (short) qc;

                ts.pcOffset++;
                stallRetry = false;
                da = null;

                return EXEC_COMPLETE;
            } else if (opcode.equals("mms")) {

                // send the map administrative message to memory

                // (tpkt must persist for send attempts, need to come
                //  up w/ a scheme to lump administrative messages
                // together and handle them simultaneously)

                if (!doingMM) { // put together the tpkt
                    // The packet is built, and the thread's map tables updated, only on the first
                    // attempt. A stalled send keeps tpkt and doingMM so the retry resends the same
                    // packet.
                    tpkt = new TransportPacket();
                    tpkt.type = TransportPacket.ADMIN_TYPE;
                    tpkt.creationTime = pn.cycles;

                    // The destination is this node's memory, addressed with tag 7 and
                    // pn.getMemoryID(); destVQN and sequence are both set to -1.
                    AdamData memID =
                            new AdamData((short) 0, (short) 0, (short) 0,
                                    7, (short) 0, pn.getMemoryID(), 0);
                    tpkt.destAddr = memID;
                    tpkt.destVQN = -1;

                    tpkt.sequence = -1;
                    tpkt.payloadTime = pn.cycles;
                    tpkt.sourceAddr = ts.contextID;
                    tpkt.sourceVQN = (short) qc;

                    // Payload order is MEM_INIT_STORE, the requesting context, source queue qa,
                    // the context again, then destination queue qc.
                    Vector payload = new Vector();
                    payload.add(new AdamData(TransportPacket.MEM_INIT_STORE, 7));
                    payload.add(ts.contextID); // req
                    payload.add(new AdamData(qa, 7)); // src
                    payload.add(ts.contextID);
                    payload.add(new AdamData(qc, 7)); // dest

                    tpkt.payload = payload;


                    // Both queues are marked as mapped to memory, qa with destination VQN -1 and
                    // qc with -2. These tables are written before the send, so they already hold
                    // even if the send stalls.
                    ts.queueCreated[qa]	     = true;
                    ts.queueMapDest[qa]      = new AdamData((short) 0,
                            (short) 0,
                            (short) 0,
                            0,
                            (short) 0,
                            pn.getMemoryID(), 0);
                    ts.queueMapDestVQN[qa] 	 = -1;
                    ts.queueMapped[qa]       = true;

                    ts.queueMapDest[qc] 	 = new AdamData((short) 0,
                            (short) 0,
                            (short) 0,
                            0,
                            (short) 0,
                            pn.getMemoryID(), 0);
                    ts.queueMapDestVQN[qc]   = -2;
                    ts.queueMapped[qc]       = true;

                    ts.queueMapToMem[qa]	= true;
                    ts.queueMapToMem[qc] 	= true;
                    // Packs both queue numbers and the map kind into one int. Bits 16-22 hold qc,
                    // bits 8-14 hold qa and the low bits hold MAP_STORE_TYPE, so qa 3 and qc 5
                    // give 0x050300 | MAP_STORE_TYPE. Only the low 7 bits of each queue survive,
                    // so queue 130 packs as 2.
                    ts.queueMapToMemType[qa] =
                            ((qc & 0x7f) << 16) |
                                    ((qa & 0x7f) << 8)  |
                                    MAP_STORE_TYPE; //  lo q map hi q 1
                    ts.queueMapToMemType[qc] = 0;


                    // A refused send returns EXEC_STALLED without advancing pcOffset, so the
                    // instruction is executed again and the else branch below resends.
                    if (!pn.ni.sendAdminPkt(tpkt)) {
                        doingMM = true;
                        return EXEC_STALLED;
                    } else {
                        doingMM = false;
                    }
                } else {
                    if (!pn.ni.sendAdminPkt(tpkt)) {
                        doingMM = true;
                        return EXEC_STALLED;
                    } else {
                        doingMM = false;
                    }
                }


                ts.pcOffset++;
                stallRetry = false;
                da = null;

                return EXEC_COMPLETE;
            } else if (opcode.equals("mml")) {
                // mml builds the same kind of packet as mms but with MEM_INIT_LOAD. It maps only
                // qa, with destination VQN -3 and MAP_LOAD_TYPE in the packed type; qc is named in
                // the payload, but its map entries are left untouched.
                if (!doingMM) { // put together the tpkt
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
                    payload.add(new AdamData(TransportPacket.MEM_INIT_LOAD, 7));
                    payload.add(ts.contextID); // req
                    payload.add(new AdamData(qa, 7)); // src
                    payload.add(ts.contextID);
                    payload.add(new AdamData(qc, 7)); // dest

                    tpkt.payload = payload;


                    ts.queueCreated[qa]	     = true;
                    ts.queueMapDest[qa]      = new AdamData((short) 0,
                            (short) 0,
                            (short) 0,
                            0,
                            (short) 0,
                            pn.getMemoryID(), 0);
                    ts.queueMapDestVQN[qa] 	 = -3;
                    ts.queueMapped[qa]       = true;

                    ts.queueMapToMem[qa]	= true;
                    ts.queueMapToMemType[qa] =
                            ((qc & 0x7f) << 16) |
                                    ((qa & 0x7f) << 8)  |
                                    MAP_LOAD_TYPE; //  lo q map hi q 3


                    if (!pn.ni.sendAdminPkt(tpkt)) {
                        doingMM = true;
                        return EXEC_STALLED;
                    } else {
                        doingMM = false;
                    }
                } else {
                    if (!pn.ni.sendAdminPkt(tpkt)) {
                        doingMM = true;
                        return EXEC_STALLED;
                    } else {
                        doingMM = false;
                    }
                }

                ts.pcOffset++;
                stallRetry = false;
                da = null;

                return EXEC_COMPLETE;
            } else if (opcode.equals("sempty")) { // this op uses qc as a dest
                // since it can't have an
                // immediate source

                if (!stallRetry) {
                    // Queries qa with emptyQuery and copyClobber set. A null reply counts as empty
                    // unless the scheduler reports a structural stall; in that case the whole
                    // instruction stalls and repeats the query on the next call.
                    wasEmpty = false;
                    PqfRequest pqrA = new PqfRequest();
                    pqrA.ts = ts;
                    pqrA.copyClobber = true;
                    pqrA.time = pn.cycles;
                    pqrA.VQN = (short) qa;
                    pqrA.emptyQuery = true;
                    da = pn.pqf.readReq(pqrA, (short) 0);

                    if (da == null) {
                        // see if we failed due to a non-momentary stall or not
                        if (pn.sched.lastStallType == Scheduler.STRUCTURALSTALL) {
                            return EXEC_STALLED;
                        } else {
                            wasEmpty = true;
                        }
                    }
                }

                // Writes 1 to qc when qa was found empty and 0 otherwise, both with tag 7. If qc
                // is full the query result stays in wasEmpty, and only the write is retried.
                PqfRequest pqrC = new PqfRequest();
                pqrC.ts = ts;
                pqrC.copyClobber = ccQc;
                pqrC.time = pn.cycles;
                pqrC.VQN = (short) qc;

                if (wasEmpty) {
                    pqrC.data = new AdamData(1L, 7);
                } else {
                    pqrC.data = new AdamData(0L, 7);
                }
                if (!pn.pqf.writeReq(pqrC, (short) 0)) {
                    stallRetry = true;
                    return EXEC_STALLED;
                }

                ts.pcOffset++;
                stallRetry = false;
                da = null;

                return EXEC_COMPLETE;
            } else if (opcode.equals("migrate")) {

                // On a retry only an operand that is still missing is read, so one already held in
                // da is not taken from qa twice.
                if ((!stallRetry) || (stallRetry && da == null)) {
                    PqfRequest pqrA = new PqfRequest();
                    pqrA.ts = ts;
                    pqrA.copyClobber = ccQa;
                    pqrA.time = pn.cycles;
                    pqrA.VQN = (short) qa;
                    da = pn.pqf.readReq(pqrA, (short) 0);

                    if (da == null) {
                        stallRetry = true;
                        return EXEC_STALLED;
                    }
                }

                // db is the port field, da is the cluster bit
                // ports are odd since they represent PRIVILEGED or not

                if ((!stallRetry) || (stallRetry && db == null)) {
                    PqfRequest pqrB = new PqfRequest();
                    pqrB.ts = ts;
                    pqrB.copyClobber = ccQc;
                    pqrB.time = pn.cycles;
                    pqrB.VQN = (short) qc;
                    db = pn.pqf.readReq(pqrB, (short) 1);
                    if (db == null) {
                        stallRetry = true;
                        return EXEC_STALLED;
                    }
                }


                // An odd capPID on da selects a cluster migrate through pn.mn, whose port must be
                // odd: port 4 becomes 5 and 7 stays 7. An even capPID migrates through pn itself
                // with an even port, so 5 becomes 4 and 6 stays 6. The port comes from capPID when
                // db is a capability and from wordVal otherwise.
                if ((da.capPID() % 2) == 1) {
                    // this is a migrate to cluster
                    // if the new destination was not privileged (even), we
                    // add one to make the new port privileged
                    // otherwise, just take the db portID

                    // port could be anything
                    if (db.isCap()) {
                        if ((db.capPID() % 2) == 0) {
                            pn.mn.migrate(da, db.capPID() + 1);
                        } else {
                            pn.mn.migrate(da, db.capPID());
                        }
                    } else {
                        if ((db.wordVal() % 2) == 0) {
                            pn.mn.migrate(da, ((int) db.wordVal() + 1));
                        } else {
                            pn.mn.migrate(da, (int) db.wordVal());
                        }
                    }

                } else {
                    // if the new destination was privileged (odd),
                    // we first subtract 1 from the db portID so that
                    // it is appropriate for our world, otherwise,
                    // the portID is just what we took it to be...
                    if (db.isCap()) {
                        if ((db.capPID() % 2) == 1) {
                            pn.migrate(da, db.capPID() - 1);
                        } else {
                            pn.migrate(da, db.capPID());
                        }
                    } else {
                        if ((db.wordVal() % 2) == 1) {
                            pn.migrate(da, (int) db.wordVal() - 1);
                        } else {
                            pn.migrate(da, (int) db.wordVal());
                        }
                    }
                }


                ts.pcOffset++;
                stallRetry = false;
                da = null;
                // Both operands are cleared so the next execution reads fresh values from qa and
                // qc.
                db = null;

                return EXEC_COMPLETE;

            } else if (opcode.equals("printspec") ||
                    opcode.equals("printspecb")) {

                // much like alpha, we stall until we read out both
                // regs we then print them to stdout as a comma
                // separated line preceded by the node's id

                if ((!stallRetry) || (stallRetry && da == null)) {
                    PqfRequest pqrA = new PqfRequest();
                    pqrA.ts = ts;
                    pqrA.copyClobber = ccQa;
                    pqrA.time = pn.cycles;
                    pqrA.VQN = (short) qa;
                    da = pn.pqf.readReq(pqrA, (short) 0);
                    if (da == null) {
                        stallRetry = true;
                        return EXEC_STALLED;
                    }
                }
                if ((!stallRetry) || (stallRetry && db == null)) {
                    PqfRequest pqrB = new PqfRequest();
                    pqrB.ts = ts;
                    pqrB.copyClobber = ccQc;
                    pqrB.time = pn.cycles;
                    pqrB.VQN = (short) qc;
                    db = pn.pqf.readReq(pqrB, (short) 1);
                    if (db == null) {
                        stallRetry = true;
                        return EXEC_STALLED;
                    }
                }


                // floatVal is printed only when both operands are floats, otherwise descString.
                // printspec always ends the line with 1.0, while printspecb ends with 5.0 for two
                // floats and 1.0 otherwise, for example "3, 0.5, 2.0, 5.0" on node 3.
                if (opcode.equals("printspec")) {
                    String specType = "1.0";
                    if (da.isFloatType() && db.isFloatType()) {
                        System.out.println(pn.getNodeID() + ", " +
                                da.floatVal() + ", " +
                                db.floatVal() + ", " + specType);
                    } else {

                        // little attempt at decoding here...
                        System.out.println(pn.getNodeID() + ", " +
                                da.descString() + ", " +
                                db.descString() + ", " + specType);
                    }
                } else {
                    String specType = "5.0";
                    if (da.isFloatType() && db.isFloatType()) {
                        System.out.println(pn.getNodeID() + ", " +
                                da.floatVal() + ", " +
                                db.floatVal() + ", " + specType);
                    } else {

                        // little attempt at decoding here...
                        specType = "1.0";
                        System.out.println(pn.getNodeID() + ", " +
                                da.descString() + ", " +
                                db.descString() + ", " + specType);
                    }
                }


                ts.pcOffset++;
                stallRetry = false;
                da = null;
                db = null;
                return EXEC_COMPLETE;

            } else {
                throw new SimStructuralException
                        ("Unknown UOP template instruction " + instruction);
            }
        }


        // okay to properly handle stalling (such as on a full queue)
        // we have to know where we were if we come back in

        // therefore, we keep a set of stack variables (da, db, etc...)
        // if these are NULL, we do our tasks, check to see if we can
        // stall (due to a write queue being full)

        // if we can, we stow our da, etc... register designations
        // and return 1 (which means we have stalled the thread...
        // assume the scheduler will properly handle going to another
        // thread and will bring this thread back in (!)

        // read in da from queue

        if ((!stallRetry) || (stallRetry && da == null)) {
            // A port 0 read of qa. A null result means the queue cannot supply a value yet, so the
            // instruction stalls with da still null, and the retry reads again.
            PqfRequest pqrA = new PqfRequest();
            pqrA.ts = ts;
            pqrA.copyClobber = ccQa;
            pqrA.time = pn.cycles;
            pqrA.VQN = (short) qa;
            da = pn.pqf.readReq(pqrA, (short) 0);
            if (da == null) {
                stallRetry = true;
                return EXEC_STALLED;
            }
        }

        // move passes the operand through unchanged, tag included.
        if (opcode.equals("move")) {
            dc = da;
        } else if (opcode.equals("not")) {

            // flip the bits
            if (da.isWordType()) {
                // XOR with -1 flips all 64 bits and keeps the tag; the packed formats below flip
                // each lane separately.
                dc = new AdamData(da.wordVal() ^ -1L, da.tagVal());
            } else if (da.isPintType()) {
                dc = new AdamData(~da.pintHiVal(),
                        ~da.pintLoVal(), da.tagVal());
            } else if (da.isPshortType()) {
                dc = new AdamData(~da.pshortHiHiVal(),
                        ~da.pshortHiLoVal(),
                        ~da.pshortLoHiVal(),
                        ~da.pshortLoLoVal(),
                        da.tagVal());
            } else if (da.isPcharType()) {
                // Complementing an int also sets its upper 16 bits, so each char lane is masked
                // back to 16 bits: 0x0041 becomes 0xFFBE.
                dc = new AdamData(~da.pcharHiHiVal() & 0x0000ffff,
                        ~da.pcharHiLoVal() & 0x0000ffff,
                        ~da.pcharLoHiVal() & 0x0000ffff,
                        ~da.pcharLoLoVal() & 0x0000ffff,
                        da.tagVal());
            } else {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }
        } else if (opcode.equals("jmpl")) {
            if (da.isWordType()) {
                // The return address is the next instruction, pcOffset + 1, written to qc with tag
                // 5. For example, jmpl at offset 12 writes 13 and then jumps to da's word value.
                AdamData ad = new AdamData((long) (ts.pcOffset + 1), 5);
                PqfRequest pqrW = new PqfRequest();
                pqrW.data = ad;
                pqrW.ts = ts;
                pqrW.copyClobber = ccQc;
                pqrW.time = pn.cycles;
                pqrW.VQN = (short) qc;
                // If qc is full the jump is not taken yet. da is still held, so the retry skips
                // the read and repeats only the write.
                boolean result = pn.pqf.writeReq(pqrW, (short) 0);
                if (!result) {
                    stallRetry = true;
                    return EXEC_STALLED;
                }
                stallRetry = false;

                // but don't increment pcOffset, instead set it directly
                ts.pcOffset = (int) da.wordVal();
                return EXEC_COMPLETE;
            } else {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }
        } else if (opcode.equals("spawn")) {
            if (da.isWordType()) {
                // spawnThread runs only on the first attempt. If the later write of dc stalls, the
                // retry reuses dc instead of spawning a second thread.
                if (!stallRetry) {
                    dc = spawnThread(ts, pn, da.wordVal());
                }
            } else {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }
        } else if (opcode.equals("allocate")) {

            // allocate sends its own packet and writes nothing to qc here, so it returns directly
            // instead of reaching the common write. qc is named in the payload as the return
            // queue.
            if (da.isWordType()) {
                // frick, we have to synthesize and send an admin packet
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

                    // Payload order is MEM_ALLOCATE, the requested size taken from da, the
                    // requesting context, then qc.
                    Vector payload = new Vector();
                    payload.add(new AdamData(TransportPacket.MEM_ALLOCATE, 7));
                    payload.add(new AdamData(da.wordVal(), 7)); // size
                    payload.add(ts.contextID);
                    payload.add(new AdamData(qc, 7)); // retQ

                    tpkt.payload = payload;

                    // A refused send keeps tpkt and da with stallRetry set, so the retry neither
                    // rereads qa nor rebuilds the packet.
                    if (!pn.ni.sendAdminPkt(tpkt)) {
                        doingAllocate = true;
                        stallRetry = true;
                        return EXEC_STALLED;
                    } else {
                        doingAllocate = false;
                    }
                } else {
                    if (!pn.ni.sendAdminPkt(tpkt)) {
                        doingAllocate = true;
                        stallRetry = true;
                        return EXEC_STALLED;
                    } else {
                        doingAllocate = false;
                    }
                }


                ts.pcOffset++;
                stallRetry = false;
                da = null;

                return EXEC_COMPLETE;

            } else {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }
        } else if (opcode.equals("sic")) {
            // sic yields 1 when the operand is a capability and 0 otherwise, as a tag 7 word.
            if (da.isCap()) { // constructed
                dc = new AdamData(1L, 7);
            } else {
                dc = new AdamData(0L, 7);
            }
        } else if (opcode.equals("sqrt")) { // hack-ass sqrt
            if (!da.isFloatType()) {
                System.out.println("sqrt on non-floats not implemented");
            }
            dc = new AdamData(Math.sqrt(da.floatVal()), 7);
        } else if (opcode.equals("random")) {
            if (!da.isWordType()) {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }

            // Scales a uniform double in [0, 1) by the operand and truncates toward zero. With
            // operand 10 and a draw of 0.37 the result is 3, so a positive operand n gives values
            // from 0 to n - 1.
            double rand = rndm.nextDouble();
            rand = rand * da.wordVal();
            dc = new AdamData((long) rand, 7);

        } else if (opcode.equals("ptrsize")) {
            if (!da.isCap()) {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }
            // The result is the capability's segment size, as a tag 7 word.
            dc = new AdamData(da.capSegmentSize(), 7);
        } else if (opcode.equals("exch")) {
            System.out.println("exch op not properly formatted.");
        } else if (opcode.equals("toreal")) {
            if (da.isWordType()) {
                // already a float type
            } else {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }
            // Converts a word to a double. toint below converts back by truncation toward zero, so
            // 2.9 becomes 2 and -2.9 becomes -2.
            dc = new AdamData((double) da.wordVal(), 7);
        } else if (opcode.equals("toint")) {
            if (da.isFloatType()) {
                // already a word type
            } else {
                typeException(pn, da, ts);
                return EXEC_EXCEPTION;
            }
            dc = new AdamData((long) da.floatVal(), 7);
        } else if (opcode.equals("extag")) {
            if (da.isCap()) {
                System.out.println("extag op not yet implemented.");
            } else {
                System.out.println("extag op not yet implemented.");
            }
        } else {
            throw new SimStructuralException("Unknown UOP template " +
                    "instruction " + instruction);
        }

        // Common write of dc to qc. On a full queue da stays held and stallRetry skips the read on
        // retry, but the opcode branch above runs again and recomputes dc (spawn excepted).
        PqfRequest pqrC = new PqfRequest();
        pqrC.ts = ts;
        pqrC.copyClobber = ccQc;
        pqrC.time = pn.cycles;
        pqrC.VQN = (short) qc;
        pqrC.data = dc;
        if (!pn.pqf.writeReq(pqrC, (short) 0)) {
            stallRetry = true;
            return EXEC_STALLED;
        }

        // Completion advances to the next instruction and clears da so the following execution
        // reads a fresh operand.
        ts.pcOffset++;
        stallRetry = false;
        da = null;

        return EXEC_COMPLETE;
    }
    public String getDesc() {
        String qaCC, qcCC;
        if (ccQa) qaCC = "@";
        else qaCC = "";

        if (ccQc) qcCC = "@";
        else qcCC = "";

        if (bpMgr != null) {
            return addComment(new String(" " + BreakPointMgr.bpSymbol + " " + offsetStr +
                    instruction +
                    " " + qaCC + "q" + qa +
                    "," + qcCC + "q" + qc + "    "),
                    comment);
        } else {
            return addComment(new String("   " + offsetStr + instruction +
                    " " + qaCC + "q" + qa +
                    "," + qcCC + "q" + qc + "    "),
                    comment);
        }
    }
}
