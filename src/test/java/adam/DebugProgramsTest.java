/*
 * Runs the Debug menu's assembly programs on their netlists and checks the printq values and final
 * strings they print. run() captures standard output over a fixed number of global steps, and
 * values() pulls each printed value out of that text, so most tests compare a single string.
 */
package adam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

// The Debug menu's programs in run/, each on the menu item's netlist and node
// (needs a display: AdamManager is a window).
class DebugProgramsTest {

    // runs prog on node of net for cycles (the tests run in run/); returns what it printed
    static String run(String net, String prog, int node, int cycles) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        AdamManager mgr = null;
        // This runs before the manager is built, so the manager starts from those settings.
        Adam.cmdLine(new String[0]); // adam.Adam's defaults
        try {
            mgr = new AdamManager();
            Vector v = new Vector();
            v.add(prog);
            mgr.commandLineStartup(net, v, new int[] {node});
            // The machine is stepped directly on this thread, a fixed count of global steps,
            // rather than through runToCount.
            for (int i = 0; i < cycles; i++) mgr.aRunMgr.globalStep();
        } finally {
            // The console is restored and the manager disposed even when startup or a step throws;
            // mgr stays null if the constructor fails.
            System.setOut(out);
            if (mgr != null) mgr.dispose();
        }
        return buf.toString();
    }

    // the values printq printed, in order, blank-separated
    static String values(String s) {
        // Captures the text between .asm@0x followed by an address and a colon, and a trailing
        // comma with digits at line end; for a line ending @0x5: 0x37L, 12 it yields 0x37L.
        Matcher m = Pattern.compile("\\.asm@0x[0-9A-F]+: (.*), \\d+\n").matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) b.append(b.length() > 0 ? " " : "").append(m.group(1));
        return b.toString();
    }

    @Test
    void vectorReverse() {
        String s = run("64node.net", "reverseasm2.asm", 0, 400);
        assertEquals("0x8L 0x7L 0x6L 0x5L 0x4L 0x3L 0x2L 0x1L", values(s), s);
        assertTrue(s.contains("prints: reverse done"), s);
    }

    @Test
    void memoryMigrationExchange() {
        String s = run("16node.net", "testMigrate.asm", 10, 800);
        assertTrue(values(s).matches("PID: 0xB .* 0x2AL 0x32L 0x4DL"), s);
        assertTrue(s.contains("prints: migrate done"), s);
    }

    @Test
    void threadMigration() {
        String s = run("16node.net", "testThreadMig.asm", 10, 1800);
        assertTrue(values(s).matches("PID: 0xA .* 0x2AL PID: 0xC .* 0x2BL PID: 0x2 .* 0x2CL"), s);
        assertTrue(s.matches("(?s).*on proc 2 at [^\n]*prints: thread migration done.*"), s);
    }

    @Test
    void quicksortSingleThreaded() {
        String s = run("16node.net", "qsort3.asm", 0, 1200);
        assertEquals("0x1L 0x2L 0x3L 0x4L 0x5L 0x6L 0x7L 0x8L", values(s), s);
        assertTrue(s.contains("prints: qsort done"), s);
    }

    @Test
    void spawnedThreadReturnsItsResult() {
        String s = run("16node.net", "testThreadMigSimple2.asm", 10, 800);
        // The negative lookahead requires a processor other than 10 to print a PID at 0xE before
        // proc 10 prints 0x2AL at 0x7.
        assertTrue(s.matches("(?s).*on proc (?!10 )\\d+ at [^\n]*@0xE: PID: .*on proc 10 at [^\n]*@0x7: 0x2AL.*"), s);
    }

    @Test
    void concurrentMemoryOperationsAndMsync() {
        String s = run("4node.net", "testMsync.asm", 0, 300);
        assertEquals("0x2AL 0xBL 0x16L 0x63L 0x2CL 0x37L 0x42L", values(s), s);
        assertTrue(s.contains("prints: msync done"), s);
    }
}
