/*
 * Runs tiny assembly programs through DebugProgramsTest.run and checks the printed trace, plus one
 * direct call of InstNop.computeRemoteID. Each test writes its text to a temporary file with prog,
 * runs it on the 4- or 16-node net, and matches the output with contains or a dotall regex. A
 * trace line names the file and the instruction's address, then the printed value.
 */
package adam;

import static adam.DebugProgramsTest.run;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Single instructions in small programs on the 4-node net's node 0 (run helper:
// DebugProgramsTest; needs a display).
class InstructionTest {
    @TempDir File dir;

    String prog(String name, String text) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f.getPath();
    }

    @Test
    void typeErrorTrapsAndStopsTheInstruction() throws Exception {
        // In each program one instruction gets an operand of a type it refuses, such as a float
        // for random or a long for ptrsize. The trap must end the thread before prints runs.
        String[] progs = {
            "main: movecl 5,q1\n movecl 1,q2\n mapq q3,q2,q1\n prints \"after\"\n halt\n",
            "main: movecl 5,q1\n mapqc q3,q2,q1\n prints \"after\"\n halt\n",
            "main: movecf 1.5,q1\n random q1,q2\n prints \"after\"\n halt\n",
            "main: movecl 5,q1\n ptrsize q1,q2\n prints \"after\"\n halt\n" };
        for (int i = 0; i < progs.length; i++) {
            // The last argument is the cycle budget, as MemTransportTest's wrapper passes it.
            String s = run("4node.net", prog("t" + i + ".asm", progs[i]), 0, 30);
            assertTrue(s.contains("unhandled exception"), s);
            assertFalse(s.contains("after"), s);
        }
    }

    @Test
    void randomBelowItsBound() throws Exception {
        String s = run("4node.net", prog("r.asm",
            "main: movecl 0,q1\n random q1,q2\n printq q2\n halt\n"), 0, 30);
        // Address 0x2 is the printq, and a bound of 0 must yield 0.
        assertTrue(s.contains("r.asm@0x2: 0x0L"), s);
    }

    @Test
    void packedCharsCompareUnsigned() throws Exception {
        String s = run("4node.net", prog("c.asm",
            "main: movecc 0x8000,q1\n movecc 1,q2\n slt q1,q2,q3\n printq q3\n halt\n"), 0, 30);
        // As unsigned chars 0x8000 is not below 1, so slt leaves q3 zero and its packed chars
        // print as NULs.
        assertTrue(s.contains("c.asm@0x3: \0\0\0\0, "), s);
    }

    @Test
    void fileLoadsAPartialLastWordIntoTheLowBytes() throws Exception {
        String data = prog("d.bin", "abcdefghXYZ");
        String s = run("4node.net", prog("f.asm",
            "main: file \"" + data + "\", q1\n printq q1\n printq q1\n halt\n"), 0, 60);
        // The first read returns eight bytes with 'a' (0x61) lowest. The second returns the three
        // bytes left, 0x58 0x59 0x5A, in the low bytes with the rest zero.
        assertTrue(s.contains("f.asm@0x1: 0x6867666564636261L"), s);
        assertTrue(s.contains("f.asm@0x2: 0x5A5958L"), s);
    }

    @Test
    void migratingAThreadTwiceMovesItOnce() throws Exception {
        String s = run("16node.net", prog("m.asm",
            "main: spawnc child,q5\n movecl 12,q2\n migrate @q5,q2\n movecl 12,q2\n migrate @q5,q2\n"
            + " movecl 400,@q3\nwait: subc @q3,1,@q3\n brnz @q3,wait\n prints \"main done\"\n halt\n"
            + "child: movecl 300,@q3\ncw: subc @q3,1,@q3\n brnz @q3,cw\n prints \"child done\"\n halt\n"),
            10, 1500);
        // Address 0xD is the child's prints, and it must run on node 12, the target of both
        // migrates.
        assertTrue(s.matches("(?s).*on proc 12 at [^\n]*m.asm@0xD prints: child done.*"), s);
        assertTrue(s.contains("prints: main done"), s);
    }

    @Test
    void migrateWithACapabilityTheThreadLeftBehindIsIgnored() throws Exception {
        String s = run("16node.net", prog("n.asm",
            "main: procid q1\n movecl 12,q2\n migrate @q1,q2\n movecl 12,q2\n migrate @q1,q2\n"
            + " prints \"done\"\n halt\n"), 10, 1500);
        // Address 0x5 is the prints after both migrates, so the thread ends on node 12. The second
        // migrate's q1 capability was taken on the old node.
        assertTrue(s.matches("(?s).*on proc 12 at [^\n]*n.asm@0x5 prints: done.*"), s);
    }

    @Test
    void mapqWaitingForItsVqnKeepsItsCapabilityOverAMigration() throws Exception {
        String s = run("16node.net", prog("q.asm",
            "main: spawnc a,q5\n movecl 2,q6\n mapq q21,q6,@q5\n movecl 12,q7\n migrate @q5,q7\n"
            + " movecl 300,@q3\nwait: subc @q3,1,@q3\n brnz @q3,wait\n movecl 4,q21\n halt\n"
            + "a: procid q1\n mapq @q3,q2,q1\n movecl 42,q3\n printq q4\n halt\n"), 10, 1500);
        // The child's mapq waits on q2 until main sends 4, which happens only after the move to
        // node 12. The child then writes 42 to q3 and prints it from q4 at 0xD.
        assertTrue(s.matches("(?s).*on proc 12 at [^\n]*q.asm@0xD: 0x2AL.*"), s);
    }

    @Test
    void nearbyNodeKeepsTheHigherBits() {
        // node 6, latency 1, random low bits 2 = node 6's: one over in the low two bits
        assertEquals(4, new InstNop(0, "nop", "").computeRemoteID(0, 0, 0, 1, 6, 2));
        // Node 7 (binary 111) with its own low bits 3 gives 5 (binary 101), keeping the bit above
        // the low two, as 6 gives 4.
        assertEquals(5, new InstNop(0, "nop", "").computeRemoteID(0, 0, 0, 1, 7, 3));
    }
}
