/*
 * Start the program as a user would, once for all tests, with a fresh settings folder, so the
 * first-start Info dialog shows and its text is kept. The tests then check the title and Help >
 * Info, the menus, folder choice and recording titles, the right-click edit menu, the Settings
 * dialog's check of a chosen program and its saving, and the refusal to close during a conversion.
 * Dialogs that are modal are opened by queued clicks and found by title while polling. The exit
 * test runs ExitProbe in a JVM of its own with its own appdata and reads what that run saved.
 */
package renralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import renralix.recording.Recording;

/**
 * The program as a user starts it: first start, menus, settings dialog, folder choice, closing.
 */
public class RenraLixTest {

	private static File sSettings;
	private static JFrame sFrame;
	private static String sWelcomeText;

	@BeforeClass
	public static void startFirstTime() throws Exception {
		sSettings = Gui.freshSettings();
		// The Info dialog shows before the main frame, so it is awaited first.
		new Thread(() -> RenraLix.main(new String[0])).start();
		JDialog info = Gui.waitForDialog("Info");
		sWelcomeText = Gui.edt(() -> Gui.all(info, JEditorPane.class).get(0).getText());
		// Disposing of the dialog lets the start go on to the main frame.
		Gui.edt(() -> info.dispose());
		Gui.waitFor(() -> RenraLix.getFrame() != null && RenraLix.getFrame().isShowing(), 20000);
		sFrame = RenraLix.getFrame();
	}

	/** The chooser in the dialog that opens from the button, set to the file and approved. */
	private static void choose(String buttonText, java.awt.Container in, File file) throws Exception {
		choose(buttonText, in, file, true);
	}

	private static void choose(String buttonText, java.awt.Container in, File file, boolean approve) throws Exception {
		// Queued, because the click opens a modal chooser that would hold invokeAndWait.
		Gui.edt(() -> SwingUtilities.invokeLater(() -> Gui.button(in, buttonText).doClick()));
		// Any showing dialog that holds a file chooser.
		JDialog dialog = (JDialog) Gui.waitForWindow(w -> w instanceof JDialog && !Gui.all(w, JFileChooser.class).isEmpty());
		Gui.edt(() -> {
			JFileChooser chooser = Gui.all(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(file);
			if (approve) {
				chooser.approveSelection();
			} else {
				chooser.cancelSelection();
			}
		});
		// The dialog closing means the approval or cancel has been handed to the program.
		Gui.waitFor(() -> !dialog.isShowing(), 5000);
	}

	@Test
	public void firstStartShowsTheWelcomeTextAndHelpInfoShowsItAgain() throws Exception {
		assertEquals("RenraLix 0.9", sFrame.getTitle());
		assertTrue(sWelcomeText.contains("VirtualDub") && sWelcomeText.contains("mkvmerge"));
		// Menu 3 is Help; its first item opens Info.
		JMenuItem info = Gui.edt(() -> (JMenuItem) sFrame.getJMenuBar().getMenu(3).getMenuComponent(0));
		Gui.edt(() -> SwingUtilities.invokeLater(() -> info.doClick()));
		JDialog again = Gui.waitForDialog("Info");
		assertTrue(Gui.edt(() -> Gui.all(again, JEditorPane.class).get(0).getText()).contains("x264"));
		Gui.edt(() -> again.dispose());
	}

	@Test
	public void menusAreReadableAndConvertWaitsForTheTools() throws Exception {
		List<String> menus = Gui.edt(() -> {
			String[] texts = new String[sFrame.getJMenuBar().getMenuCount()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = sFrame.getJMenuBar().getMenu(i).getText();
			}
			return Arrays.asList(texts);
		});
		assertEquals(Arrays.asList("File", "Edit", "Options", "Help"), menus);
		// After a first start no tool is set, so Convert stays disabled.
		assertFalse(Gui.edt(() -> Gui.button(sFrame, "Convert").isEnabled()));
	}

	@Test
	public void folderChoiceListsRecordingsAndTheirTitles() throws Exception {
		// Under "folders": "series" with two recordings and "empty" with none.
		File base = new File(System.getenv("appdata"), "folders");
		Gui.recording(new File(base, "series"), "Show_SPLIT_Episode-One.ts", 1);
		Gui.recording(new File(base, "series"), "b.mpg", 1);
		new File(base, "empty").mkdirs();
		choose("Selection", sFrame, base);

		JComboBox<?> directories = Gui.edt(() -> Gui.all(sFrame, JComboBox.class).get(0));
		// The chosen folder comes first and the folder with recordings last; the empty folder is
		// not listed, so there are two items.
		assertEquals(Arrays.asList(base, new File(base, "series")),
				Gui.edt(() -> Arrays.asList(directories.getItemAt(0), directories.getItemAt(directories.getItemCount() - 1))));
		assertEquals(2, (int) Gui.edt(() -> directories.getItemCount()));
		Gui.edt(() -> directories.setSelectedIndex(1));
		assertEquals(2, (int) Gui.edt(() -> Gui.all(sFrame, Recording.class).size()));
		List<String> titles = Gui.edt(() -> Arrays.asList(titleField(0).getText(), titleField(1).getText()));
		// Titles come out as "Episode-One" and "b".
		assertTrue(titles.contains("Episode-One") && titles.contains("b"));

		Gui.edt(() -> Gui.button(sFrame, "Add recording").doClick());
		// Add recording makes a third panel, and its Delete removes it again.
		assertEquals(3, (int) Gui.edt(() -> Gui.all(sFrame, Recording.class).size()));
		Gui.edt(() -> Gui.button(Gui.all(sFrame, Recording.class).get(2), "Delete").doClick());
		assertEquals(2, (int) Gui.edt(() -> Gui.all(sFrame, Recording.class).size()));

		// a folder picked and then cancelled changes nothing
		choose("Selection", sFrame, new File(base, "empty"), false);
		// The chosen folder is still the first entry.
		assertEquals(base, Gui.edt(() -> directories.getItemAt(0)));
	}

	private static JTextField titleField(int recording) {
		// the title is the one plain text field of a recording
		return Gui.all(Gui.all(sFrame, Recording.class).get(recording), JTextField.class).stream()
				.filter(f -> f.getClass() == JTextField.class && f.isEditable() && f.getParent() != null
						&& !(f.getParent() instanceof JComboBox)).findFirst().get();
	}

	@Test
	public void rightClickOnATextFieldOffersTheEditActions() throws Exception {
		// A showing, editable text field that is not a combo box's editor; there may be none yet,
		// since test order is not fixed.
		JTextField field = Gui.edt(() -> Gui.all(sFrame, JTextField.class).stream()
				.filter(f -> f.isShowing() && f.isEditable() && !(f.getParent() instanceof JComboBox)).findFirst().orElse(null));
		if (field == null) {
			// The folder test is run here to make recordings with title fields.
			folderChoiceListsRecordingsAndTheirTitles();
			field = titleField(0);
		}
		JTextField text = field;
		Gui.edt(() -> {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("clip"), null);
			text.setText("some text");
			text.select(0, 4);
			// The press is posted as a popup trigger with the third button, as a right click.
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(text, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
		});
		// A non-empty selected path means a popup menu is open.
		Gui.waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0, 5000);
		JPopupMenu popup = Gui.edt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
		assertTrue(popup.isVisible());
		JMenuItem delete = null;
		for (MenuElement element : popup.getSubElements()) {
			JMenuItem item = (JMenuItem) element;
			// With a selection, clipboard text and an editable field that holds text, each item
			// must be enabled.
			assertTrue(item.getText(), item.isEnabled());
			if ("Delete".equals(item.getText())) {
				delete = item;
			}
		}
		JMenuItem deleteItem = delete;
		Gui.edt(() -> deleteItem.doClick());
		// select(0, 4) took "some", so deleting leaves " text".
		assertEquals(" text", Gui.edt(() -> text.getText()));
	}

	@Test
	public void settingsTakeOnlyTheRightProgramAndAreSaved() throws Exception {
		File tools = new File(System.getenv("ProgramFiles"));
		tools.mkdirs();
		// Three empty files; of them only virtualdub.exe counts as the right program.
		File wrong = new File(tools, "ffmpeg.exe");
		File right = new File(tools, "virtualdub.exe");
		File other = new File(tools, "virtualdub2.exe");
		wrong.createNewFile();
		right.createNewFile();
		other.createNewFile();
		// as stored on a machine with more processors
		Settings.getInstance().setProperty("numberOfThreads", "999");
		// 999 is stored as the thread count before the Settings dialog opens.
		JTextField virtualDub = openSettings();
		choose("Selection", sSettingsPanel, wrong);
		// the message stands in the field for five seconds
		Gui.waitFor(() -> "Wrong file chosen".equals(virtualDub.getText()), 5000);
		// The field then returns to empty within ten seconds.
		Gui.waitFor(() -> virtualDub.getText().isEmpty(), 10000);
		choose("Selection", sSettingsPanel, right);
		assertEquals(right.getAbsolutePath(), Gui.edt(() -> virtualDub.getText()));
		closeSettings();

		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(sSettings, "mainSettings.prop")));
		assertEquals(right.getAbsolutePath(), saved.getProperty("virtualDub"));
		// On saving, the stored 999 is replaced by this machine's processor count.
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), saved.getProperty("numberOfThreads"));
		assertEquals(right.getAbsolutePath(), Settings.getInstance().getFilePathAsString("virtualDub"));
		// a second choice replaces the first at once
		openSettings();
		choose("Selection", sSettingsPanel, other);
		closeSettings();
		// The newer choice is in effect as soon as the dialog closes.
		assertEquals(other.getAbsolutePath(), Settings.getInstance().getFilePathAsString("virtualDub"));
		// OK while the message for a wrong file is shown keeps the program
		JTextField again = openSettings();
		choose("Selection", sSettingsPanel, wrong);
		Gui.waitFor(() -> "Wrong file chosen".equals(again.getText()), 5000);
		closeSettings();
		// The earlier program, not the wrong file, is kept.
		assertEquals(other.getAbsolutePath(), Settings.getInstance().getProperty("virtualDub"));
	}

	private static SettingsPanel sSettingsPanel;

	/** Opens Options > Settings and returns its VirtualDub field. */
	private static JTextField openSettings() throws Exception {
		// Menu 2 is Options; its first item opens Settings.
		JMenuItem settingsItem = Gui.edt(() -> (JMenuItem) sFrame.getJMenuBar().getMenu(2).getMenuComponent(0));
		Gui.edt(() -> SwingUtilities.invokeLater(() -> settingsItem.doClick()));
		JDialog dialog = Gui.waitForDialog("Settings");
		sSettingsPanel = Gui.edt(() -> Gui.all(dialog, SettingsPanel.class).get(0));
		return Gui.edt(() -> Gui.all(sSettingsPanel, JTextField.class).get(0));
	}

	private static void closeSettings() throws Exception {
		// OK ends the modal dialog; the empty edt call after it waits for the save that follows.
		Gui.edt(() -> Gui.button(SwingUtilities.getWindowAncestor(sSettingsPanel), "OK").doClick());
		// openSettings saves once its modal dialog has returned
		Gui.edt(() -> {});
	}

	@Test
	public void closingIsRefusedWhileAConversionRuns() throws Exception {
		// Marks a conversion as running without starting one.
		Gui.edt(() -> RenraLix.setConvertRunning(true));
		// The closing event is queued, as the refusal dialog is modal.
		Gui.edt(() -> SwingUtilities.invokeLater(() -> sFrame.dispatchEvent(new WindowEvent(sFrame, WindowEvent.WINDOW_CLOSING))));
		JDialog refusal = Gui.waitForDialog("RenraLix cannot be closed");
		assertTrue(Gui.message(refusal).contains("conversion is running"));
		Gui.edt(() -> refusal.dispose());
		// Reset so later tests and the end of the run can close the window.
		Gui.edt(() -> RenraLix.setConvertRunning(false));
		assertTrue(sFrame.isShowing());
	}

	@Test
	public void exitSavesTheWindowAndEnds() throws Exception {
		// An appdata folder of its own for the child program, so the shared settings stay
		// untouched.
		File appdata = new File(System.getenv("appdata"), "exit");
		new File(appdata, "RenraLix").mkdirs();
		// An empty main settings file is in place before the child starts.
		new FileWriter(new File(appdata, "RenraLix/mainSettings.prop")).close();
		// with no folder chosen yet, the start lists the home folder, which here cannot be read
		File noHome = new File(appdata, "no-home");
		noHome.createNewFile();
		// Under the Maven Surefire plugin the test class path is read from its property; otherwise
		// from java.class.path.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + new File(noHome, "home"), "-cp", classPath, ExitProbe.class.getName()).inheritIO();
		builder.environment().put("appdata", appdata.getPath());
		Process exit = builder.start();
		// Exit value 0 means the program ended itself before ExitProbe's ten-second wait led to
		// exit code 3.
		assertTrue(exit.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, exit.exitValue());
		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(appdata, "RenraLix/mainSettings.prop")));
		// The 640x480 size set by ExitProbe is what the close saved.
		assertEquals("640", saved.getProperty("mainWindowWidth"));
		assertEquals("480", saved.getProperty("mainWindowHeigth"));
	}
}
