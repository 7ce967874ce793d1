/*
 * Runs the tracing window, where up to 16 volumes are loaded into a 4x4 grid. Cell 0 supplies the
 * header that every other cell must match and the PositionTracker that maps voxels to display
 * pixels. Traces live in permregion, and region holds each one's polygon for the plane and view
 * shown. A change of plane, orientation, flip, magnification or interpolation commits cell 0's
 * edits, then refreshView re-renders the cells, rebuilds region, places the ortho frames and
 * redraws. The end point of the live trace feeds orthoize, which moves the ortho planes and lists
 * each cell's value there. Traces are saved and loaded as serialized trace files, merged by
 * structure name, exported as UCF text and measured through Ucf for the two analyzer tables.
 */
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

/**
 * The main window: a 4x4 grid of volumes shown on the plane that slot 0 is traced on, the
 * traces, the structures, and the tools that act on them. OrthoFrame1 and OrthoFrame2 show the
 * two orthogonal planes through the voxel under the cursor.
 */
public class MultiTracer extends Frame {
	/** version written at the head of a trace file */
	static final double TRACE_FILE_VERSION = 4.0;

	// traces: region[i] is permregion[i] as shown on the plane, or null when it is not shown there
	LabelledPolygon[] region = new LabelledPolygon[10];
	/**
	 * Only the first regionindex slots are in use; a slot may hold null, and every loop over
	 * traces checks for it.
	 */
	PermanentPolygon[] permregion = new PermanentPolygon[10];
	/**
	 * The count of traces, and also the index of the slot that holds the trace being drawn, which
	 * paint reads as region[regionindex].
	 */
	short regionindex = 0;
	/**
	 * Index of the trace that Paste Selected Trace copies; appendTrace moves it to the newest
	 * trace.
	 */
	int selectedregionindex = 0;
	/**
	 * newimage chooses in paint between a full redraw and drawing just the newest segment;
	 * contoursNeedSaving is set by each change to the traces and cleared only by a completed save
	 * or a load.
	 */
	boolean traceon = false, newimage = true, polygondone = true, contoursNeedSaving = false,
			warnAboutMultipleTraces = true, restrictDisplay = false;
	/**
	 * 1 freehand, 2 tablet, 3 polygon, as set by setMouseAdapter; with 3 the canvas also marks
	 * each vertex of the live trace.
	 */
	int tracification = 1;
	/**
	 * genesis, start and end are set by the mouse adapters; start and end bound the segment paint
	 * draws, and end is the cursor position that orthoize reads.
	 */
	private int genesisX, genesisY, startX, startY, endX, endY;

	// view
	PositionTracker tracker;
	/** the origin of the image grid in the coordinates of the drawing canvas' mouse events */
	final Insets insets = new Insets(0, 0, 0, 0);
	/**
	 * Declared before scrollPane because the ImageScrollPane constructor adds drawingCanvas, which
	 * must already be assigned when that field initializer runs.
	 */
	final DrawingCanvas drawingCanvas = new DrawingCanvas();
	final ImageScrollPane scrollPane = new ImageScrollPane();
	int drawingCanvasCursorType = Cursor.CROSSHAIR_CURSOR;
	final MultiTracer thisthisthis = this;
	/**
	 * Indexes orientationItems: orientation / 2 is the axis (0 axial, 1 coronal, 2 sagittal), and
	 * an odd value means the plane's axes are swapped.
	 */
	int orientation = 0;
	/**
	 * Only element 0 is written here, from the Interpolation menu, as 0 nearest neighbour, 1
	 * bilinear, 2 Fourier.
	 */
	int[] selectedinterp = {0, 0, 0};
	/**
	 * Cell c sits at column c % 4 and row c / 4 of the grid; ovolume[c] is read only where
	 * ofileisloaded[c] is true.
	 */
	final DataVolumes[] ovolume = new DataVolumes[16];
	final boolean[] ofileisloaded = new boolean[16];
	private boolean flipx = false, flipy = false;
	/**
	 * Indexed by selectedMagItem in the same order as magChoices.
	 */
	private final double[] magnification = {1, 1.5, 2, 3, 4, 5};
	private int selectedMagItem = 0;
	private double dx, dy, dz;

	// structures: [orientation/2][structure]
	String[][] structureNames = {{"Structure", "Exterior"}, {"Structure", "Exterior"}, {"Structure", "Exterior"}};
	/**
	 * Rows run parallel to structureNames, so a trace's structure index picks its colour on the
	 * current axis.
	 */
	Color[][] structureColors = {{Color.yellow, Color.cyan}, {Color.yellow, Color.cyan}, {Color.yellow, Color.cyan}};
	/**
	 * Parallel to structureNames; a null entry means that structure has no UCF file chosen yet, so
	 * exportUcf asks for one.
	 */
	File[][] ucfFiles = new File[3][2];
	final StructureComboBox structureComboBox;

	// tools
	final WandFrame wandFrame = new WandFrame();
	final TracingState tracingState = new TracingState();
	final JTextArea pointArea = new JTextArea(6, 24);
	final JTabbedPane scalingPane = new JTabbedPane();
	final ScalingPanel masterScalingPanel;
	final CheckboxMenuItem selectFreehandAdapter = new CheckboxMenuItem("Freehand", true);
	final CheckboxMenuItem selectTabletAdapter = new CheckboxMenuItem("Tablet");
	final CheckboxMenuItem selectPolygonAdapter = new CheckboxMenuItem("Polygon");
	final EditPointMenu editPointMenu;
	String editPointMode = "No choice";
	/**
	 * One of "Freehand", "Tablet" or "Polygon"; any other value falls through to the freehand
	 * adapter in setMouseAdapter.
	 */
	private String whichMouseAdapterIsChoosen = "Freehand";
	private final FreehandMouseInputAdapter freehandAdapter;
	private final TabletMouseInputAdapter tabletAdapter;
	private final PolygonMouseInputAdapter polygonAdapter;
	private final EditPointKeyAdapter editPointKeyAdapter;
	private final PolygonKeyAdapter polygonKeyAdapter;
	/**
	 * Remembered so setMouseAdapter can detach the previous adapter before attaching the new one.
	 */
	private MultitracerMouseInputAdapter currentAdapter;
	final OrthoFrame1 orthoFrame1;
	final OrthoFrame2 orthoFrame2;

	/**
	 * Order matches the orientation number, so item i checked means orientation i.
	 */
	private final CheckboxMenuItem[] orientationItems = {new CheckboxMenuItem("Axial (Z)"),
			new CheckboxMenuItem("Axial, Axes Swapped"), new CheckboxMenuItem("Coronal (Y)"),
			new CheckboxMenuItem("Coronal, Axes Swapped"), new CheckboxMenuItem("Sagittal (X)"),
			new CheckboxMenuItem("Sagittal, Axes Swapped")};
	private final CheckboxMenuItem flx = new CheckboxMenuItem("Flip Display Horizontal");
	private final CheckboxMenuItem fly = new CheckboxMenuItem("Flip Display Vertical");
	private final CheckboxMenuItem[] magChoices = {new CheckboxMenuItem("X 1"), new CheckboxMenuItem("X 1.5"),
			new CheckboxMenuItem("X 2"), new CheckboxMenuItem("X 3"), new CheckboxMenuItem("X 4"),
			new CheckboxMenuItem("X 5")};
	private final CheckboxMenuItem[] imethods = {new CheckboxMenuItem("Nearest Neighbor"),
			new CheckboxMenuItem("Trilinear"), new CheckboxMenuItem("FFT/Chirp-z")};
	private final CheckboxMenuItem restrictItem = new CheckboxMenuItem("Show Selected Structure Only");
	/**
	 * Start folder of every file dialog, moved to the folder of the last file chosen.
	 */
	private File latestDirectory = new File(System.getProperty("user.dir"));

	public MultiTracer() {
		super("MultiTracer");
		// The menu adds itself to this frame; it is added before the content so that the
		// layout's centre stays the image grid.
		editPointMenu = new EditPointMenu(this);
		// The combo box gets these arrays themselves, so rows replaced here are seen after
		// reformat is called.
		structureComboBox = new StructureComboBox(this, structureNames, structureColors, ucfFiles);
		masterScalingPanel = new ScalingPanel(null, this);
		scalingPane.add("All", masterScalingPanel);

		// All three adapters are built up front and kept; setMouseAdapter only swaps which one
		// listens to the canvas.
		freehandAdapter = new FreehandMouseInputAdapter(this);
		tabletAdapter = new TabletMouseInputAdapter(this);
		polygonAdapter = new PolygonMouseInputAdapter(this);
		// Both key adapters act on the polygon adapter, and they are attached only while polygon
		// input is chosen.
		editPointKeyAdapter = new EditPointKeyAdapter(polygonAdapter);
		polygonKeyAdapter = new PolygonKeyAdapter(polygonAdapter);
		polygonAdapter.setKeyAdapter(polygonKeyAdapter);

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		JPanel side = new JPanel(new BorderLayout());
		side.add(structureComboBox, BorderLayout.NORTH);
		side.add(scalingPane, BorderLayout.CENTER);
		JPanel points = new JPanel(new BorderLayout());
		pointArea.setEditable(false);
		points.add(new JScrollPane(pointArea), BorderLayout.CENTER);
		JButton copy = new JButton("Copy");
		copy.addActionListener(new CopyPointAreaListener(this));
		points.add(copy, BorderLayout.SOUTH);
		side.add(points, BorderLayout.SOUTH);
		add(side, BorderLayout.EAST);

		// The menus must exist before setMouseAdapter, which calls editPointMenu.reset for the
		// default freehand style.
		buildMenus();
		setMouseAdapter();

		// The frames get the ovolume array itself, so cells loaded later are visible to them
		// without a new hand-over.
		orthoFrame1 = new OrthoFrame1(this, ovolume);
		orthoFrame2 = new OrthoFrame2(this, ovolume);

		// Closing goes through quit, so the window stays open when the user cancels the offer to
		// save traces.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		setSize(1000, 760);
	}

	public static void main(String[] args) {
		new MultiTracer().setVisible(true);
	}

	private MenuItem item(Menu menu, String label, ActionListener l) {
		MenuItem mi = new MenuItem(label);
		mi.addActionListener(l);
		menu.add(mi);
		return mi;
	}

	/** Keeps exactly one item of a group checked and returns the index of the checked one. */
	private static int choose(CheckboxMenuItem[] items, Object chosenLabel, int previous) {
		int chosen = previous;
		// A CheckboxMenuItem's ItemEvent carries its label, so matching labels finds the item
		// clicked; with no match the previous choice stands.
		for(int i = 0; i < items.length; i++)
			if(items[i].getLabel().equals(chosenLabel))
				chosen = i;
		// Rechecks the chosen item even when the click unchecked it, so a group is never left with
		// nothing checked.
		for(int i = 0; i < items.length; i++)
			items[i].setState(i == chosen);
		return chosen;
	}

	private void buildMenus() {
		MenuBar mb = new MenuBar();
		Menu file = new Menu("File");
		Menu open = new Menu("Open Into Cell");
		// The loop variable is copied into a final local so each menu item's lambda opens its own
		// cell; the menu shows 1 to 16 for cells 0 to 15.
		for(int c = 0; c < 16; c++) {
			final int cell = c;
			item(open, Integer.toString(c + 1), e -> openInto(cell));
		}
		file.add(open);
		item(file, "Save Volume...", e -> saveVolume());
		item(file, "Save View As TIFF...", e -> {
			if(ofileisloaded[0])
				ovolume[0].saveAsTIFF();
		});
		file.addSeparator();
		item(file, "Load Traces...", e -> {
			File f = chooseFile(false);
			if(f != null)
				loadTraces(f);
		});
		item(file, "Save Traces...", e -> {
			File f = chooseFile(true);
			if(f != null)
				saveTraces(f);
		});
		item(file, "Add Traces...", new StateAdder());
		item(file, "Export UCF", e -> exportUcf());
		file.addSeparator();
		item(file, "Quit", e -> quit());
		mb.add(file);

		Menu view = new Menu("View");
		// With no tracker the 0 is never used, because setPlane returns at once when tracker is
		// null.
		item(view, "Next Plane", e -> setPlane(tracker == null ? 0 : tracker.getPlaneNumber() + 1));
		item(view, "Previous Plane", e -> setPlane(tracker == null ? 0 : tracker.getPlaneNumber() - 1));
		item(view, "First Data Plane", e -> {
			if(ofileisloaded[0])
				setPlane(ovolume[0].getFirstDataPlane());
		});
		item(view, "Last Data Plane", e -> {
			if(ofileisloaded[0])
				setPlane(ovolume[0].getLastDataPlane());
		});
		Menu orient = new Menu("Orientation");
		for(CheckboxMenuItem oi : orientationItems) {
			orient.add(oi);
			// Each item routes through choose, so setOrientation always receives the index of the
			// item clicked.
			oi.addItemListener(e -> setOrientation(choose(orientationItems, e.getItem(), orientation)));
		}
		// Only the starting item is checked here; later states are kept by choose and
		// setOrientation.
		orientationItems[orientation].setState(true);
		view.add(orient);
		view.add(flx);
		// Each flip item passes its new state together with the other axis's stored flip, so one
		// click changes a single axis.
		flx.addItemListener(e -> setFlips(flx.getState(), flipy));
		view.add(fly);
		fly.addItemListener(e -> setFlips(flipx, fly.getState()));
		Menu magnify = new Menu("Magnify");
		for(CheckboxMenuItem mi : magChoices) {
			magnify.add(mi);
			// setMagnification gets the chosen index and also rechecks that item.
			mi.addItemListener(e -> setMagnification(choose(magChoices, e.getItem(), selectedMagItem)));
		}
		magChoices[selectedMagItem].setState(true);
		view.add(magnify);
		Menu interp = new Menu("Interpolation");
		for(CheckboxMenuItem im : imethods) {
			interp.add(im);
			im.addItemListener(e -> setInterpolation(choose(imethods, e.getItem(), selectedinterp[0])));
		}
		imethods[selectedinterp[0]].setState(true);
		view.add(interp);
		mb.add(view);

		Menu trace = new Menu("Trace");
		for(CheckboxMenuItem si : tracingState.items) {
			trace.add(si);
			si.addItemListener(tracingState);
		}
		// Starts in state 1, plain tracing, and checks the Trace item.
		tracingState.turnOnTracing(false);
		trace.addSeparator();
		// One listener serves all three input items; it is the one that reports the chosen style
		// back to this frame.
		MouseAdapterItemListener adapterListener = new MouseAdapterItemListener(this);
		for(CheckboxMenuItem ai : new CheckboxMenuItem[] {selectFreehandAdapter, selectTabletAdapter, selectPolygonAdapter}) {
			trace.add(ai);
			ai.addItemListener(adapterListener);
		}
		trace.addSeparator();
		item(trace, "Paste Selected Trace", new TracePaster());
		item(trace, "Select All", new AllSelecter());
		trace.add(restrictItem);
		// Reshowing regions is needed because getLabelledPolygon gets restrictDisplay and may
		// return null for other structures.
		restrictItem.addItemListener(e -> {
			restrictDisplay = restrictItem.getState();
			refreshRegions();
			drawingCanvas.repaint();
		});
		item(trace, "Add Structure...", structureComboBox.getStructureNameAdder());
		mb.add(trace);

		Menu tools = new Menu("Tools");
		item(tools, "Contour Analyzer", new ContourAnalyzer());
		item(tools, "Contour Analyzer 2D", new ContourAnalyzer2D());
		item(tools, "Clear To End", e -> clear(true));
		item(tools, "Clear From Start", e -> clear(false));
		item(tools, "Magic Wand Settings", e -> wandFrame.setVisible(true));
		mb.add(tools);
		setMenuBar(mb);
	}

	// ------------------------------------------------------------------ points of the live trace
	void setGenesisX(int x) { genesisX = x; }
	void setGenesisY(int y) { genesisY = y; }
	void setStartX(int x) { startX = x; }
	void setStartY(int y) { startY = y; }
	void setEndX(int x) { endX = x; }
	void setEndY(int y) { endY = y; }
	int getGenesisX() { return genesisX; }
	int getGenesisY() { return genesisY; }
	int getStartX() { return startX; }
	int getStartY() { return startY; }
	int getEndX() { return endX; }
	int getEndY() { return endY; }

	/** The voxel under the cursor, by axis p = orientation/2: p=0 (x, y, z), p=1 (z, x, y), p=2 (y, z, x). */
	double getDX() { return dx; }
	double getDY() { return dy; }
	double getDZ() { return dz; }

	/**
	 * Redraws the image grid; while a trace is being made (newimage false) only its newest
	 * segment is drawn.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		// getGraphics is null until the canvas is displayable, so nothing is drawn before the
		// window is shown.
		Graphics cg = drawingCanvas.getGraphics();
		if(cg == null)
			return;
		// The segment branch avoids a full redraw for each mouse move, drawing in the selected
		// structure's colour for the current axis.
		if(newimage) {
			drawingCanvas.paint(cg);
		} else {
			cg.setColor(structureColors[orientation / 2][structureComboBox.getSelectedIndex()]);
			cg.drawLine(startX, startY, endX, endY);
		}
		cg.dispose();
	}

	// ------------------------------------------------------------------ volumes
	private void openInto(int cell) {
		// Several files can be picked at once, and each becomes a channel of one volume in the
		// chosen cell.
		JFileChooser chooser = new JFileChooser(latestDirectory);
		chooser.setMultiSelectionEnabled(true);
		FileFilter analyze = new ExtensionFileFilter(".hdr", "ANALYZE (.hdr, .hdr.gz)", true);
		FileFilter imageJ = new ExtensionFileFilter(null, "Any file ImageJ reads", false);
		FileFilter raw = new ExtensionFileFilter(null, "Raw volume (ImageJ import dialog)", false);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(analyze);
		chooser.addChoosableFileFilter(new ExtensionFileFilter(".img", "ANALYZE (.img, .img.gz)", true));
		chooser.addChoosableFileFilter(new ExtensionFileFilter(".mnc", "MINC (.mnc)", false));
		chooser.addChoosableFileFilter(new ExtensionFileFilter(".minc", "MINC (.minc)", false));
		chooser.addChoosableFileFilter(imageJ);
		chooser.addChoosableFileFilter(raw);
		chooser.setFileFilter(analyze);
		ChooserHeaderPanel headerPanel = new ChooserHeaderPanel(chooser);
		ChooserURLButton urlButton = new ChooserURLButton(chooser);
		headerPanel.add(urlButton);
		chooser.setAccessory(headerPanel);
		final int answer = chooser.showOpenDialog(this);
		// A URL set through the accessory button wins over the dialog's answer and is loaded
		// through ImageJ as the label of its own cell.
		if(urlButton.theURL != null) {
			loadVolume(cell, new String[] {urlButton.theURL}, true, false, urlButton.theURL);
			return;
		}
		if(answer != JFileChooser.APPROVE_OPTION)
			return;
		File[] files = chooser.getSelectedFiles();
		// Some choosers return an empty array for a single pick, so the single selected file is
		// used instead.
		if(files.length == 0)
			files = new File[] {chooser.getSelectedFile()};
		latestDirectory = files[0].getParentFile();
		// The ImageJ and raw filters send the full path; the other filters send a name for
		// DataVolumes built from the path.
		final boolean useImageJ = chooser.getFileFilter() == imageJ || chooser.getFileFilter() == raw;
		String[] names = new String[files.length];
		for(int i = 0; i < files.length; i++) {
			names[i] = files[i].getPath();
			// ANALYZE names lose their extension: ".gz" means a 7-character ending such as
			// ".hdr.gz", otherwise 4 characters, so "/d/head.img.gz" and "/d/head.hdr" both become
			// "/d/head". MINC names keep theirs.
			if(!useImageJ && !names[i].endsWith(".mnc") && !names[i].endsWith(".minc"))
				names[i] = names[i].substring(0, names[i].length() - (names[i].endsWith(".gz") ? 7 : 4));
		}
		// The first file's name labels the cell in the point list and in trace files.
		loadVolume(cell, names, useImageJ, chooser.getFileFilter() == raw, files[0].getName());
	}

	/**
	 * Loads the files as the channels of one volume into a cell of the grid. Cell 0 is the one
	 * traced and edited and must be loaded first; every loaded cell has the same header.
	 * A file that cannot be read gives a message. Returns whether the volume was loaded.
	 */
	boolean loadVolume(int cell, String[] names, boolean useImageJ, boolean importPlugin, String label) {
		// Cell 0's header is the reference every other cell is checked against, so no other cell
		// can be filled before it.
		if(cell != 0 && !ofileisloaded[0]) {
			JOptionPane.showMessageDialog(this, "Load a volume into cell 1 first");
			return false;
		}
		DataVolumes loaded;
		try {
			loaded = new DataVolumes(names, this, this, label, useImageJ, importPlugin);
		} catch(IOException | RuntimeException e) {
			JOptionPane.showMessageDialog(this, "The volume was not loaded:\n" + e.getMessage());
			return false;
		} catch(OutOfMemoryError e) {
			JOptionPane.showMessageDialog(this, "The file was not loaded because Java\nran out of memory");
			return false;
		}
		// The new volume is checked against each loaded cell except the one it replaces, so a cell
		// can be reloaded with a differently shaped volume only when it is the sole loaded cell.
		for(int c = 0; c < 16; c++) {
			if(c != cell && ofileisloaded[c] && !ovolume[c].myheader[0].matches(loaded.myheader[0])) {
				loaded.clean();
				JOptionPane.showMessageDialog(this, "The header of " + label + " does not match that of cell " + (c + 1));
				return false;
			}
		}
		// Edits are committed only after all checks pass, so a failed load leaves cell 0 and its
		// pending erasures as they were.
		commitEdits();
		if(ovolume[cell] != null)
			ovolume[cell].clean();
		ovolume[cell] = loaded;
		ofileisloaded[cell] = true;
		masterScalingPanel.addDataVolume(loaded);
		// Only cell 0 rebuilds the tracker, starting at plane 0 with the stored orientation, flips
		// and magnification; the old tracker is handed over to the new one.
		if(cell == 0)
			tracker = new PositionTracker(loaded.myheader[0], 0, orientation, flipx, flipy, false,
					magnification[selectedMagItem], tracker);
		// Re-rendering all cells matters here because they all share the tracker that may just
		// have been replaced.
		refreshView();
		orthoFrame1.touchVolume(cell);
		orthoFrame2.touchVolume(cell);
		return true;
	}

	/** Writes the erasures of the plane shown back to the traced volume. */
	private void commitEdits() {
		// Every change of view calls this first, so erasures on the plane being left are not lost
		// when cell 0 renders another plane.
		if(ofileisloaded[0])
			ovolume[0].out();
	}

	/** Re-renders every loaded cell and both ortho frames from the volumes. */
	private void refreshView() {
		// Each loaded cell is given the current tracker before it renders, so all 16 cells show
		// the same plane and view.
		for(int c = 0; c < 16; c++) {
			if(ofileisloaded[c]) {
				ovolume[c].setTracker(0, tracker);
				ovolume[c].in(0);
			}
		}
		refreshRegions();
		arrangeWindows();
		orthoize();
		drawingCanvas.repaint();
	}

	/** Brings region[] in line with permregion[] for the plane and view shown. */
	void refreshRegions() {
		// Only the used slots are rebuilt; slot regionindex, the live trace, is left alone.
		for(int i = 0; i < regionindex; i++)
			region[i] = permregion[i] == null || tracker == null ? null
					: permregion[i].getLabelledPolygon(restrictDisplay, structureComboBox.getSelectedIndex(),
							tracker.getPlaneNumber(), tracker, insets.left, insets.top);
	}

	void recomputeContrast() {
		// Committing before re-rendering keeps erasures on the shown plane while the new contrast
		// is applied.
		commitEdits();
		refreshView();
	}

	void setPlane(int plane) {
		// The plane is not checked here; the tracker receives whatever number the menus compute,
		// including -1 from Previous Plane on plane 0.
		if(tracker == null)
			return;
		commitEdits();
		tracker.setPlaneNumber(plane);
		refreshView();
	}

	void setOrientation(int o) {
		// Menu states are fixed before the early return, so clicking the checked item leaves it
		// checked and changes nothing else.
		orientationItems[orientation].setState(false);
		orientationItems[o].setState(true);
		if(o == orientation)
			return;
		commitEdits();
		orientation = o;
		structureComboBox.reformat();
		if(tracker != null)
			tracker.changeOrientation(ovolume[0].myheader[0], o);
		orthoFrame1.setOrientation(o);
		orthoFrame2.setOrientation(o);
		refreshView();
	}

	void setFlips(boolean horizontal, boolean vertical) {
		// The flips are stored even with no volume loaded, and loadVolume passes them to the first
		// tracker.
		flipx = horizontal;
		flipy = vertical;
		flx.setState(horizontal);
		fly.setState(vertical);
		if(tracker == null)
			return;
		commitEdits();
		tracker.changeFlipx(horizontal);
		tracker.changeFlipy(vertical);
		refreshView();
	}

	void setMagnification(int item) {
		// The item is stored without a tracker so the first loaded volume uses it.
		selectedMagItem = item;
		magChoices[item].setState(true);
		if(tracker == null)
			return;
		commitEdits();
		tracker.changeMagnification(magnification[item]);
		refreshView();
	}

	void setInterpolation(int method) {
		// Unlike the other view changes this does not need a tracker; refreshView with nothing
		// loaded only relays out and repaints.
		selectedinterp[0] = method;
		imethods[method].setState(true);
		commitEdits();
		refreshView();
	}

	private void clear(boolean toEnd) {
		// Edits are committed before clearing so the clear acts on the volume as currently edited,
		// and refreshView then shows the result.
		if(!ofileisloaded[0])
			return;
		commitEdits();
		if(toEnd)
			ovolume[0].clearToEnd();
		else
			ovolume[0].clearFromStart();
		refreshView();
	}

	/** Puts the ortho frames beside this window, each as high as its image and wide enough for it and its menus. */
	void arrangeWindows() {
		// The scroll bars are refitted first, because the grid size follows the tracker's width
		// and height.
		scrollPane.updateScrollbars();
		int x = getX() + getWidth(), y = getY();
		for(Frame f : new Frame[] {orthoFrame1, orthoFrame2}) {
			if(f == null)
				continue;
			// A frame without a tracker has nothing to show yet and keeps its place, and a frame
			// not yet built is skipped too.
			PositionTracker t = f == orthoFrame1 ? orthoFrame1.tracker : orthoFrame2.tracker;
			if(t == null)
				continue;
			if(!f.isVisible())
				f.setVisible(true);
			Insets in = f.getInsets();
			// A rough width for the menu bar: 20 pixels per menu label plus the frame's side
			// insets and 8.
			int menus = in.left + in.right + 8;
			for(int m = 0; m < f.getMenuBar().getMenuCount(); m++)
				menus += f.getFontMetrics(f.getMenuBar().getFont()).stringWidth(f.getMenuBar().getMenu(m).getLabel()) + 20;
			// The width never shrinks below the frame's current width, while the height is exactly
			// the image plus insets.
			final int w = Math.max(Math.max(t.getWidth() + in.left + in.right, menus), f.getWidth()), h = t.getHeight() + in.top + in.bottom;
			if(f.getX() != x || f.getY() != y || f.getWidth() != w || f.getHeight() != h)
				f.setBounds(x, y, w, h);
			// The second frame is stacked below the first, both against the right edge of this
			// window.
			y += h;
		}
	}

	/**
	 * The cursor moved: works out the voxel under it, moves the ortho planes there and shows the
	 * values of every loaded cell at that voxel; then the ortho frames are drawn again.
	 */
	void orthoize() {
		// Nothing is worked out until cell 0 and its tracker exist, since the voxel comes from
		// cell 0's view.
		if(!ofileisloaded[0] || tracker == null)
			return;
		// Adding the scroll values turns a canvas point into a point of the whole unscrolled grid.
		final int xc = getEndX() - insets.left + scrollPane.getHValue();
		final int yc = getEndY() - insets.top + scrollPane.getVValue();
		final int w = tracker.getWidth(), h = tracker.getHeight();
		// Each cell takes w + 1 pixels with a one-pixel gap; with w = 100 and xc = 205 the column
		// is 205 / 101 = 2 and x = 205 % 101 = 3, while xc = 100 lands on the gap and is ignored.
		if(xc >= 0 && yc >= 0 && xc / (1 + w) <= 3 && yc / (1 + h) <= 3 && xc % (1 + w) < w && yc % (1 + h) < h)
			showVoxel(xc % (1 + w), yc % (1 + h));
		// The ortho frames redraw even when the cursor is off every cell, and then they keep the
		// last voxel shown.
		orthoFrame1.orthoize();
		orthoFrame2.orthoize();
	}

	/** The voxel at (xin, yin) of a cell becomes the cursor's. */
	private void showVoxel(int xin, int yin) {
		// When boundsx[0] is non-zero x is counted back from it, then divided by the display
		// scale; with boundsx[0] = 200, xin = 10 and scale_x = 2 the column is (200 - 10 - 1) / 2
		// = 94.
		final short column = (short) ((tracker.boundsx[0] == 0 ? xin : tracker.boundsx[0] - xin - 1) / tracker.scale_x);
		final short row = (short) ((tracker.boundsy[0] == 0 ? yin : tracker.boundsy[0] - yin - 1) / tracker.scale_y);
		final short plane = tracker.getPlaneNumber();
		// An odd orientation swaps the axes, so there the display column is the data row.
		final int u = orientation % 2 == 0 ? column : row, v = orientation % 2 == 0 ? row : column;
		dx = orientation / 2 == 1 ? v : u;
		dy = orientation / 2 == 1 ? u : v;
		dz = plane;
		// orthoFrame1 is moved to plane dy and orthoFrame2 to plane dx, each frame keeping its own
		// tracker.
		if(orthoFrame1.tracker != null)
			orthoFrame1.tracker.setPlaneNumber((int) dy);
		if(orthoFrame2.tracker != null)
			orthoFrame2.tracker.setPlaneNumber((int) dx);
		int[] xyz = new int[3];
		// Turns the (dx, dy, dz) order of the axis shown back into x, y, z; for axis 1, dy goes to
		// x, dz to y and dx to z.
		xyz[(3 - orientation / 2) % 3] = (int) dx;
		xyz[(4 - orientation / 2) % 3] = (int) dy;
		xyz[(5 - orientation / 2) % 3] = (int) dz;
		StringBuilder sb = new StringBuilder("x " + xyz[0] + "  y " + xyz[1] + "  z " + xyz[2]);
		for(int c = 0; c < 16; c++) {
			if(!ofileisloaded[c])
				continue;
			ovolume[c].showGraph(plane, row, column);
			// The value is masked by the cell's bit depth so it reads as unsigned, 8-bit as 0..255
			// and otherwise 0..65535.
			final int value = ovolume[c].getValueAt(row, column);
			sb.append("\n").append(c + 1).append(" ").append(ovolume[c].label).append(": ")
					.append(ovolume[c].myheader[0].bits == 8 ? value & 0xff : value & 0xffff);
		}
		pointArea.setText(sb.toString());
	}

	private void saveVolume() {
		// Only cell 0, the edited volume, can be saved, and its edits are committed first.
		if(!ofileisloaded[0])
			return;
		File f = chooseFile(true);
		if(f == null)
			return;
		commitEdits();
		String name = f.getPath();
		// A chosen ".hdr" or ".img" name is cut to its base before SaveFile, so "a.img" and "a"
		// both go to the base name "a".
		if(name.endsWith(".hdr") || name.endsWith(".img"))
			name = name.substring(0, name.length() - 4);
		try {
			ovolume[0].SaveFile(new File(name), this);
		} catch(IOException e) {
			JOptionPane.showMessageDialog(this, "The volume was not saved:\n" + e.getMessage());
		}
	}

	private File chooseFile(boolean save) {
		// A cancelled or closed dialog returns null, and latestDirectory moves only on approval.
		JFileChooser chooser = new JFileChooser(latestDirectory);
		final int answer = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if(answer != JFileChooser.APPROVE_OPTION)
			return null;
		latestDirectory = chooser.getSelectedFile().getParentFile();
		return chooser.getSelectedFile();
	}

	// ------------------------------------------------------------------ input styles
	void setEditPointMode(String mode) {
		editPointMode = mode;
	}

	void setWhichMouseAdapterIsChoosen(String name) {
		whichMouseAdapterIsChoosen = name;
	}

	/** Joins the chosen input style to the drawing canvas. */
	void setMouseAdapter() {
		// The old adapter is detached first so that only one adapter receives the canvas's events.
		if(currentAdapter != null) {
			drawingCanvas.removeMouseListener(currentAdapter);
			drawingCanvas.removeMouseMotionListener(currentAdapter);
		}
		// Both key adapters are removed each time, so switching styles never attaches them twice;
		// removing one that is not attached does nothing.
		drawingCanvas.removeKeyListener(editPointKeyAdapter);
		drawingCanvas.removeKeyListener(polygonKeyAdapter);
		if(whichMouseAdapterIsChoosen.equals("Polygon")) {
			currentAdapter = polygonAdapter;
			// Polygon input uses keys as well, which reach the canvas because it takes focus on
			// each mouse press.
			tracification = 3;
			drawingCanvas.addKeyListener(editPointKeyAdapter);
			drawingCanvas.addKeyListener(polygonKeyAdapter);
		} else {
			// Leaving polygon input resets the edit point menu.
			editPointMenu.reset();
			currentAdapter = whichMouseAdapterIsChoosen.equals("Tablet") ? tabletAdapter : freehandAdapter;
			tracification = whichMouseAdapterIsChoosen.equals("Tablet") ? 2 : 1;
		}
		drawingCanvas.addMouseListener(currentAdapter);
		drawingCanvas.addMouseMotionListener(currentAdapter);
	}

	// ------------------------------------------------------------------ structures and traces
	void adaptToStructureSelection(int index) {
		// The shown set depends on the selected structure only through refreshRegions and
		// restrictDisplay, so it is rebuilt before the repaints.
		refreshRegions();
		drawingCanvas.repaint();
		orthoFrame1.repaint();
		orthoFrame2.repaint();
	}

	/** Adds a trace, shown if it lies on the plane shown, and makes it the selected one. */
	void appendTrace(PermanentPolygon pp) {
		// A trace not on the plane shown, or hidden by restrictDisplay, is kept with a null region
		// slot.
		permregion[regionindex] = pp;
		region[regionindex] = tracker == null ? null : pp.getLabelledPolygon(restrictDisplay,
				structureComboBox.getSelectedIndex(), tracker.getPlaneNumber(), tracker, insets.left, insets.top);
		selectedregionindex = regionindex;
		regionindex++;
		// Growing once the last slot is filled keeps region[regionindex], the live trace slot,
		// inside both arrays; after the tenth trace both grow from 10 to 20.
		if(regionindex == permregion.length) {
			permregion = Arrays.copyOf(permregion, permregion.length + 10);
			region = Arrays.copyOf(region, region.length + 10);
		}
		contoursNeedSaving = true;
		// Forces a full redraw on the next paint instead of a single segment.
		newimage = true;
	}

	/**
	 * Warns, unless told not to, when the newest trace is a second one of its structure on the
	 * plane shown; the box "Don't show this message again" reports to the given listener.
	 */
	private void warnIfNotUnique(ActionListener dontShowListener) {
		// Only traces shown on this plane are compared, so traces on other planes or hidden by
		// restrictDisplay never raise the warning.
		final LabelledPolygon newest = region[regionindex - 1];
		if(newest == null || !warnAboutMultipleTraces)
			return;
		for(int i = 0; i < regionindex - 1; i++) {
			if(region[i] != null && region[i].getIndex() == newest.getIndex()) {
				final JPanel message = new JPanel(new GridLayout(2, 1));
				message.add(new JLabel("You now have more than one trace for this structure on this plane"));
				JCheckBox dontShow = new JCheckBox("Don't show this message again");
				dontShow.addActionListener(dontShowListener);
				message.add(dontShow);
				// The dialog runs on its own thread, so the caller goes on to repaint without
				// waiting for it.
				new Thread(() -> JOptionPane.showMessageDialog(thisthisthis, message)).start();
				return;
			}
		}
	}

	/** Writes the trace file: version, image, person, header, structures, then the traces. */
	void saveTraces(File f) {
		// The header written comes from cell 0, which is why a volume must be loaded first.
		if(!ofileisloaded[0]) {
			JOptionPane.showMessageDialog(this, "Traces are saved with the header of the volume in cell 1: load one first");
			return;
		}
		// The write order here is the read order of TraceFile, and the two must change together.
		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeDouble(TRACE_FILE_VERSION);
			out.writeObject(ovolume[0].label);
			out.writeObject(System.getProperty("user.name"));
			out.writeObject(ovolume[0].myheader[0].getHeader());
			out.writeObject(structureNames);
			out.writeObject(structureColors);
			// The count is written apart from the array because the array has spare null slots
			// past it.
			out.writeShort(regionindex);
			out.writeObject(permregion);
			// Cleared only when no write threw, so a failed save still counts as unsaved.
			contoursNeedSaving = false;
		} catch(IOException e) {
			JOptionPane.showMessageDialog(this, "The traces were not saved:\n" + e.getMessage());
		}
	}

	/** The contents of a trace file. */
	static class TraceFile {
		double version;
		String image, person;
		Header header;
		String[][] names;
		Color[][] colours;
		short count;
		PermanentPolygon[] traces;

		/**
		 * The stream is closed whether or not reading fails, and a wrong type surfaces as
		 * ClassCastException, which both callers catch.
		 */
		TraceFile(File f) throws IOException, ClassNotFoundException {
			try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
				version = in.readDouble();
				// Only versions 1 to 3 are refused; any other version number is read with the
				// current layout.
				if(version == 1.0 || version == 2.0 || version == 3.0)
					throw new IOException("This trace file was saved in an older format that is incompatible with this program");
				image = (String) in.readObject();
				person = (String) in.readObject();
				header = (Header) in.readObject();
				names = (String[][]) in.readObject();
				colours = (Color[][]) in.readObject();
				count = in.readShort();
				traces = (PermanentPolygon[]) in.readObject();
			}
		}
	}

	/** Offers to save unsaved traces; false when the user cancels. */
	private boolean offerToSaveTraces() {
		if(!contoursNeedSaving)
			return true;
		final int answer = JOptionPane.showConfirmDialog(this, "Save the traces first?", "Unsaved traces",
				JOptionPane.YES_NO_CANCEL_OPTION);
		// Closing the dialog counts as cancel, and so does choosing Yes and then cancelling the
		// file dialog.
		if(answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
			return false;
		if(answer == JOptionPane.YES_OPTION) {
			File f = chooseFile(true);
			if(f == null)
				return false;
			saveTraces(f);
		}
		return true;
	}

	/** Replaces the traces and structures with those of a trace file. */
	void loadTraces(File f) {
		// The file's header is checked against cell 0, and its traces are drawn with cell 0's
		// tracker.
		if(!ofileisloaded[0]) {
			JOptionPane.showMessageDialog(this, "An image file must be loaded before traces can be loaded");
			return;
		}
		if(!offerToSaveTraces())
			return;
		TraceFile tf;
		try {
			tf = new TraceFile(f);
		} catch(IOException | ClassNotFoundException | ClassCastException e) {
			JOptionPane.showMessageDialog(this, "The traces were not loaded:\n" + e.getMessage());
			return;
		}
		// A header mismatch only warns, naming the image the traces were saved with, and the
		// traces still load.
		if(!ovolume[0].myheader[0].matches(tf.header))
			JOptionPane.showMessageDialog(this, "The image header does not match the header saved with the traces,\nwhich belonged to " + tf.image);
		// The rows of the shared arrays are replaced in place, and every remembered UCF file is
		// reset to unchosen.
		for(int a = 0; a < 3; a++) {
			structureNames[a] = tf.names[a];
			structureColors[a] = tf.colours[a];
			ucfFiles[a] = new File[tf.names[a].length];
		}
		// region is rebuilt at the file array's length so its slots stay parallel to permregion.
		permregion = tf.traces;
		regionindex = tf.count;
		region = new LabelledPolygon[permregion.length];
		selectedregionindex = 0;
		structureComboBox.reformat();
		refreshRegions();
		contoursNeedSaving = false;
		drawingCanvas.repaint();
		orthoFrame1.repaint();
		orthoFrame2.repaint();
	}

	private void quit() {
		// Cancelling the save offer keeps the program running; otherwise all four windows close
		// and the JVM exits.
		if(!offerToSaveTraces())
			return;
		orthoFrame1.dispose();
		orthoFrame2.dispose();
		wandFrame.dispose();
		dispose();
		System.exit(0);
	}

	// ------------------------------------------------------------------ UCF
	/**
	 * The traces of a structure as UCF text, one level per plane, points in millimetres (voxel
	 * index times voxel size); null when the structure has no traces.
	 */
	String ucfText(int axis, int structure) {
		// Text is built only for traces of the given structure and axis, in voxel indexes, before
		// scaling to millimetres.
		if(!ofileisloaded[0])
			return null;
		final Header2 h = ovolume[0].myheader[0];
		// A fresh unflipped tracker for the axis's first orientation at magnification 1 lets
		// getLabelledPolygon return voxel coordinates with no insets.
		final PositionTracker t = new PositionTracker(h, 0, 2 * axis, false, false, false, 1, null);
		// The TreeMap sorts levels by plane number, so levels come out in rising plane order.
		final Map<Integer, List<LabelledPolygon>> levels = new TreeMap<Integer, List<LabelledPolygon>>();
		for(int q = 0; q < regionindex; q++) {
			// Traces of other structures or axes give null or an empty polygon and are left out.
			LabelledPolygon lp = permregion[q] == null ? null : permregion[q].getLabelledPolygon(structure, t, 0, 0);
			if(lp != null && lp.npoints > 0)
				levels.computeIfAbsent(permregion[q].getPlane(), k -> new ArrayList<LabelledPolygon>()).add(lp);
		}
		if(levels.isEmpty())
			return null;
		// Voxel sizes in x, y, z order, picked per point by the axes array.
		final float[] size = {h.x_size, h.y_size, h.z_size};
		// the axes of the plane's columns, rows and planes: x y z, x z y, y z x
		final int[] axes = axis == 0 ? new int[] {0, 1, 2} : axis == 1 ? new int[] {0, 2, 1} : new int[] {1, 2, 0};
		// The ranges start inverted so the first point sets both ends of each axis.
		final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		StringBuilder body = new StringBuilder();
		for(Map.Entry<Integer, List<LabelledPolygon>> level : levels.entrySet()) {
			// The level number is the plane's position in millimetres along the axis shown, for
			// example plane 10 at 1.5 mm per plane gives 15.0.
			body.append("<level number=>\n").append(level.getKey() * size[axes[2]]).append("\n");
			for(LabelledPolygon lp : level.getValue()) {
				body.append("<point_num=>\n").append(lp.npoints).append("\n<contour_data=>\n");
				for(int k = 0; k < lp.npoints; k++) {
					float[] p = new float[3];
					// On axis 1 the axes are {0, 2, 1}, so the polygon's x is scaled by x_size and
					// its y by z_size, and the plane lands in y.
					p[axes[0]] = lp.xpoints[k] * size[axes[0]];
					p[axes[1]] = lp.ypoints[k] * size[axes[1]];
					p[axes[2]] = level.getKey() * size[axes[2]];
					for(int a = 0; a < 3; a++) {
						min[a] = Math.min(min[a], p[a]);
						max[a] = Math.max(max[a], p[a]);
					}
					body.append(p[0]).append(" ").append(p[1]).append(" ").append(p[2]).append("\n");
				}
			}
			body.append("<end of level>\n");
		}
		// The ranges cover only the points written, and the header counts the levels.
		return "<width=>\n" + t.x_dim + "\n<height=>\n" + t.y_dim + "\n<xrange=>\n" + min[0] + " " + max[0]
				+ "\n<yrange=>\n" + min[1] + " " + max[1] + "\n<zrange=>\n" + min[2] + " " + max[2]
				+ "\n<levels>\n" + levels.size() + "\n" + body + "<end>\n";
	}

	/** Writes each structure that has traces and an exportable name to its UCF file. */
	void exportUcf() {
		// The report holds one line for each file written or failed, and an empty report means
		// nothing was exported.
		StringBuilder report = new StringBuilder();
		for(int a = 0; a < 3; a++) {
			for(int s = 0; s < structureNames[a].length; s++) {
				final String text = ucfText(a, s);
				if(text == null)
					continue;
				File f = ucfFiles[a][s];
				// A structure without a remembered file asks the combo box for one, with
				// overwriting set to ask; a null answer skips the structure.
				if(f == null) {
					structureComboBox.setClobber(StructureComboBox.CLOBBER_ASK);
					f = structureComboBox.getExportableUcfFile(structureNames[a][s]);
				}
				if(f == null)
					continue;
				try(FileWriter w = new FileWriter(f)) {
					w.write(text);
					report.append(f.getPath()).append("\n");
				} catch(IOException e) {
					report.append(f.getPath()).append(": ").append(e.getMessage()).append("\n");
				}
			}
		}
		JOptionPane.showMessageDialog(this, report.length() == 0 ? "No structure was exported" : "Exported:\n" + report);
	}

	/** The UCF measures of a structure's traces; null when it has none or they cannot be read. */
	private Ucf measure(int axis, int structure) {
		// The UCF text is parsed back through Ucf, so each table uses the same millimetre values
		// as an export.
		final String text = ucfText(axis, structure);
		if(text == null)
			return null;
		try {
			Ucf ucf = new Ucf(new StringReader(text));
			return ucf.isValid() ? ucf : null;
		} catch(IOException e) {
			return null;
		}
	}

	/** Puts min and max in slots 4-9 of a row of ten. */
	private static void putExtremes(double[] values, int row, Ucf ucf) {
		// Each row of the flat array has ten slots, so row 3 puts its minimum in slots 34..36 and
		// its maximum in 37..39.
		Vector3D min = ucf.getMin(), max = ucf.getMax();
		values[row * 10 + 4] = min.getX();
		values[row * 10 + 5] = min.getY();
		values[row * 10 + 6] = min.getZ();
		values[row * 10 + 7] = max.getX();
		values[row * 10 + 8] = max.getY();
		values[row * 10 + 9] = max.getZ();
	}

	private static void showTable(String title, AbstractTableModel model) {
		// Each call opens a new window, so earlier tables stay open beside it.
		JFrame frame = new JFrame(title);
		frame.getContentPane().add(new JScrollPane(new JTable(model)));
		frame.pack();
		frame.setVisible(true);
	}

	// ------------------------------------------------------------------ nested classes
	/** The canvas the grid of volumes and the traces are drawn on; the mouse adapters listen to it. */
	class DrawingCanvas extends Canvas {
		/**
		 * An off-screen buffer reused until the canvas changes size; drawing there first keeps the
		 * canvas from flickering.
		 */
		private Image offscreen;

		/**
		 * Focus is taken on each press so that key listeners attached for polygon input receive
		 * keys.
		 */
		DrawingCanvas() {
			setFocusable(true);
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					requestFocusInWindow();
				}
			});
		}

		/**
		 * Skipping the default clear avoids a flash, since paint covers every pixel anyway.
		 */
		public void update(Graphics g) {
			paint(g);
		}

		public void paint(Graphics g) {
			final int w = getWidth(), h = getHeight();
			if(w <= 0 || h <= 0)
				return;
			// The buffer is rebuilt only on a size change; otherwise it is refilled in place.
			if(offscreen == null || offscreen.getWidth(null) != w || offscreen.getHeight(null) != h)
				offscreen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics og = offscreen.getGraphics();
			og.setColor(Color.darkGray);
			og.fillRect(0, 0, w, h);
			if(tracker != null) {
				// A loaded cell whose image is null is skipped rather than drawn.
				for(int cell = 0; cell < 16; cell++) {
					if(!ofileisloaded[cell] || ovolume[cell].im[0] == null)
						continue;
					// Cells are w + 1 by h + 1 apart; with w = 100, cell 5 sits at column 1, so ox
					// = 101 minus the horizontal scroll.
					final int ox = (cell % 4) * (1 + tracker.getWidth()) - scrollPane.getHValue();
					final int oy = (cell / 4) * (1 + tracker.getHeight()) - scrollPane.getVValue();
					og.drawImage(ovolume[cell].im[0], insets.left + ox, insets.top + oy, this);
					paintTraces(og, ox, oy);
				}
				// The slot after the last trace holds the trace being drawn, in canvas
				// coordinates, drawn once and not shifted per cell.
				if(traceon && region[regionindex] != null) {
					final LabelledPolygon live = region[regionindex];
					og.setColor(structureColors[orientation / 2][live.getIndex()]);
					og.drawPolyline(live.xpoints, live.ypoints, live.npoints);
					if(tracification == 3)
						for(int k = 0; k < live.npoints; k++)
							og.fillOval(live.xpoints[k] - 2, live.ypoints[k] - 2, 4, 4);
				}
			}
			og.dispose();
			g.drawImage(offscreen, 0, 0, this);
		}

		/** Draws the traces shown, each point moved by (ox, oy). */
		private void paintTraces(Graphics g, int ox, int oy) {
			// The same traces are drawn over every loaded cell, moved to that cell's place and
			// undone afterwards so later drawing is not shifted.
			g.translate(ox, oy);
			for(int i = 0; i < regionindex; i++) {
				if(region[i] == null)
					continue;
				g.setColor(structureColors[orientation / 2][region[i].getIndex()]);
				g.drawPolygon(region[i]);
			}
			g.translate(-ox, -oy);
		}

		/** Draws the traces shown at the image origin, for a picture of the view. */
		void paintTracesForOthers(Graphics2D g) {
			// Traces keep the insets in their coordinates, so translating by minus the insets puts
			// them at the image origin.
			paintTraces(g, -insets.left, -insets.top);
		}
	}

	/** The drawing canvas with the scroll bars that move the grid under it. */
	class ImageScrollPane extends Panel implements AdjustmentListener {
		/**
		 * These bars are plain scroll values; the canvas never moves, and paint subtracts the
		 * values itself.
		 */
		final Scrollbar hbar = new Scrollbar(Scrollbar.HORIZONTAL), vbar = new Scrollbar(Scrollbar.VERTICAL);

		ImageScrollPane() {
			super(new BorderLayout());
			add(drawingCanvas, BorderLayout.CENTER);
			add(hbar, BorderLayout.SOUTH);
			add(vbar, BorderLayout.EAST);
			hbar.addAdjustmentListener(this);
			vbar.addAdjustmentListener(this);
		}

		int getHValue() {
			return hbar.getValue();
		}

		int getVValue() {
			return vbar.getValue();
		}

		/** Fits the scroll bars to the grid's size and the canvas' size. */
		void updateScrollbars() {
			// The grid is 4 cells plus their gaps and the insets, and 0 with nothing loaded.
			final int gw = tracker == null ? 0 : insets.left + 4 * (1 + tracker.getWidth());
			final int gh = tracker == null ? 0 : insets.top + 4 * (1 + tracker.getHeight());
			final int vw = Math.max(drawingCanvas.getWidth(), 1), vh = Math.max(drawingCanvas.getHeight(), 1);
			// The value is clamped to the largest it can be, so a shrinking grid cannot leave the
			// view past its end; with gw = 404 and vw = 300 the value is at most 104.
			hbar.setValues(Math.min(hbar.getValue(), Math.max(gw - vw, 0)), vw, 0, Math.max(gw, vw));
			vbar.setValues(Math.min(vbar.getValue(), Math.max(gh - vh, 0)), vh, 0, Math.max(gh, vh));
		}

		/**
		 * Refitting after each layout keeps the bars right when the window is resized.
		 */
		public void doLayout() {
			super.doLayout();
			updateScrollbars();
		}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			drawingCanvas.repaint();
		}
	}

	/** What a press on the canvas does: 0 off, 1 trace, 2 trace and merge, 3 erase, 4 replace, 5 wand. */
	class TracingState implements ItemListener {
		/**
		 * Item i is state i, so choose maps a click straight to its state.
		 */
		final CheckboxMenuItem[] items = {new CheckboxMenuItem("Off"), new CheckboxMenuItem("Trace"),
				new CheckboxMenuItem("Trace And Merge"), new CheckboxMenuItem("Erase"),
				new CheckboxMenuItem("Replace"), new CheckboxMenuItem("Magic Wand")};
		private int state = 0;

		int getState() {
			return state;
		}

		void turnOff() {
			setState(0);
		}

		void turnOnTracing(boolean merge) {
			setState(merge ? 2 : 1);
		}

		/**
		 * Also called from code, so the menu checks are kept in step with the state however it
		 * changes.
		 */
		void setState(int s) {
			state = s;
			for(int i = 0; i < items.length; i++)
				items[i].setState(i == s);
			// Choosing the wand opens its settings window.
			if(s == 5)
				wandFrame.setVisible(true);
		}

		public void itemStateChanged(ItemEvent e) {
			// choose keeps the old state when the label matches no item.
			setState(choose(items, e.getItem(), state));
		}
	}

	/**
	 * The magic wand's range. A Shift-click trains it and the sliders follow; moving a slider
	 * sets the range of the volume last clicked and redoes the wand trace made there.
	 */
	class WandFrame extends Frame implements AdjustmentListener {
		/**
		 * An AWT value runs up to maximum minus visible amount, so a visible amount of 1 over
		 * 65536 gives 0..65535.
		 */
		final Scrollbar minimum = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 65536);
		final Scrollbar maximum = new Scrollbar(Scrollbar.HORIZONTAL, 65535, 1, 0, 65536);
		private final Label minLabel = new Label("Minimum 0"), maxLabel = new Label("Maximum 65535");
		/**
		 * Set by any slider move and cleared by clickDisable; the mouse adapters read it.
		 */
		private boolean clickEnabled = false;
		/**
		 * imagex -1 means no wand click yet, so slider moves only update the labels.
		 */
		private int imagex = -1, imagey, traceIndex;
		private short pixelx, pixely;

		WandFrame() {
			super("Magic Wand");
			setLayout(new GridLayout(4, 1));
			add(minLabel);
			add(minimum);
			add(maxLabel);
			add(maximum);
			minimum.addAdjustmentListener(this);
			maximum.addAdjustmentListener(this);
			setSize(300, 160);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					setVisible(false);
				}
			});
		}

		void clickDisable() {
			clickEnabled = false;
		}

		boolean isClickEnabled() {
			return clickEnabled;
		}

		void setWandMinimum(int value) {
			minimum.setValue(value);
			minLabel.setText("Minimum " + minimum.getValue());
		}

		void setWandMaximum(int value) {
			maximum.setValue(value);
			maxLabel.setText("Maximum " + maximum.getValue());
		}

		/**
		 * The maximum is set one past the value for the same reason, so the value itself is
		 * reachable.
		 */
		void setSliderMaximum(int value) {
			minimum.setMaximum(value + 1);
			maximum.setMaximum(value + 1);
		}

		/** Remembers the click of the wand trace about to be added at regionindex. */
		void setClickAttributes(int imagex, int imagey, short pixelx, short pixely) {
			this.imagex = imagex;
			this.imagey = imagey;
			this.pixelx = pixelx;
			this.pixely = pixely;
			// The next appendTrace puts its trace at regionindex, so this index names the wand
			// trace to redo.
			traceIndex = regionindex;
		}

		public void adjustmentValueChanged(AdjustmentEvent e) {
			clickEnabled = true;
			minLabel.setText("Minimum " + minimum.getValue());
			maxLabel.setText("Maximum " + maximum.getValue());
			// The slider acts only after a click whose trace exists (traceIndex below regionindex)
			// and whose cell is loaded; the cell is imagey * 4 + imagex.
			if(imagex < 0 || !ofileisloaded[imagey * 4 + imagex] || traceIndex >= regionindex)
				return;
			DataVolumes volume = ovolume[imagey * 4 + imagex];
			volume.setWand(minimum.getValue(), maximum.getValue());
			PermanentPolygon pp = volume.getPermanentPolygonAt(pixely, pixelx, structureComboBox.getSelectedIndex());
			if(pp == null)
				return;
			// The redone trace replaces the old one in place, so it keeps its index and selection.
			permregion[traceIndex] = pp;
			region[traceIndex] = pp.getLabelledPolygon(restrictDisplay, structureComboBox.getSelectedIndex(),
					tracker.getPlaneNumber(), tracker, insets.left, insets.top);
			contoursNeedSaving = true;
			drawingCanvas.repaint();
		}
	}

	/** A button of the open dialog that reads a URL instead of a file. */
	class ChooserURLButton extends JButton {
		/**
		 * Stays null unless a URL is entered, and openInto reads it after the dialog closes.
		 */
		String theURL = null;

		ChooserURLButton(JFileChooser chooser) {
			super("URL...");
			addActionListener(new UrlInputListener(this, chooser));
		}
	}

	/** The header of the file selected in the open dialog. */
	class ChooserHeaderPanel extends JPanel {
		ChooserHeaderPanel(JFileChooser chooser) {
			super(new GridLayout(0, 2));
			JTextField[] fields = new JTextField[7];
			String[] labels = {"x dim", "y dim", "z dim", "x size", "y size", "z size", "bits"};
			for(int i = 0; i < 7; i++) {
				fields[i] = new JTextField(6);
				fields[i].setEditable(false);
				add(new JLabel(labels[i]));
				add(fields[i]);
			}
			// The fields are refilled each time the chooser's selected file changes.
			chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, new HeaderFileChangeListener(
					this, chooser, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]));
		}
	}

	/** Adds the traces of another trace file to the current ones, each keeping its structure by name. */
	class StateAdder implements ActionListener {
		/**
		 * Added traces are drawn with cell 0's tracker, so a volume must be loaded.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!ofileisloaded[0]) {
				JOptionPane.showMessageDialog(thisthisthis, "An image file must be loaded before traces can be added");
				return;
			}
			JFileChooser chooser = new JFileChooser(latestDirectory);
			JTextField version = new JTextField(12), image = new JTextField(12), person = new JTextField(12);
			JPanel preview = new JPanel(new GridLayout(0, 1));
			for(JTextField field : new JTextField[] {version, image, person}) {
				field.setEditable(false);
				preview.add(field);
			}
			chooser.setAccessory(preview);
			chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY,
					new StateFileChangeListener(this, chooser, version, image, person));
			if(chooser.showOpenDialog(thisthisthis) != JFileChooser.APPROVE_OPTION)
				return;
			// Adding runs before the dialog opens, so the dialog reports a result that has already
			// happened.
			String result = addTraces(chooser.getSelectedFile());
			JDialog dialog = new JDialog(thisthisthis, "Add Traces", true);
			JButton ok = new JButton("OK");
			ok.addActionListener(new DialogCloseListener(this, dialog));
			dialog.getContentPane().add(new JLabel(result), BorderLayout.CENTER);
			dialog.getContentPane().add(ok, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setVisible(true);
		}

		/** Adds the file's traces and says what was done. */
		String addTraces(File f) {
			TraceFile tf;
			try {
				tf = new TraceFile(f);
			} catch(IOException | ClassNotFoundException | ClassCastException ex) {
				return "No traces were added: " + ex.getMessage();
			}
			int added = 0;
			// Only the first count slots are read, and null entries are skipped and not counted.
			for(int q = 0; q < tf.count; q++) {
				PermanentPolygon pp = tf.traces[q];
				if(pp == null)
					continue;
				final int a = pp.getAxis();
				// The name is looked up in the file's own structure list for the trace's axis, so
				// matching is by name and not by index.
				final String name = tf.names[a][pp.getIndex()];
				int s = Arrays.asList(structureNames[a]).indexOf(name);
				// An unknown name is appended to the axis with the file's colour and no UCF file;
				// with the current list ["Structure", "Exterior"], it becomes index 2.
				if(s < 0) {
					s = structureNames[a].length;
					structureNames[a] = Arrays.copyOf(structureNames[a], s + 1);
					structureNames[a][s] = name;
					structureColors[a] = Arrays.copyOf(structureColors[a], s + 1);
					structureColors[a][s] = tf.colours[a][pp.getIndex()];
					ucfFiles[a] = Arrays.copyOf(ucfFiles[a], s + 1);
				}
				// The trace is rebuilt with the local structure index s, and appendTrace marks the
				// traces unsaved.
				appendTrace(new PermanentPolygon(pp, s));
				added++;
			}
			structureComboBox.reformat();
			refreshRegions();
			drawingCanvas.repaint();
			// A header mismatch is reported, but the traces are added anyway.
			return added + " traces added from " + tf.image
					+ (ovolume[0].myheader[0].matches(tf.header) ? "" : " (its header does not match this volume's)");
		}
	}

	/** Pastes a copy of the selected trace onto the plane shown, for the selected structure. */
	class TracePaster implements ActionListener {
		final MultiTracer data = MultiTracer.this;

		public void actionPerformed(ActionEvent e) {
			// Nothing happens with no volume or no valid selected trace.
			if(tracker == null || selectedregionindex >= regionindex || permregion[selectedregionindex] == null)
				return;
			// The selected trace is taken as drawn in the current view, in canvas coordinates with
			// insets, so the copy lands at the same screen place.
			LabelledPolygon source = permregion[selectedregionindex].getLabelledPolygon(tracker, insets.left, insets.top);
			if(source == null)
				return;
			// The copy takes the selected structure, not the source trace's structure.
			LabelledPolygon copy = new LabelledPolygon(structureComboBox.getSelectedIndex());
			for(int k = 0; k < source.npoints; k++)
				copy.addPoint(source.xpoints[k], source.ypoints[k]);
			// The new trace is bound to the plane shown and becomes the selected trace.
			appendTrace(new PermanentPolygon(copy, tracker.getPlaneNumber(), tracker, insets.left, insets.top));
			warnIfNotUnique(new TracePasterWarnListener(this));
			drawingCanvas.repaint();
		}
	}

	/** Adds, for the selected structure, a trace around the whole plane shown. */
	class AllSelecter implements ActionListener {
		final MultiTracer data = MultiTracer.this;

		public void actionPerformed(ActionEvent e) {
			if(tracker == null)
				return;
			LabelledPolygon all = new LabelledPolygon(structureComboBox.getSelectedIndex());
			// Corners run from 0 to width - 1 and height - 1, shifted by the insets like every
			// trace in canvas coordinates.
			final int w = tracker.getWidth() - 1, h = tracker.getHeight() - 1;
			all.addPoint(insets.left, insets.top);
			all.addPoint(insets.left + w, insets.top);
			all.addPoint(insets.left + w, insets.top + h);
			all.addPoint(insets.left, insets.top + h);
			appendTrace(new PermanentPolygon(all, tracker.getPlaneNumber(), tracker, insets.left, insets.top));
			warnIfNotUnique(new WarnAboutTracesListener(this));
			drawingCanvas.repaint();
		}
	}

	/** A table of every structure of the three axes with the volume measures of its traces. */
	class ContourAnalyzer implements ActionListener {
		final MultiTracer images = MultiTracer.this;
		ContourAnalyzerTableModel model;

		public void actionPerformed(ActionEvent e) {
			// One row per structure of all three axes, axis 0 first; every slot starts as NaN.
			final int rows = structureNames[0].length + structureNames[1].length + structureNames[2].length;
			double[] values = new double[rows * 10];
			Arrays.fill(values, Double.NaN);
			int row = 0;
			for(int a = 0; a < 3; a++) {
				// row advances in the loop header, so skipped structures still take their row;
				// with two structures on axis 0, structure 1 of axis 1 is row 3, slots 30..39.
				for(int s = 0; s < structureNames[a].length; s++, row++) {
					Ucf ucf = measure(a, s);
					if(ucf == null)
						continue;
					// A failing volume measure leaves the volumes NaN while the extremes below are
					// still filled.
					try {
						values[row * 10 + 1] = ucf.getClassicVolume();
						values[row * 10 + 2] = ucf.getTrapVolume();
						values[row * 10 + 3] = ucf.getFrustVolume();
					} catch(UnnormalizableVectorException | UndefinedVectorException ex) {
						// the volume measures stay NaN for traces that are not planar
					}
					putExtremes(values, row, ucf);
				}
			}
			model = new ContourAnalyzerTableModel(this, values);
			showTable("Contour Analyzer", model);
		}
	}

	/** A table of the structures of the axis shown with the plane measures of their traces. */
	class ContourAnalyzer2D implements ActionListener {
		final MultiTracer images = MultiTracer.this;
		ContourAnalyzer2DTableModel model;

		public void actionPerformed(ActionEvent e) {
			// Only the structures of the axis shown are listed, with row s for structure s.
			final int a = orientation / 2;
			double[] values = new double[structureNames[a].length * 10];
			Arrays.fill(values, Double.NaN);
			for(int s = 0; s < structureNames[a].length; s++) {
				Ucf ucf = measure(a, s);
				if(ucf == null)
					continue;
				values[s * 10 + 1] = ucf.getArea();
				values[s * 10 + 2] = ucf.getOpenLength();
				values[s * 10 + 3] = ucf.getClosedLength();
				putExtremes(values, s, ucf);
			}
			model = new ContourAnalyzer2DTableModel(this, values);
			showTable("Contour Analyzer 2D", model);
		}
	}
}
