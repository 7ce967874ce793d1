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
		SwingUtilities.invokeLater(action);
	}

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

	private static void texts(Container c, StringBuilder sb) {
		for(Component child : c.getComponents()) {
			if(child instanceof JLabel && ((JLabel) child).getText() != null)
				sb.append(((JLabel) child).getText()).append("\n");
			if(child instanceof Container)
				texts((Container) child, sb);
		}
	}

	private static AbstractButton button(Container c, String text) {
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

	/** Waits for a dialog showing the given kind of component, or any dialog for null. */
	static Dialog waitFor(Class<?> holding) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while(System.currentTimeMillis() < end) {
			for(Window w : Window.getWindows())
				if(w instanceof Dialog && w.isShowing() && (holding == null || find((Container) w, holding) != null))
					return (Dialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog was shown");
	}

	/** Waits for a message dialog, answers it with the button named and returns its text. */
	static String answer(String buttonText) throws Exception {
		Dialog d = waitFor(null);
		StringBuilder sb = new StringBuilder();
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
			for(FileFilter filter : chooser.getChoosableFileFilters())
				if(filter.getDescription().equals(filterDescription))
					chooser.setFileFilter(filter);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		return chooser;
	}
}
