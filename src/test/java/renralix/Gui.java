/*
 * Shared by the GUI tests: runs code on the event thread and passes results or exceptions back,
 * walks component trees, polls until a condition holds or a window shows, reads option pane
 * messages, makes test recordings with ffmpeg and clears folders.
 */
package renralix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs code on the event thread, finds components and windows, makes recordings.
 */
final class Gui {

	static <T> T edt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// The call's exception is caught inside, because invokeAndWait would hand it on only
		// wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			// The caller gets the original exception as thrown on the event thread.
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * For lambdas that return nothing; it waits like the other overload.
	 */
	static void edt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/** Every component of the type under root, in component order. */
	static <T extends Component> List<T> all(Component root, Class<T> type) {
		// Depth first with each parent before its children, so get(0) is the first match in that
		// order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	static AbstractButton button(Component root, String text) {
		for (AbstractButton button : all(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		// A missing button fails the test at once rather than giving null.
		throw new AssertionError("no button " + text);
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition runs on the calling thread every 50 ms, not on the event thread.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	static Window waitForWindow(Predicate<Window> match) throws InterruptedException {
		AtomicReference<Window> found = new AtomicReference<Window>();
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// isShowing skips windows that are hidden or disposed but still listed.
				if (window.isShowing() && match.test(window)) {
					found.set(window);
					return true;
				}
			}
			return false;
		}, 20000);
		return found.get();
	}

	static JDialog waitForDialog(String title) throws InterruptedException {
		return (JDialog) waitForWindow(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
	}

	/** The message of an option pane dialog, joined to one string. */
	static String message(JDialog dialog) {
		Object message = all(dialog, JOptionPane.class).get(0).getMessage();
		// An array message must hold only strings; its parts are joined with spaces.
		return message instanceof Object[] ? String.join(" ", (String[]) message) : String.valueOf(message);
	}

	/** A recording as a TV card writes it: MPEG-2 video 320x240 at 25 fps and stereo MP2 audio. */
	static File recording(File directory, String name, int seconds) throws Exception {
		directory.mkdirs();
		File file = new File(directory, name);
		// A test pattern and a 440 Hz tone in stereo, written as an MPEG-TS file; -y overwrites an
		// earlier file.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
				"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", String.valueOf(seconds), "-ac", "2",
				"-c:v", "mpeg2video", "-c:a", "mp2", "-f", "mpegts", file.getPath()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new AssertionError("ffmpeg failed");
		}
		return file;
	}

	/** Removes the settings folder, so a test class starts as on a first start. */
	static File freshSettings() {
		File folder = new File(System.getenv("appdata"), "RenraLix");
		delete(folder);
		return folder;
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		// A symbolic link is deleted without going into its target, so the tools or stubs it
		// points to stay.
		if (children != null && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
