/*
 * Test helpers that drive the MultiTracer window as a user would, by dispatching synthetic AWT
 * menu, mouse and key events. Each action runs on the Swing event thread through invokeAndWait, so
 * a call returns only after the window has handled its event. start runs main and finds the
 * visible MultiTracer frame, and close disposes every frame. item finds a menu entry by its chain
 * of labels, and waitUntil polls for a state the window reaches later. picture renders a component
 * into an image, and shows looks for an exact colour in it.
 */
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/** Drives a window as a person would: its menus, mouse and keys, on the event thread. */
class Ui {
	static void on(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static MultiTracer start() throws Exception {
		on(() -> MultiTracer.main(new String[0]));
		for(Frame f : Frame.getFrames())
			if(f instanceof MultiTracer && f.isVisible())
				return (MultiTracer) f;
		throw new AssertionError("main opened no window");
	}

	static void close(MultiTracer mt) throws Exception {
		on(() -> {
			for(Frame f : Frame.getFrames())
				f.dispose();
			mt.contoursNeedSaving = false;
		});
	}

	static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		// Polls up to 500 times with 20 ms pauses, so it waits about ten seconds at most.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		if(!condition.getAsBoolean())
			throw new AssertionError("the window did not get there");
		// lets the event under way finish
		on(() -> {
		});
	}

	static MenuItem item(Frame frame, String... path) {
		MenuBar mb = frame.getMenuBar();
		Menu menu = null;
		// If two menus share a label, the last one found wins.
		for(int i = 0; i < mb.getMenuCount(); i++)
			if(mb.getMenu(i).getLabel().equals(path[0]))
				menu = mb.getMenu(i);
		MenuItem found = menu;
		for(int p = 1; p < path.length; p++) {
			// Each label but the last must name a submenu, or the cast throws ClassCastException.
			Menu m = (Menu) found;
			found = null;
			for(int i = 0; i < m.getItemCount(); i++)
				if(m.getItem(i).getLabel().equals(path[p]))
					found = m.getItem(i);
		}
		if(found == null)
			throw new AssertionError("no menu item " + String.join(" > ", path));
		return found;
	}

	/** Chooses a menu item; a check item is ticked (or unticked when it was ticked). */
	static Runnable menuAction(Frame frame, String... path) {
		MenuItem mi = item(frame, path);
		return () -> {
			if(mi instanceof CheckboxMenuItem) {
				CheckboxMenuItem cb = (CheckboxMenuItem) mi;
				// setState fires no ItemEvent itself, so the state is flipped first and a matching
				// SELECTED or DESELECTED event is dispatched for the listeners to read.
				cb.setState(!cb.getState());
				cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb.getLabel(),
						cb.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			} else
				mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getLabel()));
		};
	}

	static void menu(Frame frame, String... path) throws Exception {
		on(menuAction(frame, path));
	}

	static void mouse(Component c, int id, int x, int y, int modifiers) throws Exception {
		// A single click count, not a popup trigger, reported as button 1.
		on(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
				MouseEvent.BUTTON1)));
	}

	static void press(Component c, int x, int y) throws Exception {
		// A press carries the button-1 down mask and a release carries none, as in a real click.
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK);
	}

	static void release(Component c, int x, int y) throws Exception {
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0);
	}

	static void move(Component c, int x, int y) throws Exception {
		mouse(c, MouseEvent.MOUSE_MOVED, x, y, 0);
	}

	static void drag(Component c, int x, int y) throws Exception {
		mouse(c, MouseEvent.MOUSE_DRAGGED, x, y, InputEvent.BUTTON1_DOWN_MASK);
	}

	/** A freehand trace: a click at the first point, moves through the others, a click to close. */
	static void freehand(Component c, int[][] points, int closeX, int closeY) throws Exception {
		// The points between the two presses are reached by moves, not drags, since the button is
		// up between clicks.
		press(c, points[0][0], points[0][1]);
		for(int i = 1; i < points.length; i++)
			move(c, points[i][0], points[i][1]);
		press(c, closeX, closeY);
	}

	static void key(Component c, int code) throws Exception {
		on(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
				KeyEvent.CHAR_UNDEFINED)));
	}

	/** What the component paints, as a picture. */
	static BufferedImage picture(Component c) throws Exception {
		// BufferedImage refuses a zero width or height, so a component not yet laid out still gets
		// a 1 by 1 image.
		BufferedImage img = new BufferedImage(Math.max(c.getWidth(), 1), Math.max(c.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
		on(() -> c.paint(img.getGraphics()));
		return img;
	}

	static boolean shows(BufferedImage img, java.awt.Color colour) {
		for(int y = 0; y < img.getHeight(); y++)
			for(int x = 0; x < img.getWidth(); x++)
				if(img.getRGB(x, y) == colour.getRGB())
					return true;
		return false;
	}
}
