package adam;

import java.util.Random;
import java.util.Vector;

// the immediate (c) versions of the non-branch instructions

public class InstOpc extends AdamExec {
  private boolean ccQa;
  private boolean ccQc;
  private int qa;
  private int qc;
  private boolean isFp;
  private double fp;
  private long n;
  private boolean stallRetry;
  private AdamData da;
  private AdamData dc;  // the result, kept for a write that is retried
  private boolean fpType;
  private adam.Instruction.AdamOp op;  // interface for all hardware ops!
  private boolean doingAllocate = false; 
  /**
   * The fixed seed makes the sequence of spawn and allocate destinations from computeRemoteID
   * repeat from one run to the next.
   */
  private static Random rand = new Random(132185961763L);
  private TransportPacket tpkt;
  private boolean noWriteBack = false;
  private boolean wbRetry = false;

  /**
   * The copy is built from the already converted immediate, so the constructor's conversion
   * changes nothing. Per-execution state such as da, dc and the retry flags starts fresh.
   */
  public AdamExec deepCopy() {
    return new InstOpc(instNo, opcode, ccQa, qa, isFp, n, 
                       fp, ccQc, qc, comment);
  }

  /**
   * Tests bit 31 and widens the low 32 bits to a signed 64-bit value. For example, 0x80000000
   * becomes 0xffffffff80000000 and 0x7fffffff is left unchanged.
   */
  public long signExtend (long input) {
    // if first bit (sign) is set 
    if ((input & (1 << 31)) != 0) {
      // then sign extend this number, makes it a 64 bit number....
      return (input | 0xffffffff00000000L);
    }
    return input;
  }

  public InstOpc(int instNo_, String inst, boolean ccQa_, int qa_,
                 boolean isFp_, long n_, double fp_,
                 boolean ccQc_, int qc_, String comment) {
    super(inst, comment, instNo_);
    ccQa = ccQa_;
    ccQc = ccQc_;
    qa=qa_;
    qc=qc_;
    isFp = isFp_;
    n=n_;
    fp = fp_;

    // Sign extension runs before the int/float conversion below. So an immediate of 0xffffffff on
    // faddc becomes -1.0, not 4294967295.0.
    n=signExtend(n);


    // the immediate is converted to match the instruction: an integer
    // immediate on a floating point instruction becomes a double (and
    // the other way round)
    if (inst.charAt(0) == 'f') {
      fpType = true;
      if (isFp == false) {  
        isFp = true;
        fp = n;
      }
    } else {
      fpType = false;
      if (isFp == true) {
        isFp = false;
        n = (long) fp;
      }
    }

    // now set the operation used by exec
    if (inst.equals("addc")) {
      op = new adam.Instruction.zAdd();
    }
    else if (inst.equals("subc")) {
      op = new adam.Instruction.zSub();
    }
    else if (inst.equals("mulc")) {
      op = new adam.Instruction.zMul();
    }
    else if (inst.equals("divc")) {
      op = new adam.Instruction.zDiv();
    }

    else if (inst.equals("andc")) {
      op = new  adam.Instruction.zAnd();
    }
    else if (inst.equals("orc")) {
      op = new adam.Instruction.zOr();
    }
    else if (inst.equals("xorc")) {
      op = new adam.Instruction.zXor();
    }
    else if (inst.equals("shrc")) {
      op = new adam.Instruction.zShr();
    }
    else if (inst.equals("shlc")) {
      op = new adam.Instruction.zShl();
    }
    else if (inst.equals("srac")) {
      op = new adam.Instruction.zSra();
    }
    else if (inst.equals("shrc")) {
      op = new adam.Instruction.zShr();
    }
    else if (inst.equals("seqc")) {
      op = new adam.Instruction.zSeq();
    }
    else if (inst.equals("snec")) {
      op = new adam.Instruction.zSne();
    }
    else if (inst.equals("sltc")) {
      op = new adam.Instruction.zSlt();
    }
    else if (inst.equals("sgtc")) {
      op = new adam.Instruction.zSgt();
    }
    else if (inst.equals("slec")) {
      op = new adam.Instruction.zSle();
    }
    else if (inst.equals("sgec")) {
      op = new adam.Instruction.zSge();
    }
    else if (inst.equals("faddc")) {
      op = new adam.Instruction.zFadd();
    }
    else if (inst.equals("fsubc")) {
      op = new adam.Instruction.zFsub();
    }
    else if (inst.equals("fmulc")) {
      op = new adam.Instruction.zFmul();
    }
    else if (inst.equals("fdivc")) {
      op = new adam.Instruction.zFdiv();
    }
    else if (inst.equals("fseqc")) {
      op = new adam.Instruction.zFseq();
    }
    else if (inst.equals("fsnec")) {
      op = new adam.Instruction.zFsne();
    }
    else if (inst.equals("fsltc")) {
      op = new adam.Instruction.zFslt();
    }
    else if (inst.equals("fsgtc")) {
      op = new adam.Instruction.zFsgt();
    }
    else if (inst.equals("fslec")) {
      op = new adam.Instruction.zFsle();
    }
    else if (inst.equals("fsgec")) {
      op = new adam.Instruction.zFsge();
    }
    else if (inst.equals("allocatec") || inst.equals("spawnc")) {
      // These two have no arithmetic op. exec handles them by opcode name, and a null op keeps the
      // result codes at zero.
      op = null;
    }
    else {
      System.out.println("unknown opcode " + inst + " found during " +
                       "InstOpc <init>");
      op = null;
    }
    // nothing has been read from the pqf yet
    da = null;
    stallRetry = false;
  } // InstOpc <init>

  /**
   * Runs when the instruction is abandoned mid-way, for example after a stall or trap. An operand
   * that was read without the copyClobber flag is pushed back into the pqf, so a restart can read
   * it again.
   */
  public void flushState(ProcNode pn, ThreadState ts) {
    // push the value already read from qa back into the pqf
    if (da != null && !ccQa) {
      PqfRequest pqrA = new PqfRequest();
      pqrA.ts = ts;
      pqrA.copyClobber = ccQa;
      pqrA.time = pn.cycles;
      pqrA.VQN = (short) qa;
      pn.pqf.pushback(pqrA, da);
    }
  }

  public int exec(ThreadState ts, ProcNode pn) throws TypeException,SimStructuralException {

    if (bpMgr != null && !stepOverOK) {
      stepOverOK = false;
      bpMgr.breakEvent(ts, this, pn);
      return EXEC_BREAKPOINT;  // control thread's dispatch loop
    }
    
    // dc is kept only while a failed write-back is being retried. This way a retried local spawn
    // writes the same result instead of spawning again.
    if (!wbRetry) dc = null;

    // INSTRUCTION FETCH PHASE
    if (!stallRetry || (stallRetry && da == null)) {
      // INPUT PHASE
      // read in the da value given by QA
      PqfRequest pqrA = new PqfRequest();
      pqrA.ts = ts;
      pqrA.copyClobber = ccQa;
      pqrA.time = pn.cycles;
      pqrA.VQN = (short) qa;
      // A stall after the operand is read, whether from allocate send or write-back, sets
      // stallRetry with da non-null. The retry then skips this read, so the operand is never taken
      // twice.
      da = pn.pqf.readReq(pqrA, (short)0); // only one context at heart
      if (da == null) {
        stallRetry = true;
        return EXEC_STALLED; // wait for the pqf
      }
    }

    // floating point instructions need a float operand
    if (fpType && !da.isFloatType()) {
      // trap
        pn.sched.yieldThread(Scheduler.EXCEPTION);
        pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
        pn.exceptionInfo.qa = da;
        pn.exceptionInfo.ts = ts;

        return EXEC_EXCEPTION;   // trap type error!
    }

    // now do the computation portion of the pipe 

    if (!da.isCap()) {
      if (!da.dTagValid()) {
        // trap
        pn.sched.yieldThread(Scheduler.EXCEPTION);
        pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_INVALID;
        pn.exceptionInfo.qa = da;
        pn.exceptionInfo.ts = ts;
        return EXEC_EXCEPTION;   // trap read addressability error!
      }
      if (opcode.equals("spawnc")) {
        // <PIP>
        int children;  
        int memory;
        int computation;
        int latency;
        if (!da.isPcharType()) {
          // trap
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa = da;
          pn.exceptionInfo.ts = ts;
          return EXEC_EXCEPTION;  // trap malformed PIP 
        }
        // now get the values out of the da 
        children = da.pcharHiHiVal();
        memory = da.pcharHiLoVal();
        computation = da.pcharLoHiVal();
        latency = da.pcharLoLoVal();
        // do the spawn using spawnRemoteThread / spawnThread
        long threadCode = pn.getManager().computeThreadCode(ts.pcSegment.name);
        int remoteID = computeRemoteID(children, memory, computation, latency, pn.getNodeID(), rand.nextInt());
        // Bit 0 is cleared so the spawn targets an even node ID. allocatec instead sets bit 0 to
        // reach a memory node.
        remoteID = (remoteID & ~(1));
        // intercept spawn for the cheesy 2x2 overlap and send to our neighbor!
        if ((remoteID == pn.getNodeID()) && 
            pn.loadBalancing && 
            (pn.getLoadMetric() > ProcNode.PUSH_LB_THRESH) &&
            (pn.getNeighbor1Load() < (pn.getLoadMetric() - ProcNode.PUSH_NEIGHBOR_LOAD_DIFF))) {
          // load balance spawn!
          pn.didPushSpawn();
          // The neighbour differs only in bit 1. For example, node 4 sends to 6, and node 6 sends
          // to 4.
          if ((pn.getNodeID() & 2) == 0) {
            remoteID = pn.getNodeID() + 2;
          } else {
            remoteID = pn.getNodeID() - 2;
          }
        }
        if (remoteID != pn.getNodeID()) {
          // must be a remote spawn, ship it off and don't write any state
          // into 'ts'
          noWriteBack = true;
          spawnRemoteThread(ts.contextID, (short) qc, pn, threadCode,
                            (int)n, remoteID, null);

        } else {
          if (!wbRetry) {
            dc = spawnThread(ts, pn, (int) n);
          }
        }
      } else if (opcode.equals("allocatec")) {
        // <PIP>
        int children;  
        int memory;
        int computation;
        int latency;
        if (!da.isPcharType()) {
          // trap
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa = da;
          pn.exceptionInfo.ts = ts;
          return EXEC_EXCEPTION;  // trap malformed PIP 
        }
        // now get the values out of the da 
        children = da.pcharHiHiVal();
        memory = da.pcharHiLoVal();
        computation = da.pcharLoHiVal();
        latency = da.pcharLoLoVal();

        int remoteID = computeRemoteID(children, memory, computation, latency, pn.getMemoryID(), rand.nextInt());
        // make destination a memory node for this allocate message
        remoteID = (remoteID | 1);
        // An allocate never writes qc here. The payload carries the context ID and qc as the place
        // for the reply.
        noWriteBack = true;

        // a packet that could not be sent is resent on the retry
        if (!doingAllocate) {
          tpkt = new TransportPacket();
          tpkt.type = TransportPacket.ADMIN_TYPE;
          tpkt.creationTime = pn.cycles;
          AdamData msgAddr = new AdamData((short)0, 
                                          (short)0, 
                                          (short)0, 
                                          7, 
                                          // anyWidth 
                                          (short)0, 
                                          remoteID, 
                                          0L);
          tpkt.destAddr = msgAddr;
          tpkt.destVQN = -1;
          tpkt.sequence = -1;
          tpkt.payloadTime = pn.cycles;
          tpkt.sourceAddr = ts.contextID;
          tpkt.sourceVQN = (short) qc;
          Vector payload = new Vector();
          // message type
          payload.add(new AdamData(TransportPacket.MEM_ALLOCATE,
                                    7));
          // Payload order is message type, word count n, requesting context ID, and then qc.
          payload.add(new AdamData(n, 7));  // the # of words
          payload.add(ts.contextID); 
          // vqn
          payload.add(new AdamData(qc, 7));
          tpkt.payload = payload;
          // try to write it if failed then doingAllocate = TRUE, return with stall signal
          if (!pn.ni.sendAdminPkt(tpkt)) {
            doingAllocate = true;
            stallRetry = true;
            return EXEC_STALLED;  // stall instruction
          } else {
            doingAllocate = false;
          }
        } else {
          if (!pn.ni.sendAdminPkt(tpkt)) {
            doingAllocate = true;
            stallRetry = true;
            return EXEC_STALLED;  // stall instruction
          } else {
            doingAllocate = false;
          }
        }
      } else {

        // binary type

        if (fpType == false) {
          if (da.isWordType()) {
            dc = new AdamData(op.intOp(da.wordVal(),
                                       n), 7);
          }
          else if (da.isPintType()) {
            // Packed types apply the op to each lane with the same immediate and narrow the result
            // with a cast. Overflow wraps per lane, so a pshort lane of 0x7fff plus 1 gives
            // -32768.
            dc = new AdamData((int) (op.intOp(da.pintHiVal(),
                                              n)),
                              (int) (op.intOp(da.pintLoVal(),
                                              n)), 7);
          }
          else if (da.isPshortType()) {
            dc = new AdamData((short) (op.intOp(da.pshortHiHiVal(),
                                                n)),
                              (short) (op.intOp(da.pshortHiLoVal(),
                                                n)),
                              (short) (op.intOp(da.pshortLoHiVal(),
                                                n)),
                              (short) (op.intOp(da.pshortLoLoVal(),   
                                                n)), 7);
          }
          else if (da.isPcharType()) {
            dc = new AdamData((int) (op.intOp(da.pcharHiHiVal(),
                                              n)),
                              (int) (op.intOp(da.pcharHiLoVal(),
                                              n)),
                              (int) (op.intOp(da.pcharLoHiVal(),
                                              n)),
                              (int) (op.intOp(da.pcharLoLoVal(),
                                              n)), 7);
          }
        }  // fptype == false
        else {
          // Index 1 being 's' selects the float compares (fseqc, fsnec, fsltc and so on). fsubc is
          // excluded because it also has 's' there. Any nonzero compare result is stored as the
          // word 1.
          if (opcode.charAt(1) == 's' && !opcode.equals("fsubc")) {
            double cmpRet = op.fpOp(da.floatVal(),
						  fp);
            if (cmpRet == 0) {
              dc = new AdamData(0L, 7);
            } else {
              dc = new AdamData(1L, 7);
            }
            } 
            else {
              dc = new AdamData(op.fpOp(da.floatVal(),
                                        fp), 7);
            }
          } // else fptype == false
      }
    } else {  // was a capability
        // For a capability operand, only addc, subc, spawnc and allocatec are accepted. Every
        // other opcode traps with a type error.
        if ((da.capType() & 4) == 0) { 
           // not a pcap so trap... try to set up current state for restart
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_INVALID;
          pn.exceptionInfo.qa = da;
          pn.exceptionInfo.ts = ts;
          return EXEC_EXCEPTION; // trap to control thread
        }
        if (opcode.equals("addc")) {
          // Adds the sign-extended immediate to the capability. subc reuses the same path with the
          // immediate negated.
          dc = AdamData.addToCap(da, n);
        } else if (opcode.equals("subc")) {
          dc = AdamData.addToCap(da, -n);
        } else if (opcode.equals("spawnc")) {
          //  <PIP>
          int remoteID = da.capPID() & ~1;
          // intercept spawn for the cheesy 2x2 overlap and send to our neighbor!
          if ((remoteID == pn.getNodeID()) && 
              pn.loadBalancing && 
              (pn.getLoadMetric() > ProcNode.PUSH_LB_THRESH) &&
              (pn.getNeighbor1Load() < (pn.getLoadMetric() - ProcNode.PUSH_NEIGHBOR_LOAD_DIFF))) {
            // load balance spawn!
            pn.didPushSpawn();
            if ((pn.getNodeID() & 2) == 0) {
              remoteID = pn.getNodeID() + 2;
            } else {
              remoteID = pn.getNodeID() - 2;
            }
          }
          if (remoteID != pn.getNodeID()) {
            // must be a remote spawn, ship it off and don't write any state
            // into 'ts'
            noWriteBack = true;
            
            long threadCode = pn.getManager().computeThreadCode(ts.pcSegment.name);
            
            spawnRemoteThread(ts.contextID, (short) qc, pn, threadCode,
                              (int)n, remoteID, null);
          } else {
            if (!wbRetry) {
              dc = spawnThread(ts, pn, (int) n);
            }
          }
        } else if (opcode.equals("allocatec")) {
          //  <PIP>
          int remoteID = da.capPID() | 1;
          noWriteBack = true;
          // a packet that could not be sent is resent on the retry
          if (!doingAllocate) {
            tpkt = new TransportPacket();
            tpkt.type = TransportPacket.ADMIN_TYPE;
            tpkt.creationTime = pn.cycles;
            AdamData msgAddr = new AdamData((short)0, 
                                            (short)0, 
                                            (short)0, 
                                            7, 
                                            // anyWidth 
                                            (short)0,
                                            remoteID, 
                                            0L);
            tpkt.destAddr = msgAddr;
            tpkt.destVQN = -1;
            tpkt.sequence = -1;
            tpkt.payloadTime = pn.cycles;
            tpkt.sourceAddr = ts.contextID;
            tpkt.sourceVQN = (short) qc;
            Vector payload = new Vector();
            // message type
            payload.add(new AdamData(TransportPacket.MEM_ALLOCATE,
                                     7));
            payload.add(new AdamData(n, 7));  // the # of words
            payload.add(ts.contextID); 
            // vqn
            payload.add(new AdamData(qc, 7));
            tpkt.payload = payload;
            // try to write it if failed then doingAllocate = TRUE, return with stall signal
            if (!pn.ni.sendAdminPkt(tpkt)) {
              doingAllocate = true;
              stallRetry = true;
              return EXEC_STALLED;  // stall instruction
            } else {
              doingAllocate = false;
            }
          } else  {
            if (!pn.ni.sendAdminPkt(tpkt)) {
              doingAllocate = true;
              stallRetry = true;
              return EXEC_STALLED;  // stall instruction
            } else {
              doingAllocate = false;
            }
          }
        } else {
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType = AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa = da;
          pn.exceptionInfo.ts = ts;
          return EXEC_EXCEPTION; // trap to control thread
        }
      }

    // clear the valid tag bit of the result when the op reports a division by zero
    int ccodes = 0;
    // getCodes is read only after the op has run, so it reflects this computation.
    if (op != null) {
      ccodes = op.getCodes();
    } else {
      ccodes = 0;
    }
    if ((ccodes != 0) && ((ccodes & adam.Instruction.AdamOp.CODE_DIV) == adam.Instruction.AdamOp.CODE_DIV)) {
      // The result is still written, but with its valid tag cleared, so a later reader of it fails
      // the dTagValid check.
      dc.setTags((dc.tagVal() & (~AdamData.dVALID)));
    }


    // you don't write something back as the result of a 
    // spawn qc cannot acttually contain anything about the state of the new thread
    // that's not how the ISA defines it

    if (!noWriteBack) {
      // write value into appropriate queues
      PqfRequest pqrC = new PqfRequest();
      pqrC.ts = ts;
      pqrC.copyClobber = ccQc;
      pqrC.time = pn.cycles;
      pqrC.VQN = (short) qc;
      pqrC.data = dc;
      // If the write fails, dc and da are kept and both retry flags are set. The next exec skips
      // the read and writes the same dc again.
      if (!pn.pqf.writeReq(pqrC, (short)0)) {  
        // the write has failed, retry it next time
        wbRetry = true;
        stallRetry = true;
        return EXEC_STALLED;
      }
    } 
    // Reached only on completion, so all per-execution state is reset here before the next
    // execution of this instruction.
    wbRetry = false; 
    noWriteBack = false; // flip this false after it has been used once
    stallRetry = false;
    da = null;

    // The PC advances only on completion. Stalls, traps and breakpoints re-execute this same
    // instruction.
    ts.pcOffset++;
    return EXEC_COMPLETE;
  } // exec

  public String getDesc() {

    String qaCC;
    if (ccQa) {
      qaCC = "@";
    } else {
      qaCC = "";
    }
    String qcCC;
    if (ccQc) {
      qcCC = "@";
    } else {
      qcCC = "";
    }
    String nStr;
    // isFp was forced to match the opcode in the constructor, so fp instructions always show the
    // double form of the immediate.
    if (isFp) {
      nStr = Double.toString(fp);
    } else {
      nStr = Long.toString(n);
    }
    if (bpMgr != null) {
      return addComment(new String("" + " " + BreakPointMgr.bpSymbol + " " + offsetStr +
                                   instruction + " " + qaCC + "q" + qa + 
                                   "," + nStr + 
                                   "," + qcCC + "q" + qc + "    "), comment);
      
    } else {
      return addComment(new String("" + "   " + offsetStr + 
                                   instruction + " " + qaCC + "q" + qa + 
                                   "," + nStr + 
                                   "," + qcCC + "q" + qc + "    "), comment);

    }


  } // getDesc
} // class InstOpc
