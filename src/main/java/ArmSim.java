/*
 * A Swing simulator for a small ARM-style assembly subset. The user creates or loads a .arm file
 * in the code pane, and Play or Step saves it, checks every line against anchored regular
 * expressions and maps code lines to PC values four bytes apart. Each step then runs the line at
 * the current PC through executeLine, which reads and writes ChipCPU registers and flags and
 * ChipMemory word cells, and highlights the next line. Each ArmSimException updates the GUI from
 * its own constructor: it stops the run, shows the message and marks the failing line. Program
 * maps persist between runs, so resetSimulation has to precede each new run.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.View;

public class ArmSim {
	// =============================================================================
	public class CodeTextArea extends JTextPane {
		/**
		 * Read-only, dark-themed monospaced code pane that paints a full-width colored band behind
		 * one line. activeLine is a zero-based paragraph index in the document's root element, and
		 * -1 with a null color means no band is drawn.
		 */
		private final int rows, cols;
		private int activeLine = -1;
		private Color highlightColor = null;

		public CodeTextArea(int rows, int cols) {
			super();
			this.rows = rows;
			this.cols = cols;
			setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
			setBackground(Color.decode("#1F3F3F"));
			setForeground(Color.decode("#F0F8FF"));
			FontMetrics fm = getFontMetrics(getFont());
			// Width uses the widest glyph advance times the column count, and height uses the line
			// height times the row count, so the 30x80 pane built by ArmSim is sized as 80
			// advances by 30 line heights.
			int x = fm.getMaxAdvance() * cols;
			int y = fm.getHeight() * rows;
			setPreferredSize(new Dimension(x, y));
			// The block caret draws the character under it, so it stays readable over the dark
			// background.
			setCaret(new BlockCaret(CARET_COLOR));
			setCaretColor(CARET_COLOR);
			// Editing starts disabled, and the File menu handlers enable it once a file is chosen.
			setEditable(false);
		}

		/**
		 * The text pane's direct parent is a viewport, so the walk has to continue past it to
		 * reach the scroll pane. A null result makes scrollToLine do nothing.
		 */
		private JScrollPane getScrollPane() {
			// Traverse up the component hierarchy to find the enclosing JScrollPane
			Component comp = this.getParent();
			while (comp != null) {
				if (comp instanceof JScrollPane) {
					return (JScrollPane) comp;
				}
				comp = comp.getParent();
			}
			return null; // Not inside a JScrollPane
		}

		/**
		 * Clears the band and repaints. Reset calls this after stopping a run.
		 */
		public void resetHighlight() {
			activeLine = -1;
			highlightColor = null;
			this.repaint();
		}

		/**
		 * The repaint is requested first, and scrolling is deferred with invokeLater so it runs
		 * after events already queued. The lambda reads the field when it runs, so if two
		 * highlights are queued it scrolls to the later line.
		 */
		public void addHighlight(int activeLine, Color highlightColor) {
			this.activeLine = activeLine;
			this.highlightColor = highlightColor;
			this.repaint();
			SwingUtilities.invokeLater(() -> scrollToLine(this.activeLine));
		}

		@Override
		protected void paintComponent(Graphics g) {
			// fill the entire background
			g.setColor(getBackground());
			// The background is filled here because the pane is made non-opaque below, and then
			// the UI delegate doesn't paint it.
			g.fillRect(0, 0, getWidth(), getHeight());

			// draw highlight behind everything else
			if (activeLine >= 0 && highlightColor != null) {
				// A line index past the document's end throws from getLineStartOffset. That
				// exception is swallowed, so no band is drawn for it.
				try {
					int start = getLineStartOffset(activeLine);
					Rectangle r = modelToView(start);
					if (r != null) {
						g.setColor(highlightColor);
						// The band covers the full component width at the line's y position and
						// height, not just the text extent.
						g.fillRect(0, r.y, getWidth(), r.height);
					}
				} catch (BadLocationException ignored) {
				}
			}

			// The pane is made non-opaque so the text UI skips its own background fill, which
			// would cover the band. Opacity is restored afterwards for the rest of Swing.
			setOpaque(false);
			super.paintComponent(g); // draw text
			setOpaque(true);
		}

		/**
		 * Scrolls only when the line falls outside a band that leaves two line heights of margin
		 * at the top and bottom of the view, and then centres it. For example, with a view at y=0
		 * that is 400 high and 20-pixel lines, the band is 40..360. A line at y=370 is outside it,
		 * so the view moves to 370-200+10=180.
		 */
		private void scrollToLine(int lineIndex) {
			JScrollPane scrollPane = getScrollPane();
			if (scrollPane == null)
				return;
			try {
				Rectangle lineRect = modelToView(getLineStartOffset(lineIndex));
				if (lineRect == null)
					return;
				JViewport viewport = scrollPane.getViewport();
				Rectangle viewRect = viewport.getViewRect();
				int pad = lineRect.height;
				// Math.max keeps the height from going negative when the view is shorter than four
				// lines.
				Rectangle safeRect = new Rectangle(viewRect.x, viewRect.y + 2 * pad, viewRect.width,
						Math.max(0, viewRect.height - 4 * pad));
				// check if the line is already visible
				boolean lineIsVisible = (lineRect.y >= safeRect.y)
						&& (lineRect.y + lineRect.height <= safeRect.y + safeRect.height);
				// if visible, do nothing
				if (lineIsVisible) {
					return;
				}
				// Clamped at 0 so lines near the top never ask for a negative view position.
				int centerY = Math.max(0, lineRect.y - viewRect.height / 2 + lineRect.height / 2);
				Point pos = new Point(0, centerY);
				viewport.setViewPosition(pos);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Counts paragraph elements, so text that ends in a newline reports one extra, empty last
		 * line.
		 */
		public int getLineCount() {
			return getDocument().getDefaultRootElement().getElementCount();
		}

		/**
		 * Out-of-range indices raise BadLocationException instead of reaching a null element, and
		 * paintComponent and scrollToLine rely on that.
		 */
		public int getLineStartOffset(int line) throws BadLocationException {
			Element map = getDocument().getDefaultRootElement();
			if (line < 0 || line >= map.getElementCount()) {
				throw new BadLocationException("No such line", line);
			}
			Element lineElem = map.getElement(line);
			return lineElem.getStartOffset();
		}

		/**
		 * The end offset is one past the line's newline, as the document element reports it.
		 */
		public int getLineEndOffset(int line) throws BadLocationException {
			Element map = getDocument().getDefaultRootElement();
			if (line < 0 || line >= map.getElementCount()) {
				throw new BadLocationException("No such line", line);
			}
			Element lineElem = map.getElement(line);
			return lineElem.getEndOffset();
		}

		/**
		 * Returns the line with surrounding whitespace and its newline stripped. Unlike
		 * getLineStartOffset there is no range check, so callers pass an index below getLineCount.
		 * Null comes back only when the document rejects the offsets.
		 */
		public String getLineText(int line) {
			try {
				Element map = getDocument().getDefaultRootElement();
				Element lineElem = map.getElement(line);
				int start = lineElem.getStartOffset();
				int end = lineElem.getEndOffset();
				return getDocument().getText(start, end - start).strip();
			} catch (BadLocationException e) {
				return null;
			}
		}

	}

	// =============================================================================
	class ArmSimException extends Exception {
		/**
		 * Source line of the instruction being run, set by getSourceLinePC before each step and
		 * set back to -1 by ChipCPU.reset. Creating an exception changes the GUI: it disables
		 * editing, Play and Step, shows the message and highlights this line in the error color.
		 * The one-argument constructor reuses the last stored line.
		 */
		static int currLine = -1;

		ArmSimException(String msg) {
			this(ArmSimException.currLine, msg);
		}

		ArmSimException(int currLine, String msg) {
			super(msg);
			ArmSimException.currLine = currLine;
			textArea.setEditable(false);
			playButton.setEnabled(false);
			stepButton.setEnabled(false);
			// Tabs in echoed source text are shown as four spaces in the label.
			errorMessage.setText(msg.replaceAll("\\t", "    "));
			textArea.addHighlight(ArmSimException.currLine, ArmSim.ERROR_HIGHLIGHT_COLOR);
		}
	}

	// =============================================================================
	class MemoryCell {
		/**
		 * One simulated memory word, shown as a grey address label next to a white value label
		 * inside a horizontal box.
		 */
		final static Color ADDR_BG_COLOR = new Color(220, 220, 220);
		final static Color VALUE_BG_COLOR = Color.WHITE;
		/**
		 * Cached value that getCell returns without parsing the label.
		 */
		int value;

		JLabel valueLabel, addrLabel;
		Box GUI = Box.createHorizontalBox();

		MemoryCell(int addr, int value) {
			// address label
			addrLabel = new JLabel();
			addrLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
			addrLabel.setHorizontalAlignment(SwingConstants.LEFT);
			addrLabel.setOpaque(true);
			addrLabel.setBackground(ADDR_BG_COLOR);
			GUI.add(addrLabel);
			// value label
			valueLabel = new JLabel();
			valueLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
			valueLabel.setHorizontalAlignment(SwingConstants.LEFT);
			valueLabel.setOpaque(true);
			valueLabel.setBackground(VALUE_BG_COLOR);
			GUI.add(valueLabel);
			// add spacing and update labels
			addHorizSpacing(GUI, 5);
			// Fills both labels at once, so a new cell shows its address and value immediately.
			update(addr, value);
		}

		void update(int addr, int value) {
			this.value = value;
			// The address is right-aligned in five columns with a colon, so 240 shows as "  240:".
			// The value is zero-padded, so 42 shows as " 00042" and -7 as " -0007".
			addrLabel.setText(String.format("%5d:", addr));
			valueLabel.setText(String.format(" %s", formatFiveDigits(value)));
		}

	}

	// =============================================================================
	class ChipMemory {
		/**
		 * Simulated RAM keyed by word address in a TreeMap, so iteration runs in ascending address
		 * order. Each address in offset..offset+200 belongs to the data segment panel and all
		 * others to the stack panel. Both panels list their rows in ascending address order.
		 */
		final static int MEMORY_VIEW_SIZE = 20; // number of initially shown stack cells
		/**
		 * Bytes of addressable memory, so valid word addresses run from 0 to 16380.
		 */
		final static int MEMORY_SIZE = 16384; // total number of bytes
		final static int DATASEG_SIZE = 50; // total number of visible data segment cells

		// (address,value) map
		TreeMap<Integer, MemoryCell> memoryCells = new TreeMap<Integer, MemoryCell>();

		// memory GUI comprised of two parts: data segment and stack memory
		Box GUI = Box.createHorizontalBox();
		/**
		 * Cell whose address label is currently highlighted, or null before any access.
		 */
		MemoryCell selectedCell = null;

		JPanel datasegPanel;
		JScrollPane datasegScroll;
		JPanel stackPanel;
		JScrollPane stackScroll;

		/**
		 * A random word-aligned start between 4*50=200 and 4*75=300. The 50 data cells then end at
		 * offset+196. Reset draws a new offset, so DCD addresses change between runs.
		 */
		int dataSegmentOffset = 4 * getRandomInt(50, 75);
		/**
		 * Count of words already placed by DCD. The next DCD begins at offset+4*dataItems.
		 */
		int dataItems = 0; // number of next data segment cell

		// create GUI the consists of data segment and stack
		public ChipMemory() {
			addBorder(GUI, "RAM", 10);

			// data segment
			datasegPanel = new JPanel();
			datasegPanel.setLayout(new BoxLayout(datasegPanel, BoxLayout.Y_AXIS));
			// Pre-creates the 50 data words at offset, offset+4, and so on.
			for (int i = 0, addr = dataSegmentOffset; i < DATASEG_SIZE; i++, addr += 4)
				addCell(addr, 0); // populate data segment
			datasegScroll = new JScrollPane(datasegPanel);
			datasegScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			datasegScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			addBorder(datasegScroll, "Data Segment", 5);

			// stack
			stackPanel = new JPanel();
			stackPanel.setLayout(new BoxLayout(stackPanel, BoxLayout.Y_AXIS));
			// Pre-creates 20 stack words downward from 16380 to 16304. Cells below that are added
			// when first touched.
			for (int i = 0, addr = ChipCPU.SP_INIT; i < MEMORY_VIEW_SIZE; i++, addr -= 4)
				addCell(addr, 0); // populate stack
			stackScroll = new JScrollPane(stackPanel);
			stackScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			stackScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			addBorder(stackScroll, "Stack", 5);

			// finalize
			datasegScroll.setAlignmentY(Box.TOP_ALIGNMENT);
			stackScroll.setAlignmentY(Box.TOP_ALIGNMENT);
			GUI.add(datasegScroll);
			GUI.add(stackScroll);
			// Reset replaces the field-initialized offset right away, and the cells are moved to
			// match.
			reset();
		}

		/**
		 * Drops on-demand stack cells, zeroes every remaining cell, then re-keys the 50 data cells
		 * to a fresh random offset. The same cell objects and labels are reused.
		 */
		public void reset() {
			if (selectedCell != null) {
				selectedCell.addrLabel.setBackground(MemoryCell.ADDR_BG_COLOR);
				selectedCell = null;
			}

			// first reset stack memory cells
			int firstStackAddr = (ChipCPU.SP_INIT - 4 * stackPanel.getComponentCount()); // first stack address
			// The lower bound firstStackAddr depends on the current stack row count. With the
			// initial 20 rows it is 16380-80=16300. Cells above max and below that bound are
			// removed.
			int max = dataSegmentOffset + 4 * DATASEG_SIZE;
			Iterator<Map.Entry<Integer, MemoryCell>> it = memoryCells.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, MemoryCell> entry = it.next();
				Integer addr = entry.getKey();
				if (addr > max && addr < firstStackAddr) {
					// The entry is removed through the iterator so the map can be changed while it
					// is being walked.
					it.remove();
					stackPanel.remove(entry.getValue().GUI); // remove from GUI too
				}
			}

			// reset memory cell values to 0
			for (Integer addr : memoryCells.keySet()) {
				MemoryCell cell = memoryCells.get(addr);
				cell.update(addr, 0);
			}

			// finally, reset offset address for data segment
			TreeMap<Integer, MemoryCell> newMemoryCells = new TreeMap<>();
			// Assumes all 50 data cells still exist under the old offset. They are created in the
			// constructor, and the removal loop above never touches them.
			int oldOffset = dataSegmentOffset;
			dataSegmentOffset = 4 * getRandomInt(50, 75);
			dataItems = 0;
			for (int i = 0; i < DATASEG_SIZE; i++) {
				int oldAddr = oldOffset + 4 * i;
				int newAddr = dataSegmentOffset + 4 * i;
				MemoryCell cell = memoryCells.remove(oldAddr);
				cell.update(newAddr, 0);
				// The moved cells are collected in a separate map first because the old and new
				// ranges can overlap. For example, moving 200 to 204 directly would overwrite the
				// cell still waiting at 204.
				newMemoryCells.put(newAddr, cell);
			}
			memoryCells.putAll(newMemoryCells);

			// select the top of the data segment
			ArmSim.this.selectFirst(datasegScroll);
		}

		public boolean isValid(int addr) {
			// Accepts only word-aligned addresses in 0..16383. For example, 16380 is valid, while
			// 16384, 6 and -4 are rejected.
			return addr >= 0 && addr < MEMORY_SIZE && addr % 4 == 0;
		}

		/**
		 * Scrolls the cell's row to the middle of the viewport, then moves the address highlight
		 * from the previous cell to this one. For example, with a 300-high viewport, a 20-high row
		 * at y=400 gives offset 140, so the view moves to y=260. The result is clamped at 0.
		 */
		public void selectCellByIndex(JScrollPane scroll, int index, MemoryCell cell) {
			// scroll to the target component's location
			Rectangle bounds = cell.GUI.getBounds();
			JViewport viewport = scroll.getViewport();
			int offset = viewport.getHeight() / 2 - bounds.height / 2;
			int y = bounds.y - offset;
			viewport.setViewPosition(new Point(0, Math.max(y, 0)));

			// update selected cell
			if (selectedCell != null) {
				selectedCell.addrLabel.setBackground(MemoryCell.ADDR_BG_COLOR);
			}
			selectedCell = cell;
			selectedCell.addrLabel.setBackground(LINE_HIGHLIGHT_COLOR);
		}

		private int getCellIndex(int addr) {
			// Counts the keys that come before addr in ascending order. For the stack panel it
			// then subtracts the 50 data cells, which sort ahead of stack addresses.
			JPanel panel = (addr >= dataSegmentOffset && addr <= dataSegmentOffset + 200) ? datasegPanel : stackPanel;
			// determine insert index
			int index = 0;
			for (Integer a : memoryCells.keySet())
				if (a == addr)
					break;
				else
					index++;
			if (panel == stackPanel)
				index -= DATASEG_SIZE;
			return index;
		}

		private MemoryCell addCell(int addr, int value) {
			// The insert index is the number of existing keys at or below addr, minus 50 for stack
			// addresses above the data segment, so rows stay in address order. For example, with
			// cells 200..396 and 16304..16380, a new cell at 16300 counts 50 smaller keys and goes
			// to stack row 0.
			JPanel panel = (addr >= dataSegmentOffset && addr <= dataSegmentOffset + 200) ? datasegPanel : stackPanel;
			// determine insert index
			int index = 0;
			for (Integer a : memoryCells.keySet())
				if (a <= addr)
					index++;
				else
					break;
			if (panel == stackPanel && addr > dataSegmentOffset)
				index -= DATASEG_SIZE;
			// create a new MemoryCell with addr and value
			MemoryCell cell = new MemoryCell(addr, value);
			panel.add(cell.GUI, index);
			memoryCells.put(addr, cell);
			return cell;
		}

		private void setCell(int addr, int value) throws ArmSimException {
			// An invalid address throws, and the exception's constructor stops the run and shows
			// the address.
			if (!isValid(addr))
				throw new ArmSimException("invalid address: " + addr);

			MemoryCell cell = memoryCells.get(addr);
			if (cell != null) {
				cell.update(addr, value);
			} else {
				// Writing an unseen address creates its cell, so stores to new stack slots become
				// visible.
				cell = addCell(addr, value);
			}

			// determine which scroll pane contains the component
			JScrollPane scroll = (addr >= dataSegmentOffset && addr <= dataSegmentOffset + 200) ? datasegScroll
					: stackScroll;
			// Every write scrolls to and highlights the written cell.
			selectCellByIndex(scroll, getCellIndex(addr), cell);
		}

		private int getCell(int addr) throws ArmSimException {
			if (!isValid(addr))
				throw new ArmSimException("invalid address: " + addr);

			int value = 0;
			MemoryCell cell = memoryCells.get(addr);
			if (cell == null) {
				// An address never written reads as 0 and gets a visible cell from now on.
				cell = addCell(addr, 0);
			} else {
				value = cell.value;
			}

			// determine which scroll pane contains the component
			JScrollPane scroll = (addr >= dataSegmentOffset && addr <= dataSegmentOffset + 200) ? datasegScroll
					: stackScroll;
			selectCellByIndex(scroll, getCellIndex(addr), cell);

			return value;
		}
	}

	// =============================================================================
	class Register {
		// compares and sorts register names according to indices:
		// {FP, SP, LR, PC} = {R12, R13, R14, R15}
		static final Comparator<String> compareIndices = (x, y) -> Register.indexFromName.get(x)
				.compareTo(Register.indexFromName.get(y));
		/**
		 * The comparators order register names by index through indexFromName, so R3 comes before
		 * FP (12), which comes before PC (15). Only names in that map can be compared. LDM and STM
		 * sort their register lists with these.
		 */
		static final Comparator<String> reverseCompareIndices = (x, y) -> -Register.compareIndices.compare(x, y);

		// creates a map from integers to register names
		static final HashMap<Integer, String> nameFromIndex = new HashMap<Integer, String>() {
			{
				// Indices 12..15 map to alias names, so those registers are labelled FP, SP, LR
				// and PC.
				for (int i = 0; i < 12; i++)
					put(i, "R" + i);
				put(12, "FP");
				put(13, "SP");
				put(14, "LR");
				put(15, "PC");
			}
		};

		// creates a map from register names to integers
		static final HashMap<String, Integer> indexFromName = new HashMap<String, Integer>() {
			{
				// Both spellings map to the same index. For example, R13 and SP both give 13.
				for (int i = 0; i < 16; i++)
					put("R" + i, i);
				put("FP", 12);
				put("SP", 13);
				put("LR", 14);
				put("PC", 15);
			}
		};

		// register value and index
		int value = 0;
		/**
		 * Position 0..15 in the CPU's register grid.
		 */
		int index;
		String name; // "FP", "SP", "LR", "PC"
		String numericName; // "R12", "R13", "R14", "R15"

		// register GUI widget
		JLabel GUI;

		/**
		 * The display name comes from nameFromIndex, so R0..R11 keep numeric names and 12..15 use
		 * aliases.
		 */
		Register(int index) {
			this.index = index;
			this.name = nameFromIndex.get(index);
			this.numericName = "R" + index;
			this.GUI = new JLabel(this.toString());
			GUI.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
			GUI.setHorizontalAlignment(SwingConstants.LEFT);
			GUI.setOpaque(true);
			GUI.setForeground(Color.BLACK);
			GUI.setBackground(Color.LIGHT_GRAY);
			GUI.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}

		void setValue(int value) {
			this.value = value;
			GUI.setText(this.toString());
		}

		@Override
		public String toString() {
			// The name is left-aligned in three columns and the value right-aligned in five. For
			// example, SP holding 16380 shows as " SP  16380 ". Wider values make the label wider.
			return String.format(" %-3s %5d ", name, value);
		}
	}

	// =============================================================================
	class ChipCPU {
		/**
		 * Top stack address, equal to MEMORY_SIZE minus 4. Reset loads it into SP.
		 */
		final static int SP_INIT = 16380;

		class StatusBit {
			final static Color STATUS_OFF = Color.WHITE;
			final static Color STATUS_ON = Color.RED;
			final static Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			// status bit variable and GUI widget
			boolean value = false;
			JLabel GUI;

			StatusBit(String text) {
				GUI = new JLabel();
				GUI.setText(text);
				GUI.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
				GUI.setOpaque(true);
				GUI.setBorder(border);
				update(false);
			}

			/**
			 * Red when set and white when clear, so the label always reflects the value.
			 */
			void update(boolean value) {
				this.value = value;
				if (this.value)
					GUI.setBackground(STATUS_ON);
				else
					GUI.setBackground(STATUS_OFF);
			}
		}

		// register name (FP, SP, LR, PC) and value (Ri)
		HashMap<String, Register> registers = new HashMap<String, Register>();

		// status bit(s) and value
		HashMap<String, StatusBit> statusBits = new HashMap<String, StatusBit>();

		/**
		 * Status row sits above the register grid, in the order setupGUI adds them.
		 */
		Box GUI = Box.createVerticalBox(); // registers and status bits
		JPanel regsGUI; // group Ri and FP, SP, LR, PC GUI
		JPanel statusGUI; // group N, Z, C, V GUI

		ChipCPU() {
			setupGUI(); // create register and status bit GUI
			// Reset touches textArea and errorMessage, so ArmSim creates both before constructing
			// the CPU.
			reset();
		}

		void reset() {
			// Besides the registers, reset clears the stored error line and the error label, and
			// it moves the caret to the start. PC becomes 0, so a run starts at the first code
			// line.
			textArea.setCaretPosition(0);
			ArmSimException.currLine = -1;
			errorMessage.setText(" ");
			for (Register r : registers.values())
				r.setValue(0);
			setValue("SP", SP_INIT);
			clearStatusBits();
		}

		// resets status bit flags
		void clearStatusBits() {
			// Clears all four flags. Nothing else in this class ever sets C or V.
			for (StatusBit sbit : statusBits.values())
				sbit.update(false);
		}

		// set Z and N status bits according to subtraction result
		private void setStatusBits(int value) {
			// Only Z and N are derived. For example, CMP with 3 and 5 gives -2, which sets N and
			// clears Z.
			statusBits.get("Z").update(value == 0);
			statusBits.get("N").update(value < 0);
		}

		// get register value
		private int getValue(String name) {
			// Register names and immediate numbers go through the same call: anything not in the
			// register map is parsed as a decimal, such as "5" after toScanner removes '#'. A
			// non-numeric unknown name throws NumberFormatException, and executeLine turns it into
			// an ArmSimException.
			Register r = registers.get(name);
			if (r != null)
				return r.value;
			else
				return Integer.valueOf(name);
		}

		// put value to register
		private void setValue(String name, int value) {
			// The name must be a register key. Any other name leaves get returning null, and
			// executeLine wraps the resulting exception.
			registers.get(name).setValue(value);
		}

		// get status bit value
		boolean getStatus(String name) {
			return statusBits.get(name).value;
		}

		// increment PC
		private int incPC() {
			// Returns the old PC and advances it by one instruction. The caller knows the
			// executing address, and PC already points at the next line, which BL copies into LR.
			Register pc = registers.get("PC");
			int val = pc.value;
			pc.setValue(pc.value + 4);
			return val;
		}

		// set PC
		private void setPC(int pcVal) {
			registers.get("PC").setValue(pcVal);
		}

		// setup the GUI
		void setupGUI() {
			// Status bits are built and added before the register grid, so they appear on top.
			addBorder(GUI, "CPU", 10);
			setupRegsGUI();
			setupStatusGUI();
			GUI.add(statusGUI);
			addVertSpacing(GUI, 10);
			GUI.add(regsGUI);
		}

		// setup the Ri, FP, SP, LR, PC grid GUI
		void setupRegsGUI() {
			regsGUI = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(2, 2, 2, 2);
			gbc.weightx = 0;
			gbc.weighty = 0;
			for (int i = 0; i < 16; i++) {
				Register r = new Register(i);
				registers.put(r.name, r);
				// Each register is stored under both its display name and its numeric name.
				// R0..R11 use one key each, while 12..15 are reachable as both FP and R12 and so
				// on, so writes through either name update one label.
				registers.put(r.numericName, r);
				// place r.GUI in a 4x4 grid
				gbc.gridx = i % 4;
				// Index runs row-major into a 4x4 grid. For example, 13 (SP) lands in column 1,
				// row 3.
				gbc.gridy = i / 4;
				regsGUI.add(r.GUI, gbc);
			}
		}

		// setup the N, Z, C, V status register grid GUI
		void setupStatusGUI() {
			String[] status_bits = new String[] { "N", "Z", "C", "V" };
			statusGUI = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.weighty = 0;
			for (int i = 0; i < status_bits.length; i++) {
				String status_bit = status_bits[i];
				StatusBit sbit = new StatusBit(status_bit);
				statusBits.put(status_bit, sbit);
				// offset each status bit
				if (i != 0)
					gbc.insets = new Insets(0, 20, 0, 0);
				// add sbit to col$x-row0
				gbc.gridx = i;
				gbc.gridy = 0;
				// The constraints object is reused, so after the first bit sets the 20-pixel left
				// inset, every later bit keeps it.
				statusGUI.add(sbit.GUI, gbc);
			}
		}
	}

	public void selectFirst(JScrollPane scroll) {
		// Scrolls the view to its top-left corner.
		scroll.getViewport().setViewPosition(new Point(0, 0));
	}

	public void selectLast(JScrollPane scroll) {
		JViewport viewport = scroll.getViewport();
		// Moves the view down by one viewport height. At start-up this brings the highest stack
		// addresses near SP_INIT into view at the bottom of the ascending list.
		viewport.setViewPosition(new Point(0, viewport.getHeight()));
	}

	/**
	 * Titled border with an empty inner margin of the given size on every side.
	 */
	void addBorder(JComponent component, String title, int margin) {
		component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
				BorderFactory.createEmptyBorder(margin, margin, margin, margin)));
	}

	/**
	 * Fixed height with unlimited width, so the filler stretches across a vertical box.
	 */
	private static void addVertSpacing(Box parent, int height) {
		Dimension minSize = new Dimension(0, height);
		Dimension prefSize = new Dimension(0, height);
		Dimension maxSize = new Dimension(Short.MAX_VALUE, height);
		parent.add(new Box.Filler(minSize, prefSize, maxSize));
	}

	/**
	 * Fixed width only, so the gap never grows in a horizontal box.
	 */
	private static void addHorizSpacing(Box parent, int width) {
		Dimension minSize = new Dimension(width, 0);
		Dimension prefSize = new Dimension(width, 0);
		Dimension maxSize = new Dimension(width, 0);
		parent.add(new Box.Filler(minSize, prefSize, maxSize));
	}

	/**
	 * Setting min, preferred and max to one size stops box layouts from stretching or shrinking
	 * the component.
	 */
	private static void restrictSize(JComponent component, Dimension d) {
		component.setPreferredSize(d);
		component.setMinimumSize(d);
		component.setMaximumSize(d);
	}

	private static void restrictSize(JComponent component) {
		// Freezes the component at its current preferred size, so it must run after its children
		// are added.
		restrictSize(component, component.getPreferredSize());
	}

	private static void restrictSize(JComponent component, int width, int height) {
		restrictSize(component, new Dimension(width, height));
	}

	/**
	 * Applies one size to several components. The constructor uses it to give both RAM panes the
	 * stack pane's size.
	 */
	private static void restrictSize(Dimension d, JComponent... components) {
		for (JComponent component : components) {
			restrictSize(component, d);
		}
	}

	/**
	 * Gives every component the widest preferred width and keeps each one's own height. For
	 * example, widths of 120 and 150 both become 150.
	 */
	private static void restrictHorizSize(JComponent A, JComponent... others) {
		int width = A.getPreferredSize().width;
		for (JComponent other : others) {
			if (other.getPreferredSize().width > width)
				width = other.getPreferredSize().width;
		}
		Dimension d = A.getPreferredSize();
		d.width = width;
		restrictSize(A, d);
		for (JComponent other : others) {
			d = other.getPreferredSize();
			restrictSize(other, new Dimension(width, d.height));
		}
	}

	private int getSourceLinePC() {
		// Looks up the source line for the current PC, giving -1 when the PC has no code line,
		// such as after the last instruction. It also records that line for exceptions raised
		// during the step.
		int pc = CPU.getValue("PC");
		int line = sourceLinePC.getOrDefault(pc, -1);
		ArmSimException.currLine = line;
		return line;
	}

	// =============================================================================
	// create a highlight that spans the full line
	private class LineHighlighter extends DefaultHighlighter.DefaultHighlightPainter {
		/**
		 * Highlight painter that expands a range to whole rows and fills them across the full
		 * component width.
		 */
		public LineHighlighter(Color color) {
			super(color);
		}

		@Override
		public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
			try {
				// get the start and end rows of the selection
				int start = Utilities.getRowStart(c, offs0);
				// Expands the start and end offsets to the bounds of their visual rows.
				int end = Utilities.getRowEnd(c, offs1);

				// Get the view rectangles for the start and end
				Rectangle rStart = c.modelToView(start);
				Rectangle rEnd = c.modelToView(end);

				// compute the highlight height: either one line or multiple lines
				int height;
				// Rows sharing a y coordinate use one row's height. Otherwise the band spans from
				// the first row's top to the last row's bottom; for example, rows at y=0 and y=40,
				// each 20 high, give 60.
				if (rEnd.y == rStart.y) {
					// single-line highlight
					height = rStart.height;
				} else {
					// multi-line highlight
					height = rEnd.y - rStart.y + rEnd.height;
				}

				// The highlighter spans the full width of the text component
				Rectangle r = new Rectangle(0, rStart.y, c.getWidth(), height);

				// paint the highlight
				Graphics2D g2d = (Graphics2D) g.create();
				// add some transparency
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
				g2d.setColor(getColor());
				g2d.fill(r);
				// Painting uses a copy of the graphics context at 30% opacity so text stays
				// visible and the caller's composite is untouched. The copy is disposed
				// afterwards.
				g2d.dispose();

				return r;
			} catch (BadLocationException e) {
				// Offsets outside the document paint nothing.
				return null;
			}
		}
	}

	// =============================================================================
	public class BlockCaret extends DefaultCaret {
		/**
		 * Fill color of the block. The glyph on top is always drawn in black.
		 */
		private Color color;

		public BlockCaret(Color color) {
			this.color = color;
		}

		/**
		 * Overrides DefaultCaret's damage area with a one-character box as wide as 'm', and
		 * repaints the whole component so the previous block is erased too.
		 */
		protected synchronized void damage(Rectangle r) {
			if (r != null) {
				JTextComponent comp = getComponent();
				FontMetrics fm = comp.getFontMetrics(comp.getFont());
				final int charWidth = fm.charWidth('m');
				x = r.x;
				y = r.y;
				width = charWidth;
				height = r.height;
				comp.repaint();
			}
		}

		/**
		 * Draws the block only while the caret is in its visible blink phase, using the width
		 * computed in damage.
		 */
		public void paint(Graphics g) {
			JTextComponent comp = getComponent();
			if (comp == null)
				return;
			Rectangle r = null;
			try {
				r = comp.modelToView(getDot());
				if (r == null)
					return;
			} catch (BadLocationException e) {
				// A dot that can't be mapped to view coordinates skips painting.
				return;
			}
			final var ch = getCurrentChar();
			if (isVisible()) {
				g.setColor(color);
				g.fillRect(r.x, r.y, width, r.height);
				g.setColor(Color.BLACK);
				// The glyph baseline sits 2 pixels above the row bottom, inside the block.
				g.drawString(String.valueOf(ch), r.x, r.y + r.height - 2);
			}
		}

		// Method to get the character at the caret
		private char getCurrentChar() {
			final var comp = getComponent();
			final var dot = this.getDot();
			final var doc = comp.getDocument();
			try {
				// At the end of the document a space is shown, so the block appears empty.
				return (dot < doc.getLength()) ? doc.getText(dot, 1).charAt(0) : ' ';
			} catch (final BadLocationException e) {
				return ' ';
			}
		}
	}

	// =============================================================================
	public ArmSim() {
		// top-level container
		frame = new JFrame("untitled");
		// Closing the window ends the program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new BorderLayout());

		// left text pane (30x80) with code area frame
		textArea = new CodeTextArea(30, 80);
		// The scroll pane never scrolls horizontally, so long lines are not reached by a
		// horizontal scrollbar. Vertical scrolling is managed by scrollToLine.
		JScrollPane textAreaFrame = new JScrollPane(textArea);
		textAreaFrame.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		textAreaFrame.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// right top row buttons
		playButton = new JButton("Play");
		resetButton = new JButton("Reset");
		stepButton = new JButton("Step");
		// All three buttons stay disabled until New or Load picks a file.
		playButton.setEnabled(false);
		resetButton.setEnabled(false);
		stepButton.setEnabled(false);
		// number of milliseconds to wait until next execution; initially set to 500

		// Add slider to control delay
		speedSlider = new JSlider(JSlider.HORIZONTAL, 50, 1000, 500); // min=50, max=1000, initial=500
		speedSlider.setPaintTicks(true);
		speedSlider.setPaintLabels(true);
		speedSlider.setBorder(BorderFactory.createTitledBorder("Play Speed (ms)"));

		// Create tick labels
		Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
		// Only the two ends are labelled, as Fast and Slow.
		labelTable.put(50, new JLabel("Fast"));
		labelTable.put(1000, new JLabel("Slow"));
		speedSlider.setLabelTable(labelTable);

		// add buttons and slider
		Box rightTopRow = Box.createHorizontalBox();
		rightTopRow.add(playButton);
		rightTopRow.add(resetButton);
		rightTopRow.add(stepButton);
		addHorizSpacing(rightTopRow, 20);
		rightTopRow.add(speedSlider);
		rightTopRow.add(Box.createHorizontalGlue());

		// right bottom row
		errorMessage = new JLabel(" ");
		errorMessage.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
		errorMessage.setHorizontalAlignment(SwingConstants.CENTER);
		errorMessage.setOpaque(true);
		errorMessage.setForeground(Color.RED);

		// right column GUI
		Box rightColumn = Box.createVerticalBox();
		rightTopRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		errorMessage.setAlignmentX(Component.LEFT_ALIGNMENT);
		rightColumn.add(rightTopRow);
		rightColumn.add(errorMessage);

		// create virtual chip
		CPU = new ChipCPU();
		RAM = new ChipMemory();

		// middle column
		JPanel middle = new JPanel(new BorderLayout());
		middle.add(rightColumn, BorderLayout.NORTH);
		middle.add(textAreaFrame, BorderLayout.CENTER);

		// box for program text area and RAM
		Box mainColumn = Box.createHorizontalBox();
		mainColumn.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// left column
		Box leftColumn = Box.createVerticalBox();
		leftColumn.add(CPU.GUI);
		addVertSpacing(leftColumn, 20);
		leftColumn.add(RAM.GUI);

		// set left column stretchable to top
		leftColumn.setAlignmentY(Component.TOP_ALIGNMENT);
		middle.setAlignmentY(Component.TOP_ALIGNMENT);

		mainColumn.add(leftColumn);
		addHorizSpacing(mainColumn, 20);
		mainColumn.add(middle);

		// adjust sizes
		restrictSize(RAM.stackScroll.getPreferredSize(), RAM.stackScroll, RAM.datasegScroll);
		// Starts with the stack view showing its highest addresses.
		selectLast(RAM.stackScroll);

		// Sizes are frozen bottom-up after all contents are added, so each preferred size already
		// includes its children.
		restrictSize(CPU.GUI);
		restrictSize(RAM.GUI);
		restrictSize(leftColumn);
		restrictSize(textAreaFrame);
		restrictSize(speedSlider);
		restrictSize(rightTopRow);
		restrictSize(mainColumn);

		// add listeners
		addListeners();
		showMenuBar();

		// show GUI
		frame.add(mainColumn);
		frame.pack();
		frame.setMinimumSize(RAM.GUI.getPreferredSize());
		frame.setMinimumSize(leftColumn.getPreferredSize());
		frame.setVisible(true);
	}

	// =============================================================================
	private void loadFile(File file) {
		// Rebuilds the text line by line with "\n", so the loaded text always ends with a newline.
		// An IOException is printed and leaves the pane unchanged.
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}
			textArea.setText(content.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// =============================================================================
	private void saveFile(File file) {
		// Overwrites the file with the pane text and updates the title only on success. Play and
		// Step pass selectedFile, which the menu handlers set before enabling those buttons.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			writer.write(textArea.getText());
			frame.setTitle(file.getName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// =============================================================================
	private JFrame frame;
	/**
	 * The next fields are shared by all inner classes through their enclosing instance, so the
	 * constructor has to assign them before building any chip.
	 */
	private CodeTextArea textArea;
	private JLabel errorMessage;
	private ChipCPU CPU;
	private ChipMemory RAM;

	private HashMap<String, Integer> labels = new HashMap<String, Integer>();

	private JButton playButton;
	private JButton resetButton;
	private JButton stepButton;
	private JSlider speedSlider;

	/**
	 * Background of the executing line and of the selected memory cell.
	 */
	private static final Color LINE_HIGHLIGHT_COLOR = new Color(100, 123, 105);
	private static final Color ERROR_HIGHLIGHT_COLOR = new Color(245, 183, 177);
	private static final Color CARET_COLOR = Color.CYAN;

	/**
	 * Null until the first Play. Each Play creates a new timer.
	 */
	private Timer playTimer;
	private int currentLine = -1;
	private File selectedFile;

	private void showMenuBar() {
		// Builds one File menu with New above Load.
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File (v2)");

		// load file
		JMenuItem loadMenuItem = new JMenuItem("Load");
		// Load replaces the pane text with the chosen file and unlocks editing and all controls.
		// Cancelling the dialog changes nothing.
		loadMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// clear error message
				errorMessage.setText(" ");
				// set up the file chooser in the current directory
				JFileChooser fileChooser = new JFileChooser(".");
				// create a filter that shows folders and ARM files
				FileNameExtensionFilter filter = new FileNameExtensionFilter("ARM Files", "arm");
				fileChooser.addChoosableFileFilter(filter);
				// The .arm filter is selected by default, but the user can switch to any other
				// filter in the chooser.
				fileChooser.setFileFilter(filter);

				int returnValue = fileChooser.showOpenDialog(frame);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					selectedFile = fileChooser.getSelectedFile();
					if (selectedFile == null)
						return;
					loadFile(selectedFile);
					frame.setTitle(selectedFile.getName());
					textArea.setEditable(true);
					textArea.setCaretPosition(0);
					playButton.setEnabled(true);
					resetButton.setEnabled(true);
					stepButton.setEnabled(true);
				}
			}
		});

		// new file
		JMenuItem newMenuItem = new JMenuItem("New");
		// New chooses a path through a save dialog. An existing .arm file is loaded instead of
		// being emptied, and a new one is only written on the first Play or Step.
		newMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// clear error message
				errorMessage.setText(" ");
				// set up the file chooser in the current directory
				JFileChooser fileChooser = new JFileChooser(".");

				// create a filter that shows folders and ARM files
				FileNameExtensionFilter filter = new FileNameExtensionFilter("ARM Files", "arm");
				fileChooser.addChoosableFileFilter(filter);
				fileChooser.setFileFilter(filter);

				int returnValue = fileChooser.showSaveDialog(frame);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					File file = fileChooser.getSelectedFile();
					// A name without the .arm suffix shows a message and leaves the current file
					// and text as they were.
					if (!file.getName().endsWith(".arm")) {
						errorMessage.setText("file name should end in .arm: " + file.getName());
						return;
					}
					selectedFile = file;
					frame.setTitle(selectedFile.getName());
					// Clears the pane first, so a path that doesn't exist yet starts with empty
					// text.
					textArea.setText("");
					if (selectedFile.exists())
						loadFile(selectedFile);

					textArea.setEditable(true);
					textArea.setCaretPosition(0);
					playButton.setEnabled(true);
					resetButton.setEnabled(true);
					stepButton.setEnabled(true);
				}
			}
		});

		// add menu items to File menu
		fileMenu.add(newMenuItem);
		fileMenu.add(loadMenuItem);
		menuBar.add(fileMenu);
		frame.setJMenuBar(menuBar);
	}

	/**
	 * Byte PC to zero-based source line, filled by assignCodeLineNumbers and read by
	 * getSourceLinePC.
	 */
	private HashMap<Integer, Integer> sourceLinePC = new HashMap<Integer, Integer>();
	/**
	 * Label to the PC of the first code line after it. A value of -1 means that code line hasn't
	 * been reached yet during mapping.
	 */
	private HashMap<String, Integer> jumpAddresses = new HashMap<String, Integer>();

	// register list parsing RE
	private static String re_regs = "(";
	static {
		// Builds the alternation of R0..R15 and FP, SP, LR and PC. R1 comes before R10, but the
		// instruction patterns are matched whole with String.matches, so the engine backtracks to
		// R10 when needed.
		for (int i = 0; i < 16; i++) {
			re_regs += "R" + i + "|";
		}
		re_regs += "FP|SP|LR|PC)";
	}
	/**
	 * Braces around one or more comma-separated registers, such as "{R0, R1,LR}".
	 */
	private static final String re_regs_list = String.format("\\{\\s*%s(\\s*,\\s*%s)*\\s*\\}", re_regs, re_regs);

	// integer parsing RE
	private static final String re_int = "(\\+|\\-)?(0|[1-9]\\d*)";
	/**
	 * The integer has an optional sign and no leading zeros, so "-12" and "+0" match but "007"
	 * doesn't. The list form accepts "1, -2,3".
	 */
	private static final String re_int_list = String.format("%s(,\\s*%s)*", re_int, re_int);

	// second operand for arithmetic instructions
	private static final String re_shift = "(\\d|[1-2]\\d|30|31|32)";
	private static final String re_op2 = String.format("(%s|#%s)", re_regs, re_int);
	/**
	 * Shift amounts are limited to 0..32: a single digit, then 10..29, then 30, 31 or 32.
	 */
	private static final String re_op2_shift = String.format("(%s|#%s)", re_regs, re_shift);

	// parsing labels
	private static final String re_label = "(?!END$)[A-Z][A-Z_]*";
	/**
	 * The label form needs uppercase letters and underscores starting with a letter. The lookahead
	 * rejects exactly "END", so an END line is never taken as a label, and END can't be a branch
	 * target. "LOOP_2" fails because digits aren't allowed.
	 */
	private static final String re_label_line = String.format("^%s$", re_label);

	// parsing identifiers
	private static final String re_ident = "[a-z][a-z0-9_]*";

	// program instruction parsing REs
	private static final String re_MOV = String.format("^MOV\\s+%s\\s*,\\s*%s$", re_regs, re_op2);
	/**
	 * Each instruction pattern is anchored and matched against the whole comment-stripped line.
	 * Mnemonics and register names must be uppercase.
	 */
	private static final String re_CMP = String.format("^CMP\\s+%s\\s*,\\s*%s$", re_regs, re_op2);
	private static final String re_ARITH = String.format("^(ADD|SUB)\\s+%s\\s*,\\s*%s,\\s*%s$", re_regs, re_regs,
			re_op2);
	/**
	 * In ADD, SUB and ASR, no space may come before the second comma. For example, "ADD R0, R1,
	 * #4" matches but "ADD R0, R1 , #4" doesn't.
	 */
	private static final String re_ASR = String.format("^ASR\\s+%s\\s*,\\s*%s,\\s*%s$", re_regs, re_regs,
			re_op2_shift);
	/**
	 * The accepted branch mnemonics don't include a plain B; BAL is the unconditional form.
	 */
	private static final String re_BXX = String.format("^(BL|BAL|BEQ|BNE|BGT|BGE|BLT|BLE)\\s+%s$", re_label);
	/**
	 * A lowercase name, DCD, then one or more integers, such as "arr DCD 1, 2, 3".
	 */
	private static final String re_DCD = String.format("^%s\\s+DCD\\s+%s$", re_ident, re_int_list);

	/**
	 * Loads a DCD name's address, as in "LDR R0, =arr".
	 */
	private static final String re_LDR1 = String.format("^LDR\\s+%s\\s*,\\s*=%s$", re_regs, re_ident);
	/**
	 * Base plus register or immediate offset, as in "[R1, #8]" or "[R1, R2]". The "[Rn, Rm, LSL
	 * #s]" form scales the index register.
	 */
	private static final String re_LDR2 = String.format("^LDR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*\\]$", re_regs,
			re_regs, re_op2);
	private static final String re_LDR3 = String.format("^LDR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*,\\s*LSL\\s+#%s\\s*\\]$",
			re_regs, re_regs, re_regs, re_shift);

	private static final String re_STR2 = String.format("^STR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*\\]$", re_regs,
			re_regs, re_op2);
	private static final String re_STR3 = String.format("^STR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*,\\s*LSL\\s+#%s\\s*\\]$",
			re_regs, re_regs, re_regs, re_shift);
	/**
	 * The '!' for write-back must directly follow the base register, as in "STMDB SP!, {R0, LR}".
	 */
	private static final String re_LDM = String.format("^LDM(DB|DA|IB|IA)\\s+%s!?\\s*,\\s*%s$", re_regs, re_regs_list);
	private static final String re_STM = String.format("^STM(DB|DA|IB|IA)\\s+%s!?\\s*,\\s*%s$", re_regs, re_regs_list);

	private static final String re_END = "^END$";

	// ==========================================================
	private void resetSimulation() {
		// Clears every per-run map before RAM and CPU reset, so labels and variables from an
		// earlier text can't leak into the new run.
		labels.clear();
		sourceLinePC.clear(); // map of code line address to source code line
		jumpAddresses.clear(); // map of jump labels like MY_LABEL to addresses
		variables.clear(); // map of array name to address
		RAM.reset(); // reset data segment
		CPU.reset(); // reset PC, SP, status flags, etc.
	}

	/**
	 * First trims trailing whitespace from the whole text so the line count stops at the last
	 * non-blank line. Then every non-empty line with its comment removed must match one pattern.
	 * The first failure throws with that line index, and the exception's constructor highlights
	 * it.
	 */
	private void checkProgramSyntax() throws ArmSimException {
		// strip trailing whitespace
		textArea.setText(textArea.getText().replaceAll("\\s*$", ""));
		int totalLines = textArea.getLineCount();
		String line;
		for (int i = 0; i < totalLines; i++) {
			line = textArea.getLineText(i);
			// Everything from the first ';' onward is a comment.
			line = line.replaceAll(";.*", "").trim(); // strip comments
			// skip empty lines
			if (line.isEmpty())
				continue;
			// check for line patterns: mov, cmp, add, sub, asr, branches, dcd, ldr, str, ldm, stm, end, labels
			boolean matches = line.matches(re_MOV) || line.matches(re_CMP) || line.matches(re_ARITH)
					|| line.matches(re_ASR) || line.matches(re_BXX) || line.matches(re_DCD) || line.matches(re_LDR1)
					|| line.matches(re_LDR2) || line.matches(re_LDR3) || line.matches(re_STR2)
					|| line.matches(re_STR3) || line.matches(re_LDM) || line.matches(re_STM) || line.matches(re_END)
					|| line.matches(re_label_line);
			if (!matches)
				throw new ArmSimException(i, "syntax error: " + line);
		}
	}

	// remove comments
	private String stripComment(String line) {
		// Everything from the first ';' onward is dropped, the same rule checkProgramSyntax uses.
		return line.replaceFirst(";.*", "").trim();
	}

	// associate each line of code with a PC value
	private void assignCodeLineNumbers() {
		// Blank lines and label lines don't advance the PC, so a code line's PC is 4*(line index
		// minus preceding non-code lines). For example, with "START", "MOV R0, #1", "", "LOOP",
		// "ADD R0, R0, #1", MOV gets 0 and ADD gets 4*(4-3)=4. START maps to 0 and LOOP to 4.
		int totalLines = textArea.getLineCount();
		int pc, pcLine;
		String line;
		// map line numbers to PC values
		int noncodelines = 0;
		for (int lineNo = 0; lineNo < totalLines; lineNo++) {
			line = stripComment(textArea.getLineText(lineNo));
			// skip empty lines and comments
			if (line.isEmpty())
				noncodelines++;
			else if (line.matches(re_label)) {
				// line is a LABEL_NAME
				jumpAddresses.put(line, -1);
				// A repeated label is reset to -1 here, so it ends up at the code line after its
				// last occurrence. A label with no code after it stays at -1.
				noncodelines++;
			} else {
				// line is a code line
				// assign current line PC
				pcLine = lineNo - noncodelines;
				pc = 4 * pcLine;
				// DCD lines also count as code, so they get PCs and run in sequence like
				// instructions.
				sourceLinePC.put(pc, lineNo);
				// replace jump labels with PC values where -1 is placeholder
				for (Map.Entry<String, Integer> entry : jumpAddresses.entrySet()) {
					// Every pending label takes this PC, so consecutive labels all point at the
					// same instruction.
					if (entry.getValue() == -1)
						entry.setValue(pc);
				}
			}
		}
	}

	// add listeners
	private void addListeners() {
		// Play saves, resets, checks syntax, maps lines, locks the editor, highlights the first
		// line and starts a timer that steps once per tick. While a timer is running, a press only
		// updates its delay.
		playButton.addActionListener(event -> {
			if (playTimer == null || !playTimer.isRunning()) {
				// Empty or all-blank text does nothing, so no empty file is saved or run.
				if (textArea.getText().trim().isEmpty())
					return;
				saveFile(selectedFile);
				resetSimulation(); // clear simulation state
				// check syntax errors
				try {
					checkProgramSyntax();
				} catch (ArmSimException e) {
					// The error is already displayed by the exception's constructor, so nothing
					// more is needed here.
					return; // syntax errors
				}
				// map line numbers to PCs and jump labels to line numbers
				assignCodeLineNumbers();
				// setup UI
				textArea.setEditable(false);
				playButton.setEnabled(false);
				stepButton.setEnabled(false);

				int line = getSourceLinePC();
				if (line != -1) {
					textArea.addHighlight(line, LINE_HIGHLIGHT_COLOR);
				}

				// play timer
				playTimer = new Timer(speedSlider.getValue(), new ActionListener() {
					// Swing timers fire on the event thread, so each step's GUI updates run there.
					@Override
					public void actionPerformed(ActionEvent e) {
						// execute steps until stepThroughLine returns false
						if (stepThroughLine() == false) {
							playTimer.stop(); // stop the timer
						}
					}
				});
				playTimer.start();
			}
			adjustPlaySpeed();
		});

		resetButton.addActionListener(event -> {
			// Reset stops any running timer, clears the simulation and the highlight, and returns
			// to editing.
			if (playTimer != null && playTimer.isRunning())
				playTimer.stop();
			// reset system
			resetSimulation();
			// reset UI
			textArea.resetHighlight();
			textArea.setEditable(true);
			playButton.setEnabled(true);
			stepButton.setEnabled(true);
			textArea.requestFocusInWindow();
		});

		stepButton.addActionListener(event -> {
			if (textArea.getText().trim().isEmpty())
				return;
			// An editable pane means no run is prepared yet. The first Step prepares the run and
			// highlights the first line without executing it, and later presses run one line each.
			if (textArea.isEditable()) {
				// when button is set to step, can be called from editable state (first run)
				// map line numbers to PCs and jump labels to line numbers
				// check source code labels or variable definitions
				saveFile(selectedFile);
				resetSimulation();
				try {
					checkProgramSyntax();
				} catch (ArmSimException e) {
					return; // syntax errors
				}
				assignCodeLineNumbers();
				// refresh the UI
				textArea.setEditable(false);
				playButton.setEnabled(false);
				// highlight first line
				int line = getSourceLinePC();
				if (line != -1) {
					textArea.addHighlight(line, LINE_HIGHLIGHT_COLOR);
				}
			} else {
				// Step is disabled after END, an error or running past the last line, so it can't
				// continue until Reset.
				if (stepThroughLine() == false)
					stepButton.setEnabled(false);
			}
		});

		// Moving the slider changes a running timer's delay.
		speedSlider.addChangeListener(event -> adjustPlaySpeed());
	}

	// =============================================================================
	private boolean stepThroughLine() {
		// Returns true while another line remains. An error returns false after the exception has
		// updated the GUI. END is grayed, and its PC stays put.
		int line = getSourceLinePC();
		if (line >= 0) {
			String code = textArea.getLineText(line);
			// execute the instruction at the current line
			try {
				executeLine(code);
			} catch (ArmSimException e) {
				return false;
			}

			if (stripComment(code).matches(re_END)) {
				textArea.addHighlight(line, Color.GRAY);
				return false;
			}

			// if not END continue until end of source file
			int nextLine = getSourceLinePC();
			if (nextLine >= 0) {
				textArea.addHighlight(nextLine, LINE_HIGHLIGHT_COLOR);
				return true;
			}

		}
		// Reached either when the PC had no line from the start, where -1 means no band is
		// painted, or after the last code line ran, which is then shown in gray.
		textArea.addHighlight(line, Color.GRAY);
		return false;
	}

	private void adjustPlaySpeed() {
		if (playTimer != null && playTimer.isRunning()) {
			// The new delay applies from the timer's next interval.
			playTimer.setDelay(speedSlider.getValue());
		}
	}

	// =============================================================================
	// maps array names to addresses
	private HashMap<String, Integer> variables = new HashMap<String, Integer>();

	/**
	 * Advances the PC, then decodes the stripped line with the patterns and a Scanner over the
	 * operands. Branches may overwrite the PC afterwards. Any exception that isn't an
	 * ArmSimException is printed and wrapped, so the failing line is still highlighted.
	 */
	private void executeLine(String code) throws ArmSimException {
		try {
			int executingPC = CPU.incPC(); // address for current line
			// Every non-branch instruction clears all flags, so a conditional branch has to come
			// right after the CMP it tests. With CMP, then MOV, then BEQ, the BEQ sees Z cleared.
			code = code.replaceAll(";.*", "").trim();

			// clear all status bits except for Branch instructions
			if (!code.matches(re_BXX))
				CPU.clearStatusBits();

			// END instruction keeps the PC on the current line
			if (code.matches(re_END)) {
				// The PC is set back to END's own address, so the program stays on the END line.
				CPU.setPC(executingPC); // revert PC
				return;
			}

			if (!code.matches(re_BXX)) {
				if (code.matches(re_MOV)) {
					// toScanner turns "MOV R0, #5" into the tokens MOV, R0 and 5. The first token
					// is skipped.
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String op = sc.next();

					int val = CPU.getValue(op); // handles both registers and constants
					CPU.setValue(rD, val);
					return;
				}

				if (code.matches(re_CMP)) {
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String op = sc.next();
					int b = CPU.getValue(op);

					int a = CPU.getValue(rD);
					// Only the flags change; no register is written. Java int subtraction wraps on
					// overflow.
					int result = a - b;
					// set flags register
					CPU.setStatusBits(result);
					return;
				}

				if (code.matches(re_ARITH)) {
					Scanner sc = toScanner(code);
					String arith = sc.next();
					String rD = sc.next();
					String rn = sc.next();
					String op = sc.next();

					int a = CPU.getValue(rn);
					int b = CPU.getValue(op);
					// The pattern allows only ADD or SUB, so any other mnemonic here is SUB.
					// Results wrap like Java ints.
					if (arith.equals("ADD"))
						CPU.setValue(rD, a + b);
					else
						CPU.setValue(rD, a - b);

					return;
				}

				if (code.matches(re_ASR)) {
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String rn = sc.next();
					String op = sc.next();

					int a = CPU.getValue(rn);
					int b = CPU.getValue(op);
					// Java's >> keeps the sign, so -8 >> 1 gives -4. Java uses only the low five
					// bits of the shift count.
					CPU.setValue(rD, a >> b);
					return;
				}

				if (code.matches(re_DCD)) {
					Scanner sc = toScanner(code);
					String variable = sc.next();
					sc.next();
					// Values are laid out consecutively. For example, with offset 240, "a DCD 1,
					// 2" fills 240 and 244, and a later "b DCD 3" starts at 248.
					int addr = RAM.dataSegmentOffset + 4 * RAM.dataItems;
					// variables is filled only when the DCD line runs, so an "LDR =name" that runs
					// earlier throws invalid identifier.
					variables.put(variable, addr);

					int val;
					while (sc.hasNextInt()) {
						val = sc.nextInt();
						RAM.setCell(addr, val);
						RAM.dataItems++;
						addr += 4;
					}
					return;
				}

				if (code.matches(re_LDR1)) {
					// LDR R0, =name
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String identifier = sc.next();
					if (variables.get(identifier) == null)
						throw new ArmSimException("invalid identifier: " + identifier);
					int addr = variables.get(identifier);
					// Loads the variable's address, not its value.
					CPU.setValue(rD, addr);
					return;
				}
				if (code.matches(re_LDR2)) {
					// LDR R0, [ROP, #0]
					// LDR R0, [ROP, R0]
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String rn = sc.next();
					String op = sc.next();
					// The address is base plus offset; for example, R1=240 with #8 reads 248. A
					// misaligned or out-of-range result throws from getCell.
					int addr = CPU.getValue(rn) + CPU.getValue(op);
					int val = RAM.getCell(addr);
					CPU.setValue(rD, val);
					return;
				}

				if (code.matches(re_LDR3)) {
					// LDR Rd, [Rn, Rm, LSL #shift]
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String rn = sc.next();
					String rop = sc.next();
					sc.next();
					int shift = sc.nextInt();
					// The index register is shifted before adding. For example, R1=240 and R2=3
					// with LSL #2 give 240+12=252.
					int addr = CPU.getValue(rn) + (CPU.getValue(rop) << shift);
					int val = RAM.getCell(addr);
					CPU.setValue(rD, val);
					return;
				}

				if (code.matches(re_STR2)) {
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String rn = sc.next();
					String op = sc.next();
					int addr = CPU.getValue(rn) + CPU.getValue(op);
					// In the store forms, the first register is the source value, not a
					// destination.
					int val = CPU.getValue(rD);
					RAM.setCell(addr, val);
					return;
				}

				if (code.matches(re_STR3)) {
					Scanner sc = toScanner(code);
					sc.next();
					String rD = sc.next();
					String rn = sc.next();
					String rop = sc.next();
					sc.next();
					int shift = sc.nextInt();

					int addr = CPU.getValue(rn) + (CPU.getValue(rop) << shift);
					int val = CPU.getValue(rD);
					RAM.setCell(addr, val);
					return;
				}

				if (code.matches(re_LDM)) {
					// LDM RD !, {R0, R1, R2}
					boolean writeBack = (code.indexOf('!') != -1);

					Scanner sc = toScanner(code);
					String instr = sc.next();
					// Each suffix sets one step. IB adds 4 before each access, IA adds 4 after it,
					// DB subtracts 4 before and DA subtracts 4 after, so exactly one of these is
					// non-zero.
					int px1 = instr.endsWith("IB") ? 4 : 0;
					int px2 = instr.endsWith("DB") ? -4 : 0;
					int sx1 = instr.endsWith("IA") ? 4 : 0;
					int sx2 = instr.endsWith("DA") ? -4 : 0;

					int preOffset = px1 + px2;
					int postOffset = sx1 + sx2;

					String ra = sc.next();
					// Braces and commas are already spaces, so the rest of the line splits into
					// register names.
					String rlist = sc.nextLine().trim();
					String[] rD = rlist.split("\\s+");
					// the lowest register goes to the lowest address
					Arrays.sort(rD, preOffset + postOffset < 0 ? Register.reverseCompareIndices : Register.compareIndices);

					// Decreasing modes walk registers from highest to lowest so the lowest
					// register ends at the lowest address. For example, LDMIA SP!, {R0, R1} with
					// SP=16300 loads R0 from 16300, loads R1 from 16304, and sets SP to 16308.
					int addr = CPU.getValue(ra);
					for (String rx : rD) {
						addr += preOffset;
						int val = RAM.getCell(addr);
						CPU.setValue(rx, val);
						addr += postOffset;
					}

					// With write-back, the base register receives the address after the last step.
					// Without '!' it keeps its value.
					if (writeBack)
						CPU.setValue(ra, addr);
					return;
				}

				if (code.matches(re_STM)) {
					// STM RD !, {R0, R1, R2}
					boolean writeBack = (code.indexOf('!') != -1);

					Scanner sc = toScanner(code);
					String instr = sc.next();
					int px1 = instr.endsWith("IB") ? 4 : 0;
					int px2 = instr.endsWith("DB") ? -4 : 0;
					int sx1 = instr.endsWith("IA") ? 4 : 0;
					int sx2 = instr.endsWith("DA") ? -4 : 0;

					int preOffset = px1 + px2;
					int postOffset = sx1 + sx2;

					String ra = sc.next();
					String rlist = sc.nextLine().trim();
					String[] rD = rlist.split("\\s+");

					// the lowest register goes to the lowest address
					Arrays.sort(rD, preOffset + postOffset < 0 ? Register.reverseCompareIndices : Register.compareIndices);
					// For example, STMDB SP!, {R0, LR} with SP=16380 stores LR at 16376 and R0 at
					// 16372, and then SP becomes 16372.
					int addr = CPU.getValue(ra);
					for (String rx : rD) {
						addr += preOffset;
						int val = CPU.getValue(rx);
						RAM.setCell(addr, val);
						addr += postOffset;
					}

					if (writeBack)
						CPU.setValue(ra, addr);
					return;
				}

				return;
			}

			// branch instruction: B
			Scanner sc = toScanner(code);
			String branch = sc.next();
			String label = sc.next();
			// A branch to a label that isn't defined stops the run with an error.
			if (jumpAddresses.get(label) == null)
				throw new ArmSimException("invalid label: " + label);

			// ALWAYS branches
			if (branch.equals("BL") || branch.equals("BAL")) {
				// BL stores the return address in LR
				if (branch.equals("BL")) {
					int pc = CPU.getValue("PC");
					// PC already points past the BL, so LR gets the return address. For example, a
					// BL at PC 12 sets LR to 16.
					CPU.setValue("LR", pc);
				}
			}
			// branch conditions
			else if (branch.equals("BEQ") && CPU.getStatus("Z")
					|| branch.equals("BNE") && !CPU.getStatus("Z")
					|| branch.equals("BLT") && !CPU.getStatus("Z") && CPU.getStatus("N")
					|| branch.equals("BLE") && (CPU.getStatus("Z") || CPU.getStatus("N"))
					|| branch.equals("BGT") && !CPU.getStatus("Z") && !CPU.getStatus("N")
					|| branch.equals("BGE") && (CPU.getStatus("Z") || !CPU.getStatus("N")))
				;
			else
				return;
			// A label with no code after it still maps to -1. Jumping there leaves the PC with no
			// source line, so the next step ends the run.
			int target = jumpAddresses.get(label);
			CPU.setPC(target);
		} catch (ArmSimException e) {
			// ArmSimException has already updated the GUI, so it is rethrown unchanged.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// Other failures, such as a bad number, an unknown register or missing tokens, become
			// ArmSimException tied to the current line.
			throw new ArmSimException("unexpected run-time error");
		}
	}

	private Scanner toScanner(String code) {
		// Replaces , # = ! [ ] { } with spaces, so "LDR R0, [R1, #4]" scans as LDR, R0, R1 and 4.
		// A minus sign stays, so "-4" remains one token.
		final String scanPatternRE = "[,#=\\!\\[\\]\\{\\}]";
		String clean = code.replaceAll(scanPatternRE, " ");
		return new Scanner(clean);
	}

	// =============================================================================
	private static String formatFiveDigits(int value) {
		// Zero-pads to at least five characters. For example, 42 gives "00042", -7 gives "-0007",
		// and 123456 stays "123456".
		return String.format("%05d", value);
	}

	/**
	 * Both bounds are inclusive, so (50, 75) yields one of 26 values.
	 */
	private static int getRandomInt(int min, int max) {
		Random random = new Random();
		return random.nextInt(max - min + 1) + min;
	}

	// Main method to launch the application
	public static void main(String[] args) {
		// The look and feel is set before any component exists. If that fails, the error is
		// printed and the default stays. The GUI is then built on the event dispatch thread.
		try {
			// set cross-platform look and feel
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		SwingUtilities.invokeLater(ArmSim::new); // create the GUI on the event dispatch thread
	}
}
