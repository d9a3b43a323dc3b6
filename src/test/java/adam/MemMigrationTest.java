/*
 * Runs one program on the 16-node net with migration switched on in every memory node. It checks
 * that data allocated on node 0's memory moves to a worker that keeps loading it, and that the
 * values survive the move. The test drives the simulator itself through AdamManager, captures
 * standard output for 14000 global steps, and matches the whole trace with one ordered regex.
 */
package adam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Data migration by the memory profiler (MemNodeProf -> MemNode.issueMigration) on the
// 16-node net (needs a display: AdamManager is a window).
class MemMigrationTest {
    @TempDir File dir;

    @Test
    void dataMovesToTheNodeUsingItMostAndKeepsItsValues() throws Exception {
        File f = new File(dir, "p.asm");
        FileWriter w = new FileWriter(f);
        w.write(
            "main:   allocatec 8,q1        ; 8 words on this node's memory\n" +
            "        mms q2,q3\n" +
            "        mml q4,q5\n" +
            "        move @q1,q2\n" +
            "        move @q1,q4\n" +
            "        movecl 3,q2\n" +
            "        movecl 42,q3\n" +
            "        movecl 3,q4\n" +
            "        printq q5\n" +
            "        movecc 2,q6\n" +
            "        spawnc q6,worker,q7   ; a worker on a node nearby\n" +
            "        movecl 1,q8\n" +
            "        mapq q9,q8,q7         ; q9 -> the worker's q1\n" +
            "        move @q1,q9\n" +
            "        consume q20           ; the worker is done\n" +
            "        movecl 5,q4\n" +
            "        printq q5             ; stored by the worker\n" +
            "        movecl 3,q4\n" +
            "        printq q5             ; exchanged in by the worker\n" +
            "        halt\n" +
            "worker: mapsq q1,q10          ; who sent q1's data -> q10\n" +
            "        mml q2,q3\n" +
            "        mms q4,q5\n" +
            "        exch q6,q7,q8\n" +
            "        move @q1,q2\n" +
            "        move @q1,q4\n" +
            "        move q1,q6\n" +
            "        movecl 0,q11\n" +
            "        movecl 600,q12\n" +
            "loop:   movecl 3,q2           ; loads from here: the data moves here\n" +
            "        add q11,q3,q11\n" +
            "        subc q12,1,q12\n" +
            "        brnz @q12,loop\n" +
            "        printq q11            ; 600*42\n" +
            "        movecl 5,q4\n" +
            "        movecl 7,q5\n" +
            "        movecl 5,q2\n" +
            "        printq q3\n" +
            "        movecl 3,q6\n" +
            "        movecl 50,q7\n" +
            "        printq q8\n" +
            "        movecl 20,q13\n" +
            "        mapq q14,q13,q10      ; q14 -> main's q20\n" +
            "        movecl 1,q14\n");
        w.close();
        // Standard output is swapped for a buffer so the trace can be matched. The finally block
        // puts it back even if startup throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        AdamManager mgr = null;
        try {
            mgr = new AdamManager();
            Vector v = new Vector();
            v.add(f.getPath());
            mgr.commandLineStartup("16node.net", v, new int[] {0});
            // Both flags are set on each node's memory node, and the regex needs the migration
            // line in the output.
            for (int i = 0; i < mgr.processors.length; i++)
                mgr.processors[i].mn.doMigration = mgr.processors[i].mn.debugMigration = true;
            // These steps must cover the worker's 600-pass loop drawing the data over and main
            // reading it back after the consume.
            for (int i = 0; i < 14000; i++) mgr.aRunMgr.globalStep();
        } finally {
            System.setOut(out);
            if (mgr != null) mgr.dispose();
        }
        String s = buf.toString();
        // In order the regex expects main's first load, 42 at 0x8, and then the migration line.
        // Next come the worker's sum 600*42 = 25200 (0x6270) at 0x21, the 7 it stored read back at
        // 0x25, and 42 exchanged out at 0x28. Last, main reads 7 at 0x10 and 50 at 0x12 from the
        // moved data.
        assertTrue(s.matches("(?s).*p.asm@0x8: 0x2AL.*migration of PID: 0x1 base: 0x2 to PID: 0x([3-9A-F]|1[0-9A-F]) "
            + ".*p.asm@0x21: 0x6270L.*p.asm@0x25: 0x7L.*p.asm@0x28: 0x2AL.*p.asm@0x10: 0x7L.*p.asm@0x12: 0x32L.*"), s);
    }
}
