package adam;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A processor node's manager window: New Thread... (needs a display).
class ProcNodeMgrTest {
    @TempDir File dir;
    /**
     * Written by the answering thread and read by the test after the action returns.
     */
    static String shownIn;   // the directory the last file dialog opened in

    // answers the next file dialog with dir and name; a null name cancels it
    static void answer(String d, String name) {
        // Polls every 300 ms from its own thread, since the modal dialog blocks the caller. It
        // records where the dialog opened before answering it.
        new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(300);
                    for (Window w : Window.getWindows())
                        if (w instanceof FileDialog && w.isShowing()) {
                            FileDialog fd = (FileDialog) w;
                            shownIn = fd.getDirectory();
                            fd.setDirectory(d);
                            fd.setFile(name);
                            fd.setVisible(false);
                            return;
                        }
                }
            } catch (InterruptedException e) {}
        }).start();
    }

    // a directory holding bad.asm, a program that fails to parse
    String badDir() throws Exception {
        FileWriter w = new FileWriter(new File(dir, "bad.asm"));
        w.write("main: bogus q1\n halt\n");
        w.close();
        // Kept with a trailing separator so it compares equal to the dialog's getDirectory() in
        // shownIn.
        return dir.getPath() + File.separator;
    }

    @Test
    void newThreadStartsOnlyALoadedProgram() throws Exception {
        String d = badDir();
        AdamManager mgr = new AdamManager();
        ProcNodeMgr pnm = null;
        try {
            mgr.concurrentMemItem_actionPerformed(null); // a Debug menu item: the 4-node net
            ProcNode pn = mgr.processors[0];
            pnm = new ProcNodeMgr(pn);
            // Baseline thread count on processor 0. Each step below is measured against it.
            int n = pn.sched.getThreadVector().size();
            answer(d, "bad.asm");
            pnm.newThreadButton_actionPerformed(null);
            // The dialog's path and the direct start must both reject a program that fails to
            // parse.
            assertEquals(n, pn.sched.getThreadVector().size());   // parse failed: no thread
            pn.startThreadFromFile(d + "bad.asm");   // the command line's and the Debug menu's start
            assertEquals(n, pn.sched.getThreadVector().size());
            answer(null, null);
            pnm.newThreadButton_actionPerformed(null);
            assertEquals(n, pn.sched.getThreadVector().size());   // cancelled: no thread
            // A program from the working directory that parses, so exactly one thread is added.
            answer(new File("").getAbsolutePath() + File.separator, "testMsync.asm");
            pnm.newThreadButton_actionPerformed(null);
            assertEquals(d, shownIn);   // the dialog still opens where the user last loaded from
            assertEquals(n + 1, pn.sched.getThreadVector().size());
        } finally {
            if (pnm != null) pnm.dispose();
            mgr.dispose();
        }
    }

    @Test
    void threadWindowKeepsItsLoadDirectoryOnCancel() throws Exception {
        String d = badDir();
        AdamManager mgr = new AdamManager();
        TstateGUI g = new TstateGUI();
        try {
            mgr.concurrentMemItem_actionPerformed(null); // the 4-node net
            ProcNode pn = mgr.processors[0];
            // The window is bound to the context of processor 0's first thread.
            g.doMoreInit((ThreadState) pn.emem.getInternContext((AdamData) pn.sched.getThreadVector().get(0)), pn);
            answer(d, "bad.asm");
            // One failed load, then two cancels. Neither a failure nor a cancel may move the
            // dialog's start directory away from d.
            g.actionPerformed(new ActionEvent(g, 0, "Load Code..."));
            answer(null, null);
            g.actionPerformed(new ActionEvent(g, 0, "Load Code..."));
            answer(null, null);
            g.actionPerformed(new ActionEvent(g, 0, "Load Code..."));
            assertEquals(d, shownIn);
        } finally {
            g.dispose();
            mgr.dispose();
        }
    }
}
