/*
 * End-to-end tests that open the real ArmSim window and work it as a user would, finding the
 * editor, buttons, register labels, RAM panels and file chooser by walking the Swing component
 * tree. Every read or change of a component runs on the event dispatch thread through edt, and
 * waitFor polls for outcomes that arrive later, such as a Play run finishing or a dialog opening.
 * Programs are written to a per-test temp directory and opened through the File menu. The tests
 * then check registers, memory rows, button states, messages and line colors.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// drives the real ArmSim window through its component tree
class ArmSimTest {
	/**
	 * JUnit gives each test its own empty directory, so files from one test never reach another.
	 */
	@TempDir
	Path dir;
	JFrame frame;

	@BeforeEach
	void open() throws Exception {
		SwingUtilities.invokeAndWait(ArmSim::new);
		// Frames disposed by earlier tests are still returned by getFrames but are no longer
		// displayable, so the filter picks the window just built.
		frame = edt(() -> (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isDisplayable()).findFirst().get());
	}

	@AfterEach
	void close() throws Exception {
		// Disposing makes this frame non-displayable, which keeps the next test's lookup from
		// finding it.
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	// ==========================================================
	static <T> T edt(Callable<T> call) throws Exception {
		// invokeAndWait throws if called from the event thread itself, so a call made there runs
		// directly.
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		// The lambda cannot assign a local, so the value travels out through this holder;
		// invokeAndWait returns only after the set has happened.
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				// Checked exceptions are wrapped because Runnable cannot throw them; invokeAndWait
				// then reports the failure to the caller.
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	// polls on the event thread until call gives a non-null value
	static <T> T waitFor(Callable<T> call, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		T value;
		// Null means not ready yet, so callers turn false into null. Only the check runs on the
		// event thread; the sleep stays off it so events keep flowing.
		while ((value = edt(call)) == null) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
		return value;
	}

	/**
	 * Pre-order list of the component and all its descendants; since finders take the first match,
	 * tree order decides which component wins.
	 */
	static List<Component> tree(Component c) {
		List<Component> all = new ArrayList<>(List.of(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				all.addAll(tree(child));
		return all;
	}

	<T> T find(Class<T> type, String text) throws Exception {
		// A null text matches any component of the type. A non-null text casts to AbstractButton,
		// so it only suits button types. get() throws if nothing matches.
		return edt(() -> tree(frame).stream().filter(type::isInstance).map(type::cast)
				.filter(c -> text == null || text.equals(((AbstractButton) c).getText())).findFirst().get());
	}

	void click(String button) throws Exception {
		AbstractButton b = find(AbstractButton.class, button);
		edt(() -> {
			// doClick fires the button's action listeners before returning.
			b.doClick();
			return null;
		});
	}

	boolean enabled(String button) throws Exception {
		AbstractButton b = find(AbstractButton.class, button);
		return edt(b::isEnabled);
	}

	ArmSim.CodeTextArea editor() throws Exception {
		return find(ArmSim.CodeTextArea.class, null);
	}

	String editorText() throws Exception {
		ArmSim.CodeTextArea area = editor();
		return edt(area::getText);
	}

	void type(String program) throws Exception {
		ArmSim.CodeTextArea area = editor();
		edt(() -> {
			area.setText(program);
			return null;
		});
	}

	// register value read off its label, like " R2     12 "
	int reg(String name) throws Exception {
		// Only labels that split into exactly two tokens, the first equal to the name, count, so
		// messages and other labels are skipped. getAsInt throws if the register has no label.
		return edt(() -> tree(frame).stream().filter(c -> c instanceof JLabel)
				.map(c -> ((JLabel) c).getText().trim().split("\\s+")).filter(t -> t.length == 2 && t[0].equals(name))
				.mapToInt(t -> Integer.parseInt(t[1])).findFirst().getAsInt());
	}

	// "addr=value" rows of the RAM panel with the given title, top-down
	List<String> cells(String title) throws Exception {
		return edt(() -> {
			// A panel is known by its CompoundBorder whose outside border carries the title; the
			// cast assumes that outside border is a TitledBorder.
			JScrollPane scroll = tree(frame).stream().filter(c -> c instanceof JScrollPane)
					.map(c -> (JScrollPane) c).filter(s -> s.getBorder() instanceof CompoundBorder
							&& title.equals(((TitledBorder) ((CompoundBorder) s.getBorder()).getOutsideBorder()).getTitle()))
					.findFirst().get();
			List<String> rows = new ArrayList<>();
			for (Component row : ((Container) scroll.getViewport().getView()).getComponents()) {
				Component[] labels = ((Container) row).getComponents();
				// Each row holds an address label and a value label, so "16376:" and " 0" become
				// "16376=0"; parsing the value drops its padding.
				rows.add(((JLabel) labels[0]).getText().replace(":", "").trim() + "="
						+ Integer.parseInt(((JLabel) labels[1]).getText().trim()));
			}
			return rows;
		});
	}

	boolean shows(String message) throws Exception {
		// The full text must match, so " " finds a blank message label.
		return edt(() -> tree(frame).stream()
				.anyMatch(c -> c instanceof JLabel && message.equals(((JLabel) c).getText())));
	}

	// color painted at the right edge of an editor line
	Color lineColor(int line) throws Exception {
		ArmSim.CodeTextArea area = editor();
		return edt(() -> {
			// The editor is painted into an offscreen image so its pixels can be read without
			// relying on the screen.
			BufferedImage image = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
			area.paint(image.getGraphics());
			// Lines are counted from zero. The sample is taken 2 pixels below the top of the
			// line's box and 2 pixels from the right edge.
			int y = area.modelToView2D(area.getLineStartOffset(line)).getBounds().y + 2;
			return new Color(image.getRGB(area.getWidth() - 2, y));
		});
	}

	// answers the file chooser that the menu item opens
	void choose(String item, File file) throws Exception {
		JMenuItem menuItem = edt(() -> {
			// The cast assumes every entry of the first menu is a JMenuItem. A missing item gives
			// null.
			for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents())
				if (item.equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
			return null;
		});
		// The click is queued, not waited for, so this thread stays free to find and answer the
		// chooser while the click is still running.
		SwingUtilities.invokeLater(menuItem::doClick);
		JFileChooser chooser = waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing()).flatMap(w -> tree(w).stream())
				.filter(c -> c instanceof JFileChooser).map(c -> (JFileChooser) c).findFirst().orElse(null), 5000);
		edt(() -> {
			chooser.setSelectedFile(file);
			// Approving closes the chooser and hands the file to the menu action.
			chooser.approveSelection();
			return null;
		});
		// Waiting for the chooser to close lets the menu action handle the file before the test
		// goes on.
		waitFor(() -> chooser.isShowing() ? null : true, 5000);
	}

	File load(String name, String program) throws Exception {
		File file = dir.resolve(name).toFile();
		// The file exists with its text before Load is chosen, so loading reads it back.
		Files.writeString(file.toPath(), program);
		choose("Load", file);
		return file;
	}

	void speed(int millis) throws Exception {
		JSlider slider = find(JSlider.class, null);
		edt(() -> {
			slider.setValue(millis);
			return null;
		});
	}

	// plays until R9 holds 1
	void play() throws Exception {
		// Every program run this way ends with MOV R9, #1 just before END, so R9 reaching 1 marks
		// the end of its work.
		speed(50);
		click("Play");
		waitFor(() -> reg("R9") == 1 ? true : null, 10000);
	}

	// ==========================================================
	@Test
	void loadShowsFileAndEnablesButtons() throws Exception {
		String program = "\tMOV R0, #1\n\tEND\n";
		load("one.arm", program);
		assertEquals(program, editorText());
		assertEquals("one.arm", edt(frame::getTitle));
		assertTrue(enabled("Play") && enabled("Reset") && enabled("Step"));
		assertTrue(edt(editor()::isEditable));
	}

	@Test
	void stepRunsOneLineAtATime() throws Exception {
		load("step.arm", "; table\nnums DCD 5, 7, 9\n\tLDR R0, =nums\n\tLDR R1, [R0, #4]\n\tMOV R2, #2\n"
				+ "\tLDR R3, [R0, R2, LSL #2]\n\tADD R4, R1, R3\n\tSTR R4, [R0, #8]\n\tSTR R1, [R0, R2, LSL #3]\n\tSTMIB R0!, {R4, R3}\n"
				+ "\tLDMDA R0, {R6, R5}\n\tEND\n");
		// Taken before any step, this is the plain background to compare with later.
		Color background = lineColor(2);
		click("Step");
		assertFalse(edt(editor()::isEditable));
		assertFalse(enabled("Play"));
		assertEquals(new Color(100, 123, 105), lineColor(1));
		assertEquals(background, lineColor(2));
		assertEquals(0, reg("PC"));
		click("Step");
		List<String> data = cells("Data Segment");
		// The test does not fix the data address, so it reads the base from the first row.
		int base = Integer.parseInt(data.get(0).split("=")[0]);
		assertEquals(List.of(base + "=5", (base + 4) + "=7", (base + 8) + "=9"), data.subList(0, 3));
		assertEquals(4, reg("PC"));
		// These seven steps end with R0=base, R1=[base+4]=7, R2=2, R3=[base+2*4]=9 and R4=16. 16
		// is stored at base+8, and 7 at base+(2<<3)=base+16, leaving base+12 at 0.
		for (int i = 0; i < 7; i++)
			click("Step");
		assertEquals(base, reg("R0"));
		assertEquals(7, reg("R1"));
		assertEquals(9, reg("R3"));
		assertEquals(16, reg("R4"));
		assertEquals(List.of(base + "=5", (base + 4) + "=7", (base + 8) + "=16", (base + 12) + "=0",
				(base + 16) + "=7"), cells("Data Segment").subList(0, 5));
		click("Step"); // block store and load: lowest register at lowest address
		click("Step");
		// STMIB from base writes R3=9 at base+4 and R4=16 at base+8, and sets R0 to base+8. LDMDA
		// from base+8 reads base+4 into R5 and base+8 into R6.
		assertEquals(List.of((base + 4) + "=9", (base + 8) + "=16"), cells("Data Segment").subList(1, 3));
		assertEquals(List.of(base + 8, 9, 16), List.of(reg("R0"), reg("R5"), reg("R6")));
		click("Step"); // END
		assertFalse(enabled("Step"));
	}

	@Test
	void playSavesAndRunsToEndAtSliderSpeed() throws Exception {
		// The file is loaded empty and the program is typed, so the file contents afterwards show
		// that Play saved the editor text.
		File file = load("sum.arm", "");
		String program = "; sums 5 down to 1 through a subroutine\n\tMOV R0, #0\n\tMOV R1, #5\nLOOP\n\tCMP R1, #0\n"
				+ "\tBEQ DONE\n\tBL ADDIT\n\tSUB R1, R1, #1\n\tBAL LOOP\nADDIT\n\tSTMDB SP!, {R1, LR}\n"
				+ "\tADD R0, R0, R1\n\tMOV R1, #0\n\tMOV LR, #0\n\tLDMIA SP!, {R1, LR}\n\tMOV PC, LR\nDONE\n"
				+ "\tASR R2, R0, #1\n\tCMP R2, #7\n\tBNE BAD\n\tBGT BAD\n\tBLT BAD\n\tBLE LESS\n\tBAL BAD\nLESS\n"
				+ "\tBGE MORE\n\tBAL BAD\nMORE\n\tCMP R2, #9\n\tBGE BAD\n\tBGT BAD\n\tBEQ BAD\n\tBLT OK\nBAD\n"
				+ "\tMOV R8, #1\nOK\n\tMOV R9, #1\n\tEND";
		type(program);
		speed(1000);
		click("Play");
		// The speed drops while the run is going; the run must pick this up to finish inside the
		// 10 second wait.
		speed(50);
		waitFor(() -> reg("R9") == 1 ? true : null, 10000);
		assertEquals(program, Files.readString(file.toPath()));
		// 5+4+3+2+1=15. The subroutine's balanced push and pop bring R1 back and SP back to 16380.
		// 15>>1=7 steers every compare so that R8 stays 0.
		assertEquals(15, reg("R0"));
		assertEquals(0, reg("R1"));
		assertEquals(7, reg("R2"));
		assertEquals(0, reg("R8"));
		assertEquals(16380, reg("SP"));
	}

	@Test
	void resetStopsPlayAndClearsState() throws Exception {
		load("loop.arm", "LOOP\n\tADD R0, R0, #1\n\tSTR R0, [SP, #-4]\n\tBAL LOOP\n");
		speed(50);
		click("Play");
		waitFor(() -> reg("R0") > 2 ? true : null, 5000);
		// Reset and Step run as one event-thread task, so no Play tick can fall between them.
		edt(() -> { // a Play left running would go on from the Step
			click("Reset");
			click("Step");
			return null;
		});
		// 300 ms gives a Play still running about six 50 ms ticks to move R0 or PC away from the
		// values checked below.
		Thread.sleep(300);
		assertEquals(0, reg("R0"));
		assertEquals(16380, reg("SP"));
		assertEquals(0, reg("PC"));
		// The word the loop kept storing below SP is zero again after Reset.
		assertTrue(cells("Stack").contains("16376=0"));
		click("Reset");
		assertTrue(edt(editor()::isEditable));
		assertTrue(enabled("Play") && enabled("Step"));
	}

	@Test
	void newChecksNameAndOpensFile() throws Exception {
		choose("New", dir.resolve("notes.txt").toFile());
		// A name without .arm is refused with this message and leaves Play disabled.
		assertTrue(shows("file name should end in .arm: notes.txt"));
		assertFalse(enabled("Play"));
		choose("New", dir.resolve("fresh.arm").toFile());
		assertEquals("", editorText());
		assertTrue(edt(editor()::isEditable) && enabled("Play"));
		assertEquals("fresh.arm", edt(frame::getTitle));
		Files.writeString(dir.resolve("old.arm"), "\tEND\n");
		// Choosing an existing .arm file through New opens its contents.
		choose("New", dir.resolve("old.arm").toFile());
		assertEquals("\tEND\n", editorText());
	}

	@Test
	void rejectedNewKeepsEditedFile() throws Exception {
		File file = load("sum.arm", "\tMOV R9, #1\n\tEND\n");
		// The refused New leaves sum.arm as the file that Play saves to.
		choose("New", dir.resolve("bad.txt").toFile());
		type("\tMOV R0, #2\n\tMOV R9, #1\n\tEND");
		play();
		assertEquals("\tMOV R0, #2\n\tMOV R9, #1\n\tEND", Files.readString(file.toPath()));
		assertFalse(dir.resolve("bad.txt").toFile().exists());
		assertEquals("sum.arm", edt(frame::getTitle));
	}

	@Test
	void syntaxErrorStopsUntilReset() throws Exception {
		load("mul.arm", "\tMOV R0, #2\n\tMUL R2, R0, R1\n\tEND\n");
		click("Step");
		assertTrue(shows("syntax error: MUL R2, R0, R1"));
		// The faulty line is painted in this color. Play and Step remain disabled until Reset.
		assertEquals(new Color(245, 183, 177), lineColor(1));
		assertFalse(enabled("Play") || enabled("Step"));
		click("Reset");
		assertTrue(shows(" "));
		assertTrue(enabled("Play") && enabled("Step"));
	}

	@Test
	void runTimeErrorsShowMessage() throws Exception {
		String[][] cases = { { "\tMOV R1, #3\n\tSTR R0, [SP, R1]\n\tEND", "invalid address: 16383" },
				{ "\tLDR R0, =nope\n\tEND", "invalid identifier: nope" },
				{ "\tBAL NOWHERE\n\tEND", "invalid label: NOWHERE" } };
		load("err.arm", "");
		for (String[] c : cases) {
			// Reset first, because the previous case's error leaves Play and Step disabled.
			click("Reset");
			type(c[0]);
			click("Play");
			waitFor(() -> shows(c[1]) ? true : null, 5000);
			assertFalse(enabled("Play") || enabled("Step"));
		}
	}

	@Test
	void emptyEditorDoesNothing() throws Exception {
		choose("New", dir.resolve("empty.arm").toFile());
		click("Play");
		click("Step");
		assertTrue(edt(editor()::isEditable) && enabled("Play") && enabled("Step"));
		assertTrue(shows(" "));
		assertEquals(16380, reg("SP"));
		// Neither New nor the no-op Play and Step wrote the file to disk.
		assertFalse(dir.resolve("empty.arm").toFile().exists());
	}

	@Test
	void lowAddressesKeepStackOrder() throws Exception {
		load("low.arm", "\tMOV R1, #8\n\tMOV R0, #7\n\tSTR R0, [R1, #0]\n\tMOV R2, #5\n\tSTR R2, [R1, #-4]\n"
				+ "\tMOV R3, #16000\n\tSTR R0, [R3, #0]\n\tLDR R4, [R1, #-4]\n\tMOV R9, #1\n\tEND\n");
		// STR R2, [R1, #-4] writes to address 4, which the LDR then reads back as 5.
		play();
		assertEquals(5, reg("R4"));
		assertTrue(shows(" "));
		// Low addresses that were written appear first, in address order, followed by the fixed
		// 20-word window from 16304 to 16380.
		List<String> stack = new ArrayList<>(List.of("4=5", "8=7", "16000=7"));
		for (int addr = 16304; addr <= 16380; addr += 4)
			stack.add(addr + "=0");
		assertEquals(stack, cells("Stack"));
		click("Reset");
		// After Reset the row for 16000 is gone, while rows 4 and 8 remain with the value 0.
		stack.subList(0, 3).clear();
		stack.addAll(0, List.of("4=0", "8=0"));
		assertEquals(stack, cells("Stack"));
	}
}
