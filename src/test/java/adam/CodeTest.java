/*
 * Loads ADAM assembly from temporary files into Code and checks it three ways: a program run on
 * one processor node, parse errors that name the file and line, and a listing that reloads to the
 * same instructions. write() returns the directory with a trailing separator, which loadFile takes
 * together with the file name.
 */
package adam;

import static org.junit.jupiter.api.Assertions.*;

import adam.MetroNet.ParseException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeTest {
    @TempDir File dir;

    String write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(dir, name));
        w.write(text);
        w.close();
        return dir.getPath() + File.separator;
    }

    /**
     * Expected outputs: the loop adds 10 down to 1 into q1, giving 55 or 0x37; 1.5 times 4 is 6.0;
     * the spawned worker prints 7 times 6, 42 or 0x2A, then the string, whose semicolon sits
     * inside the quotes.
     */
    static final String PROG =
        "; sum 1..10, a float, a spawned thread\n" +
        "main:   movecl 0,q1\n" +
        "        movecl 10,q2\n" +
        "loop:   add q1,@q2,q1\n" +
        "        subc q2,1,q2\n" +
        "        brnz @q2,loop\n" +
        "        printq q1\n" +
        "        movecf 1.5,q3\n" +
        "        fmulc q3,4,q4\n" +
        "        printq q4\n" +
        "        spawnc worker,q5\n" +
        "        halt\n" +
        "worker: movecl 7,q1\n" +
        "        mulc q1,6,q2      ; 42\n" +
        "        printq q2\n" +
        "        prints \"done; ok\"\n";

    @Test
    void programRunsOnANode() throws Exception {
        // A lone node is built: a new context gets the code, its pc is set to main, and it is
        // spawned on the scheduler before 200 steps.
        ProcNode pn = new ProcNode(0, new BreakPointMgr(), null);
        AdamData cID = pn.emem.makeContext();
        ThreadState ts = (ThreadState) pn.emem.getInternContext(cID);
        ts.pcSegment.loadFile(write("p.asm", PROG), "p.asm");
        ts.pcOffset = ts.pcSegment.getMain();
        pn.sched.spawnThread(cID);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            for (int i = 0; i < 200; i++) pn.step();
        } finally {
            System.setOut(out);
        }
        String s = buf.toString();
        assertTrue(s.matches("(?s).*p.asm@0x5: 0x37L.*p.asm@0x8: 6.0.*p.asm@0xD: 0x2AL.*prints: done; ok.*"), s);
    }

    @Test
    void badLineNamesFileAndLine() throws Exception {
        String d = write("bad.asm", "main: movecl 1,q1\n\n  add q1,q2\n");
        ParseException e = assertThrows(ParseException.class, () -> new Code().loadFile(d, "bad.asm"));
        assertTrue(e.getMessage().contains("bad.asm, line 3"), e.getMessage());
        // A file that does not exist raises the same exception, naming that file.
        e = assertThrows(ParseException.class, () -> new Code().loadFile(d, "none.asm"));
        assertTrue(e.getMessage().contains("none.asm"), e.getMessage());
    }

    @Test
    void listingReloadsToSameInstructions() throws Exception {
        Code c = new Code();
        c.loadFile(write("p.asm", PROG), "p.asm");
        // Instruction 2 carries a breakpoint in both loads, so their descriptions are compared in
        // the same state.
        c.get(2).setBreakPoint(new BreakPointMgr());
        StringBuffer listing = new StringBuffer();
        List code = c.getCode();
        for (int i = 0; i < code.size(); i++) listing.append(c.get(i).getDesc()).append('\n');
        Code c2 = new Code();
        c2.loadFile(write("l.asm", listing.toString()), "l.asm");
        c2.get(2).setBreakPoint(new BreakPointMgr());
        assertEquals(code.size(), c2.getCode().size());
        for (int i = 0; i < code.size(); i++) {
            assertEquals(c.get(i).getClass(), c2.get(i).getClass());
            assertEquals(c.get(i).getDesc(), c2.get(i).getDesc());
        }
    }
}
