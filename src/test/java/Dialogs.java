import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/** Answers the dialogs a window shows, as a person would. */
class Dialogs {
	/** Runs an action on the event thread without waiting for it (it may show a modal dialog). */
	static void later(Runnable action) {
		// invokeLater lets the test thread go on answering while a modal dialog holds the event
		// thread.
		SwingUtilities.invokeLater(action);
	}

	/**
	 * Depth first, the first match in component order; null when there is none.
	 */
	static <T> T find(Container c, Class<T> type) {
		for(Component child : c.getComponents()) {
			if(type.isInstance(child))
				return type.cast(child);
			if(child instanceof Container) {
				T found = find((Container) child, type);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Label texts depth first, one per line; labels without text are skipped.
	 */
	private static void texts(Container c, StringBuilder sb) {
		for(Component child : c.getComponents()) {
			if(child instanceof JLabel && ((JLabel) child).getText() != null)
				sb.append(((JLabel) child).getText()).append("\n");
			if(child instanceof Container)
				texts((Container) child, sb);
		}
	}

	static AbstractButton button(Container c, String text) {
		for(Component child : c.getComponents()) {
			if(child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if(child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if(b != null)
					return b;
			}
		}
		return null;
	}

	/** A dialog showing the given kind of component (any dialog for null), or null. */
	static Dialog showing(Class<?> holding) {
		Window[] windows = Window.getWindows();
		// the newest first: a message shown over a chooser is answered before the chooser
		for(int i = windows.length - 1; i >= 0; i--)
			if(windows[i] instanceof Dialog && windows[i].isShowing() && (holding == null || find((Container) windows[i], holding) != null))
				return (Dialog) windows[i];
		return null;
	}

	/** Waits for a dialog showing the given kind of component, or any dialog for null. */
	static Dialog waitFor(Class<?> holding) throws Exception {
		// Gives up after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while(System.currentTimeMillis() < end) {
			Dialog d = showing(holding);
			if(d != null)
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog was shown");
	}

	/**
	 * Runs an action on the event thread and waits for its result, closing each message it
	 * shows on the way; the messages are added to shown when it is not null.
	 */
	static <T> T run(java.util.function.Supplier<T> action, StringBuilder shown) throws Exception {
		java.util.concurrent.CompletableFuture<T> done = new java.util.concurrent.CompletableFuture<T>();
		// If the action throws, done never completes: the loop runs its 60 seconds and get then
		// fails with a timeout.
		later(() -> done.complete(action.get()));
		long end = System.currentTimeMillis() + 60000;
		while(!done.isDone() && System.currentTimeMillis() < end) {
			// Every dialog is answered with OK, or closed when it has no such button.
			if(showing(null) != null) {
				String text = answer("OK");
				if(shown != null)
					shown.append(text);
			}
			Thread.sleep(20);
		}
		return done.get(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** Waits for a message dialog, answers it with the button named and returns its text. */
	static String answer(String buttonText) throws Exception {
		Dialog d = waitFor(null);
		StringBuilder sb = new StringBuilder();
		// The text is read before the click closes the dialog.
		texts(d, sb);
		AbstractButton b = button(d, buttonText);
		SwingUtilities.invokeAndWait(() -> {
			if(b != null)
				b.doClick();
			else
				d.dispose();
		});
		return sb.toString();
	}

	/** Waits for a file chooser, picks the file (with the filter when one is named) and approves. */
	static JFileChooser choose(File f, String filterDescription) throws Exception {
		JFileChooser chooser = find(waitFor(JFileChooser.class), JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			// A null or unknown description matches no filter, leaving the chooser's own.
			for(FileFilter filter : chooser.getChoosableFileFilters())
				if(filter.getDescription().equals(filterDescription))
					chooser.setFileFilter(filter);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		return chooser;
	}
}
