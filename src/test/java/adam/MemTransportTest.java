/*
 * Runs programs on the 16-node net through DebugProgramsTest.run and matches their trace. The
 * programs check that stores and loads, spawned children's results and a migrated thread's queues
 * all come through the memory nodes and the transport intact.
 */
package adam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Programs on the 16-node net whose data go through the memory nodes, the
// network interfaces and the transport (needs a display: AdamManager is a window).
class MemTransportTest {
    @TempDir File dir;

    /**
     * Each test writes p.asm into its own temporary directory and starts it on node 0, and cycles
     * bounds the run.
     */
    String run(String prog, int cycles) throws Exception {
        File f = new File(dir, "p.asm");
        FileWriter w = new FileWriter(f);
        w.write(prog);
        w.close();
        return DebugProgramsTest.run("16node.net", f.getPath(), 0, cycles);
    }

    @Test
    void storeThenLoadThroughLocalAndRemoteMemory() throws Exception {
        String s = run(
            "main:   movecl 4,q1\n" +
            "        allocate q1,q2       ; 4 words on this node's memory\n" +
            "        movecc 2,q3\n" +
            "        allocatec q3,4,q4    ; 4 words on another node's memory\n" +
            "        mms q10,q11\n" +
            "        mml q12,q13\n" +
            "        move @q2,q10\n" +
            "        move q2,q12\n" +
            "        movecl 3,q10\n" +
            "        movecl 111,q11\n" +
            "        movecl 3,q12\n" +
            "        printq q13\n" +
            "        mms q20,q21\n" +
            "        mml q22,q23\n" +
            "        move @q4,q20\n" +
            "        move @q4,q22\n" +
            "        movecl 1,q20\n" +
            "        movecl 222,q21\n" +
            "        movecl 1,q22\n" +
            "        printq q23\n" +
            "        printq q4\n", 3000);
        // Address 0xB loads the 111 stored locally (0x6F), and 0x13 loads the 222 stored on the
        // other node (0xDE). Address 0x14 prints that allocation's capability, whose PID must fall
        // in 0x3 to 0x1F.
        assertTrue(s.matches("(?s).*p.asm@0xB: 0x6FL.*p.asm@0x13: 0xDEL.*p.asm@0x14: PID: 0x([3-9A-F]|1[0-9A-F]) .*"), s);
    }

    @Test
    void remoteSpawnsSendTheirResultsBack() throws Exception {
        // 8 children on other nodes send 60 values each to the parent: 480 packets
        // into one node, more than its transport's 64 incoming slots at a time
        String s = run(
            "main:   movecl 8,q3\n" +
            "        movecl 5,q4\n" +
            "sp:     movecc 2,q1\n" +
            "        spawnc q1,worker,q2   ; on a node nearby\n" +
            "        mapq q20,@q4,q2       ; q20 -> the child's q5\n" +
            "        movecl 1,q20\n" +
            "        subc q3,1,q3\n" +
            "        brnz @q3,sp\n" +
            "        consume q3\n" +
            "        movecl 480,q3\n" +
            "        movecl 0,q5\n" +
            "sum:    add q5,q7,q5\n" +
            "        subc q3,1,q3\n" +
            "        brnz @q3,sum\n" +
            "        printq q5             ; 8 * (1+..+60) = 0x3930\n" +
            "        halt\n" +
            "worker: mapsq q5,q6           ; who sent q5's data -> q6\n" +
            "        movecl 7,q8\n" +
            "        mapq q9,q8,q6         ; q9 -> the parent's q7\n" +
            "        consume q5\n" +
            "        procid q10\n" +
            "        printq q10\n" +
            "        movecl 60,q3\n" +
            "lp:     move @q3,q9\n" +
            "        subc q3,1,q3\n" +
            "        brnz @q3,lp\n" +
            "        halt\n", 20000);
        // First some child prints its procid at 0x15 on a node from 1 to 31. Then node 0 prints
        // the sum at 0xE: 8 times 1830 = 14640 = 0x3930, which needs every one of the 480 values.
        assertTrue(s.matches("(?s).*on proc ([1-9]|[12][0-9]|3[01]) at [^\n]*p.asm@0x15: .*on proc 0 at [^\n]*p.asm@0xE: 0x3930L.*"), s);
    }

    @Test
    void migratedThreadGoesOnOnItsNewNode() throws Exception {
        String s = run(
            "main:   procid q1\n" +
            "        movecl 12,q2\n" +
            "        movecl 42,q7\n" +
            "        migrate q1,q2         ; this thread -> proc 12\n" +
            "        movecl 300,q3\n" +
            "loop:   subc q3,1,q3\n" +
            "        brnz @q3,loop\n" +
            "        addc q7,1,q8\n" +
            "        printq q8\n", 3000);
        // Address 0x8 is the printq after the loop. 0x2B = 43 shows that q7's 42, set before the
        // migrate, came along to node 12.
        assertTrue(s.matches("(?s).*on proc 12 at [^\n]*p.asm@0x8: 0x2BL.*"), s);
    }
}
