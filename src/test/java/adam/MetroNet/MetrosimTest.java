/*
 * Exercises the METRO simulator's loading and menu commands. A generated netlist is parsed back,
 * the design rule check rejects a bad port, odd attributes still load, and the Metrosim window's
 * menu actions are driven through actionPerformed. File dialogs block the action that opens them,
 * so answer starts a background thread to fill them in first.
 */
package adam.MetroNet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The METRO simulator's jobs. AWT Frames, TextAreas and dialogs: needs a display (xvfb-run here).
class MetrosimTest {

	// answers the next file dialog the program opens with name, in the working directory
	static void answer(String name) {
		// Polls each second for a showing FileDialog. The test relies on setFile followed by
		// setVisible(false) handing that name back to the program.
		new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(1000);
					for (Window w : Window.getWindows())
						if (w instanceof FileDialog && w.isShowing()) {
							FileDialog fd = (FileDialog) w;
							fd.setDirectory(System.getProperty("user.dir"));
							fd.setFile(name);
							fd.setVisible(false);
							return;
						}
				}
			} catch (InterruptedException e) {}
		}).start();
	}

	/**
	 * Parses the netlist into a fresh component table and fills wires, then runs the design rule
	 * check. Either step may throw ParseException.
	 */
	static Hashtable load(Frame f, String dir, String name, Hashtable wires) throws ParseException {
		Hashtable comps = new Hashtable();
		FileParser fp = new FileParser(f, comps, wires, new TextArea());
		fp.loadFile(dir, name);
		fp.performDRC();
		return comps;
	}

	@Test
	void generatedComponentsReadBack(@TempDir Path dir) throws Exception {
		Frame f = new Frame();
		new MetroNetGen(f).genFile(dir.toString(), "gen.txt");
		Hashtable wires = new Hashtable();
		Hashtable comps = load(f, dir.toString(), "gen.txt", wires);
		f.dispose();
		// The generated net has 72 components, and proc0_15 and switch15_3 check that names map to
		// the right classes.
		assertEquals(72, comps.size());
		assertEquals(320, wires.size()); // 160 wires and their reverses
		assertTrue(comps.get("proc0_15") instanceof MetroProcessorV1);
		assertTrue(comps.get("switch15_3") instanceof MetroSwitch2d1);
	}

	@Test
	void drcRejectsUnknownPort(@TempDir Path dir) throws Exception {
		FileWriter w = new FileWriter(new File(dir.toFile(), "bad.net"));
		w.write("(ariesNetlist (component p metroProcV1) (component q metroProcDummyFlip)\n"
			+ " (connections (w0 (p o7) (q i0))))");
		w.close();
		Frame f = new Frame();
		ParseException e = assertThrows(ParseException.class, () -> load(f, dir.toString(), "bad.net", new Hashtable()));
		f.dispose();
		assertEquals("Invalid source port o7 on component p", e.getMessage());
	}

	@Test
	void componentWithBadAttributesStillLoads(@TempDir Path dir) throws Exception {
		FileWriter w = new FileWriter(new File(dir.toFile(), "attr.net"));
		// p carries a bare number as its attribute and q a graphic origin. Both must still build,
		// and q's origin x must read 10.
		w.write("(ariesNetlist (component p metroProcV1 5) (component q metroSwitch2d1 (graphic (origin (10 20)))))");
		w.close();
		Frame f = new Frame();
		Hashtable comps = load(f, dir.toString(), "attr.net", new Hashtable());
		f.dispose();
		assertTrue(comps.get("p") instanceof MetroProcessorV1);
		assertEquals(10, ((MetroSwitch2d1) comps.get("q")).getGfxOriginX());
	}

	@Test
	void openStepAndWriteStatistics() throws Exception {
		Metrosim m = new Metrosim(new String[0]);
		// Started before the action, since opening the netlist blocks until the dialog is
		// answered.
		answer("golden1c.txt");
		m.actionPerformed(new ActionEvent(m, 0, "Open Netlist..."));
		for (int i = 0; i < 200; i++)
			m.actionPerformed(new ActionEvent(m, 0, "Step"));
		// The name is relative to the working directory the dialog is set to, so the file lands in
		// ../target, which is read below.
		answer("../target/metrosim-stats.csv");
		m.actionPerformed(new ActionEvent(m, 0, "Write Statistics..."));
		m.dispose();
		List<String> rows = Files.readAllLines(new File("../target/metrosim-stats.csv").toPath());
		// h locates the retry table's header, and rows 3 to 18 are the first table's per-processor
		// rows.
		int h = rows.indexOf("Processor,0,1,2,3,4,5,6,7,8,9,10,11,12");
		for (int i = 0; i < 16; i++) {
			// attempts, blocks and the message length histogram
			assertTrue(rows.get(3 + i).matches("proc0_" + i + ",[1-9]\\d*(,\\d+){11}"), rows.get(3 + i));
			// retry counts
			assertTrue(rows.get(h + 1 + i).matches("proc0_" + i + ",0(,\\d+)+"), rows.get(h + 1 + i));
		}
	}

	@Test
	void autoRunLeavesTheEventThreadFree() throws Exception {
		Metrosim m = new Metrosim(new String[0]);
		// no main loop runs here, so the nine runs can't end; the menu item must still return at once
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> m.actionPerformed(new ActionEvent(m, 0, "Auto Run...")));
		Button stop = button(m, "stopButton"), goUntil = button(m, "goTillButton");
		// Waits up to 10 seconds for the background run to enable Stop.
		for (int i = 0; i < 100 && !stop.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(stop.isEnabled()); // the run is under way, and Stop can be clicked
		assertFalse(goUntil.isEnabled());
		// Stop ends the auto run
		m.actionPerformed(new ActionEvent(m, 0, "Stop"));
		for (int i = 0; i < 100 && !goUntil.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(goUntil.isEnabled());
		// Waits a second so that a next auto run, had one started, would have enabled Stop again.
		Thread.sleep(1000);
		assertFalse(stop.isEnabled()); // and no next run starts
		m.dispose();
	}

	/**
	 * Reads the named Button field of m by reflection, bypassing its access.
	 */
	static Button button(Metrosim m, String name) throws Exception {
		java.lang.reflect.Field f = Metrosim.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Button) f.get(m);
	}
}
