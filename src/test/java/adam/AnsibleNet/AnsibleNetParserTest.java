/*
 * Parses net files, either written from a string or generated by AnsibleNetGen, and checks the
 * components, wires and done tree built from them, how bad lines are reported, and a full
 * command-line run of a program on a generated net. Tests that read console output swap System.out
 * for buf and restore out in a finally block, so a failure still gives the console back.
 */
package adam.AnsibleNet;

import static org.junit.jupiter.api.Assertions.*;

import adam.AdamManager;
import adam.AnsibleNetGen;
import adam.ProcNode;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class AnsibleNetParserTest {
    @TempDir File dir;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();

    String file(String name, String text) throws Exception {
        File f = new File(dir, name);
        // A null text generates a size-16 net with AnsibleNetGen instead of writing text, so one
        // helper serves both generated and hand-written net files.
        if (text == null) new AnsibleNetGen().genFile(f.getPath(), 16);
        else { FileWriter w = new FileWriter(f); w.write(text); w.close(); }
        return f.getPath();
    }

    @Test
    void generatedNetIsParsedWithEveryPortJoined() throws Exception {
        AnsibleNetParser anp = new AnsibleNetParser();
        System.setOut(new PrintStream(buf));
        // With an empty directory the full path from file() is parsed as is; the bad-lines test
        // passes the directory and the bare name instead.
        try { anp.parseFile("", file("16.net", null)); } finally { System.setOut(out); }
        assertEquals("", buf.toString());   // no line and no port refused
        ProcNode[] procs = anp.getProcArray();
        assertEquals(8, procs.length);
        assertEquals(12, anp.getRouterArray().length);
        // The component count is the 8 processors plus the 12 routers.
        assertEquals(20, anp.getCompArray().length);
        AnsibleWire[] wires = anp.getWireArray();
        assertEquals(128, wires.length);
        HashSet inputs = new HashSet();   // 12 routers x 8 and 8 processors x 4 inputs, each driven once
        for (int i = 0; i < wires.length; i++)
            inputs.add(((Wire) wires[i]).destComponent.getUniqueName() + " " + ((Wire) wires[i]).destPort);
        // 128 distinct destination and port names from 128 wires show that no input is driven
        // twice.
        assertEquals(128, inputs.size());
        DoneTopObject done = anp.getDoneObject();   // the done tree fires once every processor stepped
        // Each processor is stepped once, and the done tree must not fire before the last of them.
        for (int i = 0; i < procs.length; i++) {
            assertFalse(done.gotFinalValue());
            procs[i].step();
        }
        assertTrue(done.gotFinalValue());
        assertEquals(8, procs[3].numProcsInSystem);
    }

    // the generator: quads 0 and 3 unmirrored, routers stacked within their area, one node a lone leaf
    @Test
    void generatorLaysOutEveryQuad() throws Exception {
        String s = new String(Files.readAllBytes(new File(file("16.net", null)).toPath()));
        assertTrue(s.contains("component, proc0.3.0, 12, 50, 1913, 0, "), s);
        assertTrue(s.contains("component, rtr0.3UP, 0, 841, 1913, 0, "), s);
        File f = new File(dir, "64.net");
        new AnsibleNetGen().genFile(f.getPath(), 64);
        s = new String(Files.readAllBytes(f.toPath()));
        assertTrue(s.contains("component, rtr00UP, 0, 2156, 2106, 0, "), s);
        assertTrue(s.contains("component, rtr01UP, 0, 2156, 2906, 0, "), s);
        f = new File(dir, "1.net");
        // genFile returns 1 for this size, and the parsed net has two processors and two routers.
        assertEquals(1, new AnsibleNetGen().genFile(f.getPath(), 1));
        AnsibleNetParser anp = new AnsibleNetParser();
        anp.parseFile("", f.getPath());
        assertEquals(2, anp.getProcArray().length);
        assertEquals(2, anp.getRouterArray().length);
    }

    @Test
    void badLinesAreReportedAndSkipped() throws Exception {
        AnsibleNetParser anp = new AnsibleNetParser();
        System.setOut(new PrintStream(buf));
        try {
            anp.parseFile(dir.getPath(), new File(file("bad.net",
                "component, r, 0, 10, 20, 0, 255, 255, 255, AnsibleRouterV1\n" +
                "wire, w1, r, 8, nosuch, 0\nwire, w2, r, 3, r, 0\ncomponent, p, 1, 0, 0, 0, 255, 255, 255, ADAMprocV1\n" +
                "rubbish\n")).getName());
        } finally { System.setOut(out); }
        String s = buf.toString();
        assertTrue(s.matches("(?s)[^\n]*Bad line 2 .*no component nosuch.*Bad line 3 .*Bad line 4 .*even.*Bad line 5 .*"), s);
        assertEquals(1, anp.getCompArray().length);
        assertEquals(0, anp.getWireArray().length);
    }

    @Test
    @Timeout(120)
    void commandLineRunPrintsTheProgramsOutput() throws Exception {
        String prog = file("p.asm", "main: movecl 6,q1\n mulc q1,7,q2\n printq q2\n prints \"net done\"\n halt\n");
        Vector progs = new Vector();
        progs.add(prog);
        AdamManager mgr = new AdamManager();
        System.setOut(new PrintStream(buf));
        try {
            // The program is loaded on processor 2 of a generated net; runToCount 300 lets the run
            // manager's thread step the machine while this thread waits on lockObj until cycles
            // reaches 300.
            mgr.commandLineStartup(file("16.net", null), progs, new int[] {2});
            synchronized (mgr.aRunMgr.lockObj) {
                mgr.aRunMgr.runToCount = 300;
                mgr.aRunMgr.lockObj.notify();
                while (mgr.aRunMgr.cycles < 300) mgr.aRunMgr.lockObj.wait();
            }
        } finally { System.setOut(out); }
        String s = buf.toString();
        // 6 times 7 is 42, printed as 0x2AL for address 0x2 on proc 2.
        assertTrue(s.matches("(?s).*on proc 2 at [^\n]*p.asm@0x2: 0x2AL.*prints: net done.*"), s);
    }
}
