/*
 * Loads a file's bytes into a thread's numbered queue as 64-bit words, then waits until that queue
 * can be read back through the node's pqf unit. exec is resumable: flushing, stallRetry, firstPass
 * and pending record which step stalled, so a repeated call skips the finished steps. One run
 * opens the file, waits for a flush of the queue to be acknowledged, fills ts.queueFile through
 * assemWord, and hands a write request to the scheduler. It then issues a read request, and once
 * that read succeeds it resets all per-run fields and advances the program counter.
 */
package adam;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class InstFile extends AdamExec {
    String fileName;
    private boolean eofReached = false;
    private boolean eofMidStream = true;
    private boolean firstPass = true;
    private boolean stallRetry = false;
    AdamData pending = null;
    PqfRequest flushing = null;
    AdamData dataItem;
    boolean copyClobber;
    int queueNo;
    Reader reader;

    public AdamExec deepCopy() {
        return new InstFile(instNo, opcode, fileName, copyClobber,
                queueNo, comment);
    }

    public InstFile(int instNo, String inst, String fn, boolean cc, int qn,
                    String com) {
        super(inst, com, instNo);
        fileName = fn;
        copyClobber = cc;
        queueNo = qn;
    }

    public void flushState(ProcNode pn, ThreadState ts) {

    }

    public int exec(ThreadState ts, ProcNode pn)
            throws TypeException, SimStructuralException {
        InputStream input;


        // With a breakpoint manager attached, the instruction reports the break and returns before
        // doing any work unless stepOverOK is set.
        if (bpMgr != null && !stepOverOK) {
            stepOverOK = false;
            bpMgr.breakEvent(ts, this, pn);
            return EXEC_BREAKPOINT;
        }

        if (opcode.equals("file")) {
            if (!stallRetry) {
                // While a flush is outstanding the file is already open, so the open is skipped
                // and only the acknowledgement is polled.
                if( flushing == null ) {
                    String name = fileName;
                    // An empty or null name finishes the instruction at once, without touching the
                    // queue or advancing pcOffset.
                    if ((name == null) || (name.length() == 0))
                        return EXEC_COMPLETE;
                    try {
                        input = new FileInputStream(name);
                    } catch (IOException e) {
                        // Fall back to a resource on the class path
                        try {
                            input = this.getClass().getClassLoader().getResourceAsStream(name);
                        } catch (Exception ioe) {
                            return EXEC_COMPLETE;
                        }
                    }
                    if (input == null)
                        return EXEC_COMPLETE;
                    reader = new BufferedReader(new InputStreamReader(input));

                    // The target queue is flushed first, and the request is kept in flushing so
                    // later calls can poll for its acknowledgement.
                    PqfRequest flushReq = new PqfRequest();
                    flushReq.ts = ts;
                    flushReq.copyClobber = copyClobber;
                    flushReq.time = pn.cycles;
                    flushReq.VQN = (short) queueNo;
                    pn.pqf.flushReq(flushReq);
                    flushing = flushReq;
                }

                if( flushing != null ) {
                    if( pn.pqf.flushAck(flushing) )
                        flushing = null;
                    else {
                        // Stalling here leaves flushing set and stallRetry clear, so the next call
                        // goes straight back to flushAck.
                        return EXEC_STALLED;
                    }
                }

                long word = assemWord();
                ts.queueCreated[queueNo] = true;
                if (ts.queueFile[queueNo] == null)
                    ts.queueFile[queueNo] = new Queue();

                // A value-0 item tagged 7 heads the queue, followed by one item tagged 5 for each
                // assembled word.
                dataItem = new AdamData(0L, 7);
                ts.queueFile[queueNo].enqueue(dataItem);
                while (!eofReached) {
                    dataItem = new AdamData(word, 5);
                    ts.queueFile[queueNo].enqueue(dataItem);
                    word = assemWord();
                }
                // The word that hit end of file is added only when it holds at least one byte. A
                // file of exactly 16 bytes ends on an empty read, so nothing extra is added.
                if (eofMidStream) {
                    dataItem = new AdamData(word, 5);
                    ts.queueFile[queueNo].enqueue(dataItem);
                }

                PqfRequest writeReq = new PqfRequest();
                writeReq.ts = ts;
                writeReq.copyClobber = copyClobber;
                writeReq.time = pn.cycles;
                writeReq.VQN = (short) queueNo;
                pn.sched.pqfWrite(writeReq);
            }
            if (firstPass && (!stallRetry || (stallRetry && pending == null))) {
                PqfRequest readReq = new PqfRequest();
                readReq.ts = ts;
                readReq.copyClobber = copyClobber;
                readReq.time = pn.cycles;
                readReq.VQN = (short) queueNo;
                pending = pn.pqf.readReq(readReq, (short) 0);
                if (pending == null) {
                    // With stallRetry set, the next call skips the load and flush steps and
                    // retries only this read.
                    stallRetry = true;
                    return EXEC_STALLED;
                } else firstPass = false;
            }

        } else
            System.out.println("Unknown FILE template instruction " +
                    instruction);

        // Clearing every per-run field lets the same instruction run again from the start when the
        // program reaches it again.
        eofReached = false;
        eofMidStream = true;
        flushing = null;
        firstPass = true;
        pending = null;
        stallRetry = false;
        ts.pcOffset++;
        return EXEC_COMPLETE;
    }

    /**
     * Reads up to 8 bytes from reader and packs them into one long, with the first byte in the
     * low-order position. A short read sets eofReached and closes the reader.
     */
    private long assemWord() {
        int c = 0;
        long value = 0;
        int count = 0;

        long reversed=0;
        try {
            while ((c != -1) && (count < 8)) {
                value = value << 8;
                c = reader.read();
                if (c == -1)
                    break;
                value = value | (0xFF & c);
                count++;
            }
            // Suppose only the bytes a, b and c are left. The loop ends with value holding a b c 0
            // in its low four bytes, and shifting it by 32 gives a b c 0 0 0 0 0 from the high
            // byte down. Reversal then places a lowest.
            if (count != 8) {
                eofReached = true;
                if (count == 0)
                    eofMidStream = false;
                // pad the partial word (the loop shifted it count + 1 times)
                value = value << (8 * (7 - count));
            }

/* Reverse the byte order so the first byte read ends up in the low-order byte.*/
            reversed = 0;
            for (int i = 0; i < 8; i++) {
                reversed = reversed << 8;
                reversed = reversed | (value & 0xFF);
                value = value >> 8;
            }
            if (eofReached)
                reader.close();
        } catch (IOException e) {
            System.out.println("Error loading file " + fileName);
            System.out.println(e.getMessage());
            eofReached = true;
        }
        return reversed;
    }

    /**
     * Builds the listing line: a marker when a breakpoint manager is attached, then the offset,
     * instruction, quoted file name and queue number, with @ before q when copyClobber is set.
     */
    public String  getDesc() {
        String ccPrefix;

        if( copyClobber )
            ccPrefix = "@";
        else ccPrefix = "";


        if( bpMgr != null ) return addComment(new String(
                " "+BreakPointMgr.bpSymbol+" "+offsetStr+instruction+"  \""+fileName+"\""+", "+ccPrefix+"q"+queueNo+"    "), comment);
        else return addComment(new String(
                "   "+offsetStr+instruction+"  \""+fileName+"\""+", "+ccPrefix+"q"+queueNo+"    "), comment);
    }

}
