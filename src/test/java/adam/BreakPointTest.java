package adam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A breakpoint on the 4-node net stops its thread and the machine (needs a display:
// AdamManager is a window); a step in step mode goes on from it.
class BreakPointTest {
    @TempDir File dir;

    @Test
    void breakpointStopsThreadAndMachineThenStepGoesOn() throws Exception {
        File f = new File(dir, "p.asm");
        FileWriter w = new FileWriter(f);
        w.write("main: movecl 3,q3\nloop: subc q3,1,q3\n brnz @q3,loop\n prints \"loop done\"\n halt\n");
        w.close();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        AdamManager mgr = new AdamManager();
        try {
            Vector v = new Vector();
            v.add(f.getPath());
            mgr.commandLineStartup("4node.net", v, new int[] {0});
            ProcNode pn = mgr.processors[0]; // node 0
            ThreadState ts = null;
            // Node 0 can run other threads too; pick the one whose code came from p.asm.
            for (Object id : pn.sched.getThreadVector()) {
                ThreadState t = (ThreadState)pn.emem.getInternContext((AdamData)id);
                if (t.pcSegment.name.endsWith("p.asm")) ts = t;
            }
            // Offset 3 is the prints after the loop: main 0, subc 1, brnz 2, prints 3.
            ts.pcSegment.get(3).setBreakPoint(ts.bpMgr);
            // the test steps the machine itself: keep the run manager's thread waiting on its lock,
            // or the breakpoint's runToCount lets it step the machine at the same time
            while (mgr.aRunMgr.getState() != Thread.State.WAITING) Thread.sleep(1);
            synchronized (mgr.aRunMgr.lockObj) {
                for (int i = 0; i < 100 && !buf.toString().contains("Breakpoint"); i++) mgr.aRunMgr.globalStep();
                assertEquals(mgr.aRunMgr.cycles, mgr.aRunMgr.runToCount); // the run manager stops here
                // One more step leaves the thread held at offset 3, with nothing printed yet.
                mgr.aRunMgr.globalStep();
                assertEquals(3, ts.pcOffset);
                assertFalse(buf.toString().contains("loop done"), buf.toString());
                // In step mode the held thread goes on, so its prints runs within five steps.
                pn.stepMode = true;
                for (int i = 0; i < 5; i++) mgr.aRunMgr.globalStep();
                assertTrue(buf.toString().contains("loop done"), buf.toString());
            }
        } finally {
            System.setOut(out);
            mgr.dispose();
        }
    }
}
