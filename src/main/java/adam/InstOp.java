/*
 * Simulates one three-queue instruction of the Adam machine: it reads operands from queues qa and
 * qb through the node's queue file, computes a result with the AdamOp picked at construction, and
 * writes it to queue qc. The same class also runs queue-mapping instructions (mapq, mapqc, exch),
 * thread spawning and memory allocation, which change the thread's mapping tables or send admin
 * packets through the network interface. Each exec call either completes and advances ts.pcOffset,
 * or returns a stall, exception or breakpoint code with pcOffset unchanged. Fields such as da, db,
 * dc, stallRetry, wbRetry and tpkt carry progress between calls, so a retried exec resumes after a
 * stall without rereading operands or rebuilding packets. flushState pushes operands already taken
 * back into their queues, and getDesc renders the instruction as text.
 */
package adam;

import adam.Instruction.AdamOp;
import adam.Instruction.zAdd;
import adam.Instruction.zAnd;
import adam.Instruction.zDiv;
import adam.Instruction.zFadd;
import adam.Instruction.zFdiv;
import adam.Instruction.zFmul;
import adam.Instruction.zFseq;
import adam.Instruction.zFsge;
import adam.Instruction.zFsgt;
import adam.Instruction.zFsle;
import adam.Instruction.zFslt;
import adam.Instruction.zFsne;
import adam.Instruction.zFsub;
import adam.Instruction.zMul;
import adam.Instruction.zOr;
import adam.Instruction.zSeq;
import adam.Instruction.zSge;
import adam.Instruction.zSgt;
import adam.Instruction.zShl;
import adam.Instruction.zShr;
import adam.Instruction.zSle;
import adam.Instruction.zSlt;
import adam.Instruction.zSne;
import adam.Instruction.zSra;
import adam.Instruction.zSub;
import adam.Instruction.zXor;

import java.util.Random;
import java.util.Vector;

/**
 * Holds both the static fields (opcode, queue numbers, copy bits) and the progress of the one
 * execution in flight, so a single instance must not be driven by two threads at once; deepCopy
 * gives a fresh instance.
 */
public class InstOp extends AdamExec {
  //raw, user-specifed fields
  //set by InstOp(inst,...) constructor
  private boolean ccQa,ccQb,ccQc; //concurrent copy bits
  /**
   * The ccQ bits are passed as copyClobber on every read or write of the matching queue, and
   * flushState pushes a value back only when its bit is false; qa and qb are the source queues and
   * qc the destination, except that mapq reads qc and qb and maps qa, mapqc reads qc and uses qb
   * as a plain number, and exch passes all three to memory.
   */
  private int qa,qb,qc; //VQN's for operands

  //intermediate values
  //set by InstOp(inst,...) constructor
  private boolean stallRetry; // have we already read a value and stalled?
  //set by exec() at runtime
  private AdamData da,db; //read in from queue
  /**
   * Reset to null at the start of each computation unless a write-back is being retried, so a
   * locally spawned thread's result survives the retry instead of the thread being spawned again;
   * stallRetry, set on any stall, makes the next exec skip every operand already held in da or db.
   */
  private AdamData dc; //the result, kept for a write that is retried

  //fields set by the constructor, as we pick the adam operation
  //inst may refer to bitwize or an fp op
  private boolean fpType; //true=if FP, false=int
  /**
   * True only for mapq, mapqc and exch; these take an early path in exec that never writes to qc.
   */
  private boolean specialOp = false;
  /**
   * Set when the exch admin packet could not be sent; the next exec resends the stored tpkt
   * without redoing the mapping-table updates.
   */
  private boolean doingMM = false;
  /**
   * Admin packet built on the first attempt of exch or allocate and kept so a stalled send is
   * retried with the very same packet.
   */
  private TransportPacket tpkt;
  /**
   * Set by remote spawn and by allocate so the qc write is skipped; cleared on completion.
   */
  private boolean noWriteBack = false;
  /**
   * True while the qc write is pending; keeps dc and stops spawnThread from running a second time
   * on retry.
   */
  private boolean wbRetry = false;
  /**
   * Stays null for mapq, mapqc, exch, spawn, allocate and unrecognised opcodes; exec then uses
   * zero condition codes.
   */
  private AdamOp op;

  //global random numbers - for ranom computation of destinaion PID
  private static Random rand = new Random(1386608255932L);

  /**
   * Set when the allocate packet could not be sent; the next exec resends tpkt instead of building
   * a new one.
   */
  private boolean doingAllocate = false;

  /**
   * Copies only the constructor arguments, so the copy starts with no operands, result or retry
   * flags.
   */
  public AdamExec deepCopy() {
    return new InstOp(instNo,opcode,ccQa,qa,ccQb,qb,ccQc,qc,comment);
  }

  /**
   * fpType is set from the first character of inst alone, so any name starting with 'f' counts as
   * floating point; the arithmetic and compare names pick op from inst, while the special names
   * are tested on the inherited opcode.
   */
  public InstOp(int instNo_,String inst,
                boolean ccQa_,int qa_,
                boolean ccQb_,int qb_,
                boolean ccQc_,int qc_,
                String comment) {
    super(inst,comment,instNo_);
    //set intermediate and user values
    ccQa=ccQa_;ccQb=ccQb_;ccQc=ccQc_;
    qa=qa_; qb=qb_; qc=qc_;
    // Clearing the operands and stallRetry makes the first exec read both queues.
    da=null; db=null;
    stallRetry=false;

    //determine op, and set opcodes
    if(inst.charAt(0)=='f') //if inst sw fadd, fleq....
      fpType=true;
    else
      fpType=false;

    // Each recognised name gets its own AdamOp; exec later calls its intOp or fpOp and getCodes.
    if(inst.equals("add")) {
      op=new zAdd();
    } else if (inst.equals("sub")) {
      op=new zSub();
    } else if (inst.equals("mul")) {
      op=new zMul();
    } else if (inst.equals("div")) {
      op=new zDiv();
    } else if (inst.equals("and")) {
      op=new zAnd();
    } else if (inst.equals("or")) {
      op=new zOr();
    } else if (inst.equals("xor")) {
      op=new zXor();
    } else if (inst.equals("shr")) {
      op=new zShr();
    } else if (inst.equals("shl")) {
      op=new zShl();
    } else if (inst.equals("sra")) {
      op=new zSra();
    } else if (inst.equals("shr")) {
      op=new zShr();
    } else if (inst.equals("seq")) {
      op=new zSeq();
    } else if (inst.equals("sne")) {
      op=new zSne();
    } else if (inst.equals("slt")) {
      op=new zSlt();
    } else if (inst.equals("sgt")) {
      op=new zSgt();
    } else if (inst.equals("sle")) {
      op=new zSle();
    } else if (inst.equals("sge")) {
      op=new zSge();
    } else if (inst.equals("fadd")) {
      op=new zFadd();
    } else if (inst.equals("fsub")) {
      op=new zFsub();
    } else if (inst.equals("fmul")) {
      op=new zFmul();
    } else if (inst.equals("fdiv")) {
      op=new zFdiv();
    } else if (inst.equals("fseq")) {
      op=new zFseq();
    } else if (inst.equals("fsne")) {
      op=new zFsne();
    } else if (inst.equals("fslt")) {
      op=new zFslt();
    } else if (inst.equals("fsgt")) {
      op=new zFsgt();
    } else if (inst.equals("fsle")) {
      op=new zFsle();
    } else if (inst.equals("fsge")) {
      op=new zFsge();
    } else if (opcode.equals("mapq")) {
      specialOp=true;//override inst
    } else if (opcode.equals("mapqc")) {
      specialOp=true;//override inst
    } else if (opcode.equals("exch")) {
      specialOp=true;//override inst
    } else if (opcode.equals("allocate") ||
               opcode.equals("spawn")) {
      // spawn and allocate also leave op null, but run through the normal operand path in exec,
      // where their opcode is checked by name.
      specialOp=false;//override inst
    } else {
      // An unknown name is only reported; op stays null.
      System.out.println("unknown opcode "
                         +inst
                         +" found during InstOp <init>");
      op=null;
    }
  }

  /**
   * Yields the thread with an EXCEPTION status and records the type fault and both operands, which
   * may include a null db for mapqc, in the node's exceptionInfo.
   */
  private void typeException(ProcNode pn, AdamData da,
                             AdamData db, ThreadState ts) {
    pn.sched.yieldThread(Scheduler.EXCEPTION);
    pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
    pn.exceptionInfo.qa=da;
    pn.exceptionInfo.qb=db;
    pn.exceptionInfo.ts=ts;
  }


  /**
   * Returns each operand already taken by a stalled exec to the queue it came from, tagged with
   * the current cycle, so the thread can be suspended without losing data; a queue read in copy
   * mode is skipped because its value was not removed.
   */
  public void flushState(ProcNode pn, ThreadState ts) {
    if(specialOp) {
      if(opcode.equals("mapq")) {
        // For mapq, db came from qb and da from qc, so each is pushed back to that queue.
        if(db!=null && !ccQb) {
          PqfRequest pqrB = new PqfRequest();
          pqrB.ts=ts;
          pqrB.copyClobber=ccQb;
          pqrB.time=pn.cycles;
          pqrB.VQN=(short)qb;
          pn.pqf.pushback(pqrB,db);        
        }
        if(da!=null && !ccQc) {
          PqfRequest pqrA = new PqfRequest();
          pqrA.ts=ts;
          pqrA.copyClobber=ccQc;
          pqrA.time=pn.cycles;
          pqrA.VQN=(short)qc;
          pn.pqf.pushback(pqrA,da);        
        }
      } else if(opcode.equals("mapqc")) {
        // mapqc takes only one operand, da from qc.
        if(da!=null && !ccQc) {
          PqfRequest pqrA = new PqfRequest();
          pqrA.ts=ts;
          pqrA.copyClobber=ccQc;
          pqrA.time=pn.cycles;
          pqrA.VQN=(short)qc;
          pn.pqf.pushback(pqrA,da);        
        }
      }
    } else {
      // db is pushed back before da, the reverse of the order exec reads them.
      if(db!=null && !ccQb) {
        PqfRequest pqrB = new PqfRequest();
        pqrB.ts=ts;
        pqrB.copyClobber=ccQb;
        pqrB.time=pn.cycles;
        pqrB.VQN=(short)qb;
        pn.pqf.pushback(pqrB,db);        
      }
      if(da!=null && !ccQa) {
        PqfRequest pqrA = new PqfRequest();
        pqrA.ts=ts;
        pqrA.copyClobber=ccQa;
        pqrA.time=pn.cycles;
        pqrA.VQN=(short)qa;
        pn.pqf.pushback(pqrA,da);        
      }
    }
  }

  //sets condition codes as a necessary, but NOT
  //sufficiant thing, to set output data value
  public int exec(ThreadState ts,ProcNode pn) throws
    TypeException, SimStructuralException {

    // With a breakpoint manager attached and no step-over granted, the instruction reports a break
    // instead of running; pcOffset stays put so the same instruction runs again.
    if(bpMgr!=null && !stepOverOK) {
      stepOverOK=false;
      bpMgr.breakEvent(ts,this,pn);
      return EXEC_BREAKPOINT;
    }

    if(specialOp) {
      if(opcode.equals("mapq")) {
        // Reads on the first attempt, or on a retry only if the earlier attempt stalled before
        // getting this operand; so after da is read and db stalls, the retry reads only db.
        if(!stallRetry || (stallRetry && da==null)) {
          PqfRequest pqrA = new PqfRequest();
          pqrA.ts=ts;
          pqrA.copyClobber=ccQc;
          pqrA.time=pn.cycles;
          pqrA.VQN=(short)qc;
          // The second argument of readReq is the operand slot: 0 for the first operand, 1 for the
          // second.
          da=pn.pqf.readReq(pqrA,(short)0);
          if(da==null) {
            stallRetry=true;
            return EXEC_STALLED;
          }
        }
        if(!stallRetry || (stallRetry && db==null)) {
          PqfRequest pqrB = new PqfRequest();
          pqrB.ts=ts;
          pqrB.copyClobber=ccQb;
          pqrB.time=pn.cycles;
          pqrB.VQN=(short)qb;
          db=pn.pqf.readReq(pqrB,(short)1);
          if(db==null) {
            stallRetry=true;
            return EXEC_STALLED;
          }
        }
        //typecheck
        if(!db.isWordType() || !da.isCap()) {
          // mapq needs a capability in qc and a word in qb; otherwise a type exception is raised.
          typeException(pn,da,db,ts);
          return EXEC_EXCEPTION;
        }
        //modify mapping table
        //update queue record, for debugging purpuses if extant
        PqfRecord chgRecord=pn.pqf.getInternRecord(ts,(short)qa);
        
        // The queue record, if one exists, is updated only so it shows the new target.
        if(chgRecord!=null)
          chgRecord.mapTarget=da; 
        //modify mapping table
        ts.queueCreated[qa]=true;
        // From here on, qa of this thread is mapped to the capability da, with the remote queue
        // number taken from db's word truncated to a short.
        ts.queueMapped[qa]=true;
        ts.queueMapDest[qa]=da;
        ts.queueMapDestVQN[qa]=(short)db.wordVal();
      } else if(opcode.equals("mapqc")) {
        // mapqc reads only the capability from qc; the remote queue number is the immediate qb.
        if(!stallRetry || (stallRetry && da==null)) {
          PqfRequest pqrA = new PqfRequest();
          pqrA.ts=ts;
          pqrA.copyClobber=ccQc;
          pqrA.time=pn.cycles;
          pqrA.VQN=(short)qc;
          da=pn.pqf.readReq(pqrA,(short)0);
          if(da==null) {
            stallRetry=true;
            return EXEC_STALLED;
          }
        }
        //typecheck
        if(!da.isCap()) {
          // db is still null here, so exceptionInfo.qb is null.
          typeException(pn,da,db,ts);
          return EXEC_EXCEPTION;
        }
        //modify mapping table
        //update queue record, for debugging purpuses if extant
        PqfRecord chgRecord=pn.pqf.getInternRecord(ts,(short)qa);
        if(chgRecord!=null)
          chgRecord.mapTarget=da;
        //modify mapping table
        ts.queueCreated[qa]=true;
        ts.queueMapped[qa]=true;
        ts.queueMapDest[qa]=da;
        // The immediate qb, not a queue value, becomes the target VQN.
        ts.queueMapDestVQN[qa]=(short)qb;
      } else if(opcode.equals("exch")) {
        // Packet construction and the queue-mapping updates happen only on the first attempt; a
        // stalled send goes to the else branch and resends tpkt.
        if(!doingMM) {
          tpkt = new TransportPacket();
          tpkt.type=TransportPacket.ADMIN_TYPE;
          tpkt.creationTime=pn.cycles;
          // Addressed to this node's own memory ID rather than any remote node.
          AdamData memID=new AdamData(
            (short)0,(short)0,(short)0,7,
            (short)0,pn.getMemoryID(),0);
          tpkt.destAddr=memID;
          tpkt.destVQN=-1;
          tpkt.sequence=-1;
          tpkt.payloadTime=pn.cycles;
          tpkt.sourceAddr=ts.contextID;
          tpkt.sourceVQN=(short)qc;
          Vector payload = new Vector();
          // left qa, right qb, return code qc
          payload.add(new AdamData(TransportPacket.MEM_EXCH_DECL,7));
          // Each queue number in the payload follows the thread's context ID, naming qa (left), qb
          // (right) and qc (return code) in that order.
          payload.add(ts.contextID);
          payload.add(new AdamData(qa,7));
          payload.add(ts.contextID);
          payload.add(new AdamData(qb,7));
          payload.add(ts.contextID);
          payload.add(new AdamData(qc,7));
          tpkt.payload=payload;
          // qa and qb are both mapped to the local memory with the negative VQNs -4 and -5, and
          // flagged in queueMapToMem.
          ts.queueCreated[qa]=true;
          ts.queueMapDest[qa]=new AdamData((short)0,(short)0,(short)0,0,(short)0,pn.getMemoryID(),0);
          // put the return code var (qc) in the top 8 bits
          // put the right arg (qb) 2nd 8 bits
          // put the left arg (qa) 3rd 8 bits
          // put the command in the bottom 8 bits
          ts.queueMapDestVQN[qa] = -4;
          // Each queue number is masked to 7 bits before shifting; for qa=1, qb=2, qc=3 the fields
          // give 0x03020100, OR'ed with MAP_EXCH_TYPE in the low byte.
          ts.queueMapToMemType[qa] = ((qc & 0x7f) << 24) | ((qb & 0x7f ) << 16) | ((qa & 0x7f) << 8) | MAP_EXCH_TYPE;
          ts.queueMapped[qa]=true;

          ts.queueMapDest[qb]=new AdamData((short)0,(short)0,(short)0,0,(short)0,pn.getMemoryID(),0);
          ts.queueMapDestVQN[qb] = -5;
          // Only qa carries the packed descriptor; qb's type is zero.
          ts.queueMapToMemType[qb] = 0;
          ts.queueMapped[qb]=true;

          ts.queueMapToMem[qa] = true;
          ts.queueMapToMem[qb] = true;
          // A rejected send stalls with the mapping updates already done, which is why the retry
          // path does not repeat them.
          if(!pn.ni.sendAdminPkt(tpkt)) {
            doingMM=true;
            return EXEC_STALLED;
          } else {
            doingMM=false;
          }
        } else {
          if(!pn.ni.sendAdminPkt(tpkt)) {
            doingMM=true;
            return EXEC_STALLED;
          } else {
            doingMM=false;
          }
        }
      } else {
        System.out.println("unknown opcode "
                           +opcode
                           +" found during InstOp <init>");
      }
      // Every special op completes here, advancing the program offset and clearing the operand
      // state for the next run.
      ts.pcOffset+=1;
      stallRetry=false;
      da=null;
      db=null;
      return EXEC_COMPLETE;
    }

    //load operands
    if(!stallRetry || (stallRetry && da==null)) {
      // The normal path reads qa into slot 0 and qb into slot 1 with the same resume-after-stall
      // rule as the special ops.
      PqfRequest pqrA = new PqfRequest();
      pqrA.ts=ts;
      pqrA.copyClobber=ccQa;
      pqrA.time=pn.cycles;
      pqrA.VQN=(short)qa;
      da=pn.pqf.readReq(pqrA,(short)0);
      if(da==null) {
        stallRetry=true;
        return EXEC_STALLED;
      }
    }

    if(!stallRetry || (stallRetry && db==null)) {
      PqfRequest pqrB = new PqfRequest();
      pqrB.ts=ts;
      pqrB.copyClobber=ccQb;
      pqrB.time=pn.cycles;
      pqrB.VQN=(short)qb;
      db=pn.pqf.readReq(pqrB,(short)1);
      if(db==null) {
        stallRetry=true;
        return EXEC_STALLED;
      }
    }

    // Since && binds tighter than ||, three conditions raise a type fault: a non-capability da
    // whose type differs from db, an 'f' op whose da is not float, or a capability da with a
    // non-word db.
    if( !da.isCap() && !da.typesMatch(db)  ||
        (fpType&&!da.isFloatType())              ||
        da.isCap() && !db.isWordType() ) {
      //yield and throw types table mismatch
      //Note: there is a special case on
      //add and sub
      pn.sched.yieldThread(Scheduler.EXCEPTION);
      pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
      pn.exceptionInfo.qa=da;
      pn.exceptionInfo.qb=db;
      pn.exceptionInfo.ts=ts;
      System.out.println("type exception--primary type check");
      System.out.print("  argA thinks it is a ");
      if(da.dTagValid()) System.out.print("valid ");
      else System.out.print("invalid ");
      if(da.isCap()) System.out.println("capability");
      else if(da.isFloatType()) System.out.println("float");
      else if(da.isWordType()) System.out.println("word");
      else System.out.println("other");
      System.out.print("  argB thinks it is a ");
      if(db.dTagValid()) System.out.print("valid ");
      else System.out.print("invalid ");
      if(db.isCap()) System.out.println("capability");
      else if(db.isFloatType()) System.out.println("float");
      else if(db.isWordType()) System.out.println("word");
      else System.out.println("other");
      return EXEC_EXCEPTION;
    }

    // On a write-back retry dc is kept, so a local spawn's result is written without a second
    // spawn.
    if(!wbRetry) dc=null;


    // Non-capability first operand: both tags must be valid before spawn, allocate or arithmetic
    // runs.
    if(!da.isCap()) {
      //invalid tag check
      if(!da.dTagValid() || !db.dTagValid()) {
        // Operands with an invalid tag, such as a result whose valid bit was cleared after a
        // CODE_DIV report, raise EX_INVALID rather than EX_TYPE.
        pn.sched.yieldThread(Scheduler.EXCEPTION);
        pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_INVALID;
        pn.exceptionInfo.qa=da;
        pn.exceptionInfo.qb=db;
        pn.exceptionInfo.ts=ts;
        System.out.println("type exception--invalid tags");
        return EXEC_EXCEPTION;
      }
      //OK, now the tags are good
      if(opcode.equals("spawn")) {
        // spawn with a packed-char first operand picks its target node from the four char fields;
        // the second operand is a word passed to the spawn.
        if(!da.isPcharType() || !db.isWordType()) {
          //throw type ex
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa=da;
          pn.exceptionInfo.qb=db;
          pn.exceptionInfo.ts=ts;
          System.out.println("type exception--spawn");
          return EXEC_EXCEPTION;
        }
        int children=da.pcharHiHiVal();
        int memory=da.pcharHiLoVal();
        int computation=da.pcharLoHiVal();
        int latency=da.pcharLoLoVal();
        // Calls rand.nextInt again on every pass, retries included; the seeded static generator is
        // shared by all instances, so execution order decides which draw each spawn gets.
        long threadCode= pn.getManager().computeThreadCode(ts.pcSegment.name);
        int remoteID=computeRemoteID(children,memory,computation,latency,
              pn.getNodeID(),rand.nextInt());
        // Clear the least significant bit to compute.. if necessary
        remoteID = (remoteID & (~1));
        // A remote spawn sends the work elsewhere and skips the qc write; a local spawn's result
        // is written to qc.
        if(remoteID!=pn.getNodeID()) { //not local
          noWriteBack=true;
          spawnRemoteThread(ts.contextID,(short)qc,pn,
                            threadCode,(int)db.wordVal(),remoteID, null);
        } else { //local
          if(!wbRetry)
            dc=spawnThread(ts,pn,(int)db.wordVal());
        }
      } else if(opcode.equals("allocate")) {
        // allocate uses the same packed-char and word checks as spawn.
        if(!da.isPcharType() || !db.isWordType()) {
          //throw type ex
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa=da;
          pn.exceptionInfo.qb=db;
          pn.exceptionInfo.ts=ts;
          System.out.println("type exception--allocate");
          return EXEC_EXCEPTION;
        }
        int children=da.pcharHiHiVal();
        int memory=da.pcharHiLoVal();
        int computation=da.pcharLoHiVal();
        int latency=da.pcharLoLoVal();
        // Seeded with the memory ID, not the node ID, then forced odd, e.g. 12 becomes 13.
        int remoteID=computeRemoteID(children,memory,computation,latency,
                pn.getMemoryID(),rand.nextInt());
        // Set the least significant bit to memory.. if necessary
        remoteID = (remoteID | 1);

        // Nothing is written to qc here; the packet names the thread's context and qc as its
        // source.
        noWriteBack=true;
        // On a resend, tpkt is reused, so the newly computed remoteID is ignored.
        if(!doingAllocate) {
          tpkt = new TransportPacket();
          tpkt.type=TransportPacket.ADMIN_TYPE;
          tpkt.creationTime=pn.cycles;
          AdamData memID=new AdamData(
                   (short)0,(short)0,(short)0,7,
                   (short)0,remoteID,0);
          tpkt.destAddr=memID;
          tpkt.destVQN=-1;
          tpkt.sequence=-1;
          tpkt.payloadTime=pn.cycles;
          tpkt.sourceAddr=ts.contextID;
          tpkt.sourceVQN=(short)qc;
          Vector payload = new Vector();
          // Payload is the request code, the requested amount from db, then the context ID and qc
          // naming the reply queue.
          payload.add(new AdamData(TransportPacket.MEM_ALLOCATE,7));
          payload.add(new AdamData(db.wordVal(),7));
          payload.add(ts.contextID);
          payload.add(new AdamData(qc,7));
          tpkt.payload=payload;
          // stallRetry is set too, so the retry skips the operand reads and reaches this branch
          // with da and db intact.
          if(!pn.ni.sendAdminPkt(tpkt)) {
            doingAllocate=true;
            stallRetry=true;
            return EXEC_STALLED;
          } else {
            doingAllocate=false;
          }
        } else {
          if(!pn.ni.sendAdminPkt(tpkt)) {
            doingAllocate=true;
            stallRetry=true;
            return EXEC_STALLED;
          } else {
            doingAllocate=false;
          }
        }
      } else if(!fpType) {
        // Integer ops apply intOp lane by lane: one word, two packed ints, or four packed shorts
        // or chars, each lane result cast back to its width.
        if(da.isWordType()) {
          dc=new AdamData(op.intOp(da.wordVal(),
                                   db.wordVal()),
                          7);
        } else if (da.isPintType()) {
          dc=new AdamData(
            (int)op.intOp(da.pintHiVal(),db.pintHiVal()),
            (int)op.intOp(da.pintLoVal(),db.pintLoVal()),
            7);
        } else if (da.isPshortType()) {
          dc=new AdamData(
            (short)op.intOp(da.pshortHiHiVal(),db.pshortHiHiVal()),
            (short)op.intOp(da.pshortHiLoVal(),db.pshortHiLoVal()),
            (short)op.intOp(da.pshortLoHiVal(),db.pshortLoHiVal()),
            (short)op.intOp(da.pshortLoLoVal(),db.pshortLoLoVal()),
            7);
        } else if (da.isPcharType()) {
          dc=new AdamData(
            (int)op.intOp(da.pcharHiHiVal(),db.pcharHiHiVal()),
            (int)op.intOp(da.pcharHiLoVal(),db.pcharHiLoVal()),
            (int)op.intOp(da.pcharLoHiVal(),db.pcharLoHiVal()),
            (int)op.intOp(da.pcharLoLoVal(),db.pcharLoLoVal()),
            7);
        }
      } else {
        //fp

        if((opcode.charAt(1)=='s')&&(!opcode.equals("fsub"))) {
          //fsXYZ
          double cmpRet=op.fpOp(da.floatVal(),db.floatVal());
          // Compare ops (names starting "fs" other than fsub) turn fpOp's result into a word: 0.0
          // gives 0, anything else gives 1.
          if(cmpRet==0) {
            dc=new AdamData(0L,7);
          } else {
            dc=new AdamData(1L,7);
          }
        } else {
          // Other float ops store fpOp's double result directly.
          dc=new AdamData(op.fpOp(da.floatVal(),
                            db.floatVal()),
                          7);
        }
      }

    } else {
      //*** SPEECIAL CASE ***

      //if a CAP, we need to do special types check
      //captype must allow pid arithmetic, and second param
      //must have a valid tag
      if( (da.capType() & 4)==0 ||
          !db.dTagValid()) {
        // A capability first operand needs capType bit 2 (value 4) set and a valid second tag;
        // this raises EX_INVALID and records only qa.
        pn.sched.yieldThread(Scheduler.EXCEPTION);
        pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_INVALID;
        pn.exceptionInfo.qa=da;
        pn.exceptionInfo.ts=ts;
        System.out.println("type exception--captype");
        return EXEC_EXCEPTION;
      }
      //captype ok for pid+int => pid
      //                    pid -int => pid
      //                    spawn pid
      if(opcode.equals("add")) {
        // Capability arithmetic accepts only a word offset.
        if(!db.isWordType()) {
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa=da;
          pn.exceptionInfo.qb=db;
          pn.exceptionInfo.ts=ts;
          System.out.println("type exception captype add");
          return EXEC_EXCEPTION;
        }
        // add moves the capability by db's word value; sub below moves it by the negated value.
        dc=AdamData.addToCap(da,db.wordVal());
      } else if(opcode.equals("sub")) {
        if(!db.isWordType()) {
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa=da;
          pn.exceptionInfo.qb=db;
          pn.exceptionInfo.ts=ts;
          System.out.println("type exception captype sub");
          return EXEC_EXCEPTION;
        }
        dc=AdamData.addToCap(da,-db.wordVal());
      } else if(opcode.equals("spawn")) {
        if(!db.isWordType()) {
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa=da;
          pn.exceptionInfo.qb=db;
          pn.exceptionInfo.ts=ts;
          System.out.println("type exception captype spawn");
          return EXEC_EXCEPTION;
        }
        // 1st parm is capability to spawn on.
        // Clear the least significant bit to compute.. if necessary
        int remoteID=da.capPID() & (~1);
        if(remoteID!=pn.getNodeID()) {
          noWriteBack=true;
          long threadCode= pn.getManager().computeThreadCode(ts.pcSegment.name);
          spawnRemoteThread(ts.contextID,(short)qc,pn,
                            threadCode,(int)db.wordVal(),
                            remoteID, null);
        } else {
          if(!wbRetry)
            dc=spawnThread(ts,pn,(int)db.wordVal());
        }
      } else {
        // Apart from add, sub and spawn, allocate is the only op a capability operand may use.
        if(!opcode.equals("allocate")) {
          //throw type table mismatch now
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa=da;
          pn.exceptionInfo.qb=db;
          pn.exceptionInfo.ts=ts;
          System.out.println("type exception--misc type");
          return EXEC_EXCEPTION;
        }
        if(!db.isWordType()) {
          //throw type ex
          pn.sched.yieldThread(Scheduler.EXCEPTION);
          pn.exceptionInfo.exceptionType=AdamExceptionComm.EX_TYPE;
          pn.exceptionInfo.qa=da;
          pn.exceptionInfo.qb=db;
          pn.exceptionInfo.ts=ts;
          System.out.println("type exception--allocate");
          return EXEC_EXCEPTION;
        }
        // 1st parm is capability to allocate on,
        // or in this case, mem location to alloc off
        // or in the least significant bit to mem.. if necessary
        int remoteID=da.capPID() | 1;

        // Same send-and-retry scheme as allocate with a packed-char operand, but aimed at the
        // capability's PID.
        noWriteBack=true;
        if(!doingAllocate) {
          tpkt = new TransportPacket();
          tpkt.type=TransportPacket.ADMIN_TYPE;
          tpkt.creationTime=pn.cycles;
          AdamData memID=new AdamData(
                   (short)0,(short)0,(short)0,7,
                   (short)0,remoteID,0);
          tpkt.destAddr=memID;
          tpkt.destVQN=-1;
          tpkt.sequence=-1;
          tpkt.payloadTime=pn.cycles;
          tpkt.sourceAddr=ts.contextID;
          tpkt.sourceVQN=(short)qc;
          Vector payload = new Vector();
          payload.add(new AdamData(TransportPacket.MEM_ALLOCATE,7));
          payload.add(new AdamData(db.wordVal(),7));
          payload.add(ts.contextID);
          payload.add(new AdamData(qc,7));
          tpkt.payload=payload;
          if(!pn.ni.sendAdminPkt(tpkt)) {
            doingAllocate=true;
            stallRetry=true;
            return EXEC_STALLED;
          } else {
            doingAllocate=false;
          }
        } else {
          if(!pn.ni.sendAdminPkt(tpkt)) {
            doingAllocate=true;
            stallRetry=true;
            return EXEC_STALLED;
          } else {
            doingAllocate=false;
          }
        }
      }
    }

    //set tags but NOT for pcap special
    // cases on add,sub and others such as spawn.
    int ccodes=0;
    // spawn, allocate and unrecognised ops have no AdamOp and so report no condition codes.
    if(op!=null) {
      ccodes=op.getCodes();
    } else {
      ccodes=0;
    }
    // When the op reports CODE_DIV, the result's valid tag bit is cleared, so later arithmetic in
    // this class on that value raises EX_INVALID.
    if(ccodes!=0 && (ccodes & AdamOp.CODE_DIV)==AdamOp.CODE_DIV) {
      dc.setTags(dc.tagVal() & (~AdamData.dVALID) );//so set 0th bit to zero
    }

    // The result is written to qc in slot 0; a refused write stalls with da, db and dc held for
    // the retry.
    if(!noWriteBack) {
      PqfRequest pqrC = new PqfRequest();
      pqrC.ts=ts;
      pqrC.copyClobber=ccQc;
      pqrC.time=pn.cycles;
      pqrC.VQN=(short)qc;
      pqrC.data=dc;
      if(!pn.pqf.writeReq(pqrC,(short)0)) {
        wbRetry=true;
        stallRetry=true;
        return EXEC_STALLED;
      } 
    }
    // Completion clears all retry state and advances the program offset by one instruction.
    wbRetry=false;
    noWriteBack=false;
    ts.pcOffset+=1;
    stallRetry=false;
    da=null;
    db=null;
    return EXEC_COMPLETE;
  }

  public String getDesc() {
    String qaCC,qbCC,qcCC;
    if(ccQa) qaCC="@";
    else qaCC="";
    if(ccQb) qbCC="@";
    else qbCC="";
    if(ccQc) qcCC="@";
    else qcCC="";
    if(bpMgr!=null)
      return addComment(new String(" "+BreakPointMgr.bpSymbol+" "+offsetStr+instruction+" "+qaCC+
                      "q"+qa+","+qbCC+"q"+qb+","+qcCC+
                      "q"+qc+"    "),comment);
    else
      return addComment(new String("   "+offsetStr+instruction+" "+qaCC+
                      "q"+qa+","+qbCC+"q"+qb+","+qcCC+
                      "q"+qc+"    "),comment);
  }
}
