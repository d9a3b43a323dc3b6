/*
 * Runs the remaining Debug menu programs through DebugProgramsTest.run and checks what they print,
 * mostly the printq values in order; a regex is used where a PID or the interleaving of threads
 * can vary.
 */
package adam;

import static adam.DebugProgramsTest.run;
import static adam.DebugProgramsTest.values;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// The rest of the Debug menu's programs, each on its menu item's netlist and node
// (run helper: DebugProgramsTest; needs a display).
class DebugPrograms2Test {

    @Test
    void multithreadedQuicksort() {
        String s = run("16node.net", "qsortppl.asm", 0, 1000);
        assertEquals("0x1L 0x2L 0x3L 0x4L 0x5L 0x7L 0x8L 0x9L", values(s), s);
    }

    @Test
    void memoryReadBackAfterMigration() {
        String s = run("16node.net", "testMemMigSimple.asm", 0, 1500);
        assertEquals("0xBL 0x16L 0x21L 0x37L", values(s), s);
        assertTrue(s.contains("prints: memory read back after migration"), s);
    }

    @Test
    void twoThreadsShareMemory() {
        String s = run("16node.net", "test2TM.asm", 0, 1000);
        assertTrue(values(s).matches("PID: .* 0x1L 0x2L 0x3L 0x4L 0x2L 0x4L 0x6L 0x8L"), s);
    }

    @Test
    void migrationWithOpenConnections() {
        String s = run("16node.net", "testMigBug.asm", 0, 800);
        // Proc 0 prints six values at 0x1B, each from 1 to 6; proc 12 prints a PID at 0xF and then
        // six lines at 0x11 before main done.
        assertTrue(s.matches("(?s)(.*on proc 0 at [^\n]*@0x1B: 0x[1-6]L, \\d+\n){6}.*"), s);
        assertTrue(s.matches("(?s).*on proc 12 at [^\n]*@0xF: PID: 0xC .*"
            + "(on proc 12 at [^\n]*@0x11: [^\n]*\n.*){6}prints: main done.*"), s);
        // main's sums, in order (the second thread's prints may come between them)
        assertEquals("0x1L 0x3L 0x6L 0xAL 0xFL 0x15L", values(s.replaceAll("(?m)^(?!.*@0x11: ).*\n", "")), s);
        assertFalse(s.contains("stuck"), s);
    }

    @Test
    void nBody() {
        String s = run("16node.net", "../people/nbody2.asm", 0, 2000);
        // The doubles have to match exactly as printed, down to the last digit.
        assertEquals("0.0075000000000000015 0.0 0.8988888888888888 0.30000000000000004"
            + " -1.9738888888888888 -0.2 0.02320560407841834 0.0033527204587348565"
            + " 0.6894756151594149 0.5637388228901569 -1.9215316559435982 -0.3972660274775054"
            + " 0.04652387610634455 0.014686023608492794 0.3778803516939968 0.7421079187945943"
            + " -1.8431191127574422 -0.5889681548795221", values(s), s);
        assertTrue(s.contains("prints: n-body done"), s);
    }

    @Test
    void nbtest() {
        // 50 cycles are enough for this run's four values.
        String s = run("16node.net", "../people/nbtest.asm", 0, 50);
        assertEquals("5.0 1.0 0.6 0.8", values(s), s);
    }
}
