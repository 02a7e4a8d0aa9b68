/*
 * Builds and runs the main window of a video conversion tool: a menu bar, a scrollable
 * ConvertPanel, and Quit and Convert buttons below it. main installs look-and-feels and a custom
 * event queue, then the constructor stores the instance and builds the frame. Static fields hold
 * the frame, the instance and a running external process, so other classes can reach them through
 * static methods without a reference. Pressing Convert validates the panel's entries, writes the
 * AviSynth files and then converts. Settings are loaded before the frame is built, and saved when
 * the settings dialog closes and on exit. While a conversion runs, setConvertRunning disables
 * Quit, and close refuses to exit.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.net.URL;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import utils.FocusChecking;
import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextComponentPopupEventQueue;

/**
 * MainClass of RenraLix.
 * 
 */
public class RenraLix implements FocusChecking
{
	/**
	 * Validity levels returned by ConvertPanel.validateEntries. The Convert listener proceeds on
	 * valid, asks for confirmation on warning, and shows an error on not valid.
	 */
	public static final int					IS_VALID		= 0;
	public static final int					IS_WARNING		= 1;
	public static final int					IS_NOT_VALID	= 2;

	/**
	 * Public background colors, light yellow and light red, for marking entries at warning and
	 * invalid level.
	 */
	public static final Color				WARNING_COLOR	= new Color(255, 220, 83);
	public static final Color				NOT_VALID_COLOR	= new Color(255, 200, 200);

	private static final String				mVersion		= "0.9";
	/**
	 * Static so getFrame and the other static accessors can serve the single window without
	 * holding an instance.
	 */
	private static JFrame					mMainFrame;
	private JMenuBar						mMenuBar;
	/**
	 * Only written and read through the static accessors; nothing else in this class uses it.
	 */
	private static Process					mCurrentCutFinding;
	private ConvertPanel					mConvertPanel;
	private static RenraLix					mInstance;
	/**
	 * True while the main window is deactivated. Returned by hasNoFocus, the FocusChecking method
	 * that Helper can query.
	 */
	private static boolean					mWindowsLostFocus;
	private JButton							mQuit;
	private JButton							mConvert;
	private JMenuItem						mExitMenuItem;

	public RenraLix()
	{
		// Assigned before the frame is built so that the static methods, such as updateLookAndFeel
		// and setConvertRunning, reach this object. A second construction would replace it.
		mInstance = this;
		mWindowsLostFocus = false;
		createMainFrame();
	}

	private void createMainFrame()
	{
		// is there already a settings file?
		boolean forceSettings = !Settings.settingsFileExists();
		// load the settings
		Settings.getInstance();

		// Whether a settings file existed was captured before Settings.getInstance() loaded the
		// settings. The answer decides at the end whether the welcome text is shown.
		mMainFrame = new JFrame("RenraLix " + mVersion);
		mMainFrame.setIconImage(IconLoader.loadIcon("video-x-generic").getImage());
		// create menu
		createMenu();
		// create convert panel
		JPanel mainContent = (JPanel) mMainFrame.getContentPane();
		// Uses a BorderLayout: the ConvertPanel fills the center inside a scroll pane and the
		// button bar sits at the south.
		mainContent.setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(mConvertPanel = new ConvertPanel());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		mainContent.add(scrollPane, BorderLayout.CENTER);
		mainContent.setBorder(Borders.DIALOG_BORDER);
		// create convert/quit buttons
		mConvert = new JButton(Localizer.getLocalizer().msg("convert"));
		// Convert starts enabled only if the external tools are configured, which needs the loaded
		// Settings and the mConvert button created just above.
		enableConvertButton();
		mConvert.setIcon(IconLoader.loadIcon("media-playback-start"));
		mConvert.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Maps the three validity levels to actions. A warning becomes valid only if the
				// user confirms it, and becomes an error never.
				int validState = mConvertPanel.validateEntries();
				if (validState == IS_NOT_VALID)
				{
					JOptionPane.showMessageDialog(mMainFrame, Localizer.getLocalizer().msg("error.faltyValues"), Localizer.getLocalizer().msg("error.error"),
							JOptionPane.ERROR_MESSAGE);
				}
				else if (validState == IS_WARNING)
				{
					if (JOptionPane.showConfirmDialog(mMainFrame, new String[] { Localizer.getLocalizer().msg("error.warningValues.1"), " ",
							Localizer.getLocalizer().msg("error.warningValues.2") }, Localizer.getLocalizer().msg("error.warning"),
							JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
					{
						// Confirming turns the warning into valid so the block below runs.
						// Cancelling keeps the warning level, and nothing happens.
						validState = IS_VALID;
					}
				}

				if (validState == IS_VALID)
				{
					// The AviSynth files are written before the conversion starts, which relies on
					// them, so a failure is shown and nothing is converted.
					try
					{
						mConvertPanel.createAviSynthFiles();
					}
					catch (RuntimeException exc)
					{
						JOptionPane.showMessageDialog(mMainFrame, exc.getMessage(), Localizer.getLocalizer().msg("error.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Runs only after createAviSynthFiles returned without an exception.
					mConvertPanel.convert();
				}
			}
		});
		// Uses the same label as the File menu's exit item and also ends in close().
		mQuit = new JButton(Localizer.getLocalizer().msg("menu.file.exit"));
		mQuit.setIcon(IconLoader.loadIcon("system-log-out"));
		mQuit.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				close();
			}
		});

		// layout buttons:
		final FormLayout layout = new FormLayout("default,0dlu:grow,default", "5dlu,default,5dlu,default");
		// Three columns hold Quit on the left, a growing gap and Convert on the right. The rows
		// are a 5dlu gap, the separator, another gap and the buttons.
		PanelBuilder pb = new PanelBuilder(layout);
		// The separator spans all three columns in row 2.
		pb.add(new JSeparator(), Helper.cc.xyw(1, 2, 3));
		pb.add(mQuit, Helper.cc.xy(1, 4));
		pb.add(mConvert, Helper.cc.xy(3, 4));
		mainContent.add(pb.getPanel(), BorderLayout.SOUTH);

		// add some event listeners
		addWindowListener(mMainFrame);
		// Closing the window does nothing by itself, so the windowClosing listener routes it to
		// close(), which can refuse while a conversion runs.
		mMainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// show frame
		mMainFrame.setSize(Settings.getInstance().getMainWindowSize());
		Point p = Settings.getInstance().getMainWindowLocation();
		// An x of -1 means no stored location, so the platform places the window. Any other point,
		// for example (100, 200), is applied as it is.
		if (p.x == -1)
		{
			mMainFrame.setLocationByPlatform(true);
		}
		else
		{
			mMainFrame.setLocation(p);
		}
		mMainFrame.setVisible(true);

		// On a first run, where no settings file existed before loading, the info text is shown
		// once the frame is visible.
		if (forceSettings)
		{
			showWelcomeText();
		}
	}

	/**
	 * Creates the menu.
	 */
	private void createMenu()
	{
		// The menus appear left to right in the order they are created: File, Edit, Options, Help.
		mMenuBar = new JMenuBar();
		mMainFrame.setJMenuBar(mMenuBar);
		createFileMenu();
		createEditMenu();
		createOptionMenu();
		createHelpMenu();
	}

	private void createHelpMenu()
	{
		// The mnemonic is the first character of the localized string, so that string must not be
		// empty or charAt(0) throws.
		JMenu helpMenu = Helper.createMenu(Localizer.getLocalizer().msg("menu.help"), Localizer.getLocalizer().msg("menu.help.mnemonic").charAt(0));
		JMenuItem info = new JMenuItem("Info");
		info.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showWelcomeText();
			}
		});
		helpMenu.add(info);
		mMenuBar.add(helpMenu);
	}

	/**
	 * Creates the file menu.
	 */
	private void createFileMenu()
	{
		JMenu fileMenu = Helper.createMenu(Localizer.getLocalizer().msg("menu.file"), Localizer.getLocalizer().msg("menu.file.mnemonic").charAt(0));
		// Kept in a field so that setConvertRunning can disable it together with the Quit button.
		// Ctrl+Q triggers it, and its mnemonic comes from getKeyCodeForString.
		mExitMenuItem = Helper.createMenuItem(Localizer.getLocalizer().msg("menu.file.exit"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK), getKeyCodeForString(Localizer.getLocalizer().msg("menu.file.exit.mnemonic")),
				IconLoader.loadIcon("system-log-out"));
		fileMenu.add(mExitMenuItem);
		mMenuBar.add(fileMenu);
	}

	/**
	 * Action for selecting the complete text.
	 */
	private class SelectAction extends TextAction
	{
		/**
		 * Wrapper for a selectAll action
		 */
		SelectAction()
		{
			// The name comes from the localizer, so the edit menu only adds the icon, accelerator
			// and mnemonic.
			super(Localizer.getLocalizer().msg("menu.edit.selectAll"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Acts on the text component that TextAction reports as focused.
			getFocusedComponent().selectAll();
		}
	}

	/**
	 * Wrapper for a delete action.
	 */
	private class DeleteAction extends TextAction
	{
		DeleteAction()
		{
			super(Localizer.getLocalizer().msg("menu.edit.delete"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Replacing the selection with null removes the selected text and inserts nothing.
				// Any exception is printed and the text is left as it was.
				getFocusedComponent().replaceSelection(null);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	};

	/**
	 * Creates a key code for the given string
	 * 
	 * @param value
	 *            the string which represents a key code
	 * @return the key code for the given value, or <code>0</code> if none is
	 *         found
	 */
	private int getKeyCodeForString(String value)
	{
		try
		{
			// Builds a KeyEvent constant name from the string and reads it by reflection; for
			// example "x" becomes VK_X. The field is static, so the argument to get is ignored. An
			// unknown name or a null value throws, is caught, and gives 0.
			Field field = KeyEvent.class.getField("VK_" + value.toUpperCase());
			return (Integer) field.get(KeyEvent.class);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return 0;
		}
	}

	/**
	 * Creates the edit menu.
	 */
	private void createEditMenu()
	{
		JMenu menu = Helper.createMenu(Localizer.getLocalizer().msg("menu.edit"), Localizer.getLocalizer().msg("menu.edit.mnemonic").charAt(0));
		// just make instances of JTextArea default editor kit actions
		// CUT
		final Action cutAction = new DefaultEditorKit.CutAction();
		// The DefaultEditorKit actions do the cut, copy and paste work on the focused text
		// component. Only the name, icon, accelerator and mnemonic are replaced here.
		cutAction.putValue(Action.NAME, Localizer.getLocalizer().msg("menu.edit.cut"));
		cutAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("edit-cut"));
		cutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		cutAction.putValue(Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.cut.mnemonic")));
		menu.add(cutAction);
		// COPY
		final Action copyAction = new DefaultEditorKit.CopyAction();
		copyAction.putValue(Action.NAME, Localizer.getLocalizer().msg("menu.edit.copy"));
		copyAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("edit-copy"));
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		copyAction.putValue(Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.copy.mnemonic")));
		menu.add(copyAction);
		// PASTE
		final Action pasteAction = new DefaultEditorKit.PasteAction();
		pasteAction.putValue(Action.NAME, Localizer.getLocalizer().msg("menu.edit.paste"));
		pasteAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("edit-paste"));
		pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
		pasteAction.putValue(Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.paste.mnemonic")));
		menu.add(pasteAction);
		// DELETE
		final Action deleteAction = new DeleteAction();
		// DeleteAction sets its own localized name in its constructor, so only the icon, key and
		// mnemonic are added.
		deleteAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("edit-delete"));
		// The plain Delete key with no modifier.
		deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		deleteAction.putValue(Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.delete.mnemonic")));
		menu.add(deleteAction);
		menu.addSeparator();
		// SELECTALL
		final Action selectAction = new SelectAction();
		selectAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("edit-select-all"));
		selectAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
		selectAction.putValue(Action.MNEMONIC_KEY, getKeyCodeForString(Localizer.getLocalizer().msg("menu.edit.selectAll.mnemonic")));
		menu.add(selectAction);

		// now set listener which enables and disables the edit actions
		menu.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// The enabled state is recomputed each time the Edit menu opens. Only an editable
				// focused text component enables anything; otherwise all five actions are
				// disabled.
				if (mMainFrame.getFocusOwner() instanceof JTextComponent && ((JTextComponent) mMainFrame.getFocusOwner()).isEditable())
				{
					JTextComponent comp = (JTextComponent) mMainFrame.getFocusOwner();
					// arrange actions
					copyAction.setEnabled(comp.getSelectedText() != null && !(comp instanceof JPasswordField));
					cutAction.setEnabled(comp.isEditable() && comp.getSelectedText() != null);
					// Paste is enabled only when the system clipboard holds content that can be
					// read as a string.
					Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
					pasteAction.setEnabled(comp.isEditable() && contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor));
					// Select all needs at least one character of text.
					selectAction.setEnabled(comp.getText().length() > 0);
					deleteAction.setEnabled(comp.isEditable() && comp.getSelectedText() != null);
				}
				else
				{
					cutAction.setEnabled(false);
					copyAction.setEnabled(false);
					pasteAction.setEnabled(false);
					deleteAction.setEnabled(false);
					selectAction.setEnabled(false);
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}
		});
		// add menu to the main menu
		mMenuBar.add(menu);
	}

	/**
	 * Creates the option menu.
	 */
	private void createOptionMenu()
	{
		JMenu optionsMenu = Helper.createMenu(Localizer.getLocalizer().msg("menu.options"), Localizer.getLocalizer().msg("menu.options.mnemonic").charAt(0));
		optionsMenu.add(Helper.createMenuItem(Localizer.getLocalizer().msg("settings"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Opens the settings dialog; the Ctrl+S accelerator also reaches this item.
				openSettings();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK), getKeyCodeForString(Localizer.getLocalizer().msg("menu.options.settings.mnemonic")), IconLoader
				.loadIcon("preferences-system")));
		mMenuBar.add(optionsMenu);
	}

	/**
	 * Opens the settings dialog.
	 */
	private void openSettings()
	{
		// The dialog is modal, so setVisible blocks until it closes. The panel's values are then
		// taken however it was closed, written to the properties file, and pushed to the UI, the
		// ConvertPanel and the Convert button, because tool paths may have changed.
		SettingsPanel settings = new SettingsPanel();
		JOptionPane optionPane = new JOptionPane();
		optionPane.setMessage(settings);
		optionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
		JDialog dialog = optionPane.createDialog(Localizer.getLocalizer().msg("settings"));
		dialog.setIconImage(IconLoader.loadIcon("preferences-system").getImage());
		// Fixed size of 600 by 450 pixels, centered on the main window.
		dialog.setSize(600, 450);
		dialog.setLocationRelativeTo(mMainFrame);
		dialog.setVisible(true);
		settings.saveSettings();
		// save in properties file
		Settings.getInstance().saveSettings(null);
		Settings.getInstance().updateUI();
		mConvertPanel.updateConvertSettings();
		enableConvertButton();
	}

	/**
	 * Adds a WindowListener to mMainFrame.
	 * 
	 * @param mainFrame
	 *            the mainframe
	 */
	private void addWindowListener(JFrame mainFrame)
	{
		mainFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowDeactivated(WindowEvent e)
			{
				if (!mWindowsLostFocus)
				{
					// Set when the window is deactivated, so hasNoFocus reports true until it is
					// activated again.
					mWindowsLostFocus = true;
				}
			}

			@Override
			public void windowActivated(WindowEvent e)
			{
				// Registers this window as Helper's current focus checker on every activation,
				// then clears the lost-focus flag.
				Helper.setCurrentFocusChecking(RenraLix.this);
				if (mWindowsLostFocus)
				{
					mWindowsLostFocus = false;
				}
			}

			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
	}

	public static void main(String[] args)
	{
		// set look n feel
		try
		{
			// Adds three JGoodies Plastic look-and-feels to the UIManager list without activating
			// any. A failure only means they are not offered.
			UIManager.installLookAndFeel("Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");
			UIManager.installLookAndFeel("Plastic 3D", "com.jgoodies.looks.plastic.Plastic3DLookAndFeel");
			UIManager.installLookAndFeel("Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
		}
		catch (Exception e)
		{
			// ok, we will not use special look n feels
		}

		try
		{
			// Pushes a custom event queue onto the system queue. Any Throwable is printed and
			// startup continues with the normal queue.
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(new TextComponentPopupEventQueue());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}

		// create main window
		new RenraLix();
	}

	/**
	 * Returns the main frame.
	 * 
	 * @return the main frame.
	 */
	public static JFrame getFrame()
	{
		return mMainFrame;
	}

	/**
	 * If user can cancel the program while we waiting for the process to finish,
	 * the process is set here.
	 * 
	 * @param p
	 *            the process which should be finished
	 */
	public static void setCurrentCutFindingProcess(Process p)
	{
		mCurrentCutFinding = p;
	}

	/**
	 * Returns the process which we are waiting at the moment.
	 * 
	 * @return the process which we are waiting at the moment
	 * @see RenraLix.setCurrentCutFindingProcess
	 */
	public static Process getCurrentCutFindingProcess()
	{
		return mCurrentCutFinding;
	}

	/**
	 * Updates the gui of the running instance
	 * 
	 * @see SwingUtilities.updateComponentTreeUI
	 */
	public static void updateLookAndFeel()
	{
		// Before any instance exists there is no window to update, so the call does nothing.
		if (mInstance != null)
		{
			mInstance.updateLooks();
		}
	}

	private void updateLooks()
	{
		// The menu bar is refreshed, then the frame's whole component tree, then the ConvertPanel
		// through its own update method.
		mMenuBar.updateUI();
		SwingUtilities.updateComponentTreeUI(mMainFrame);
		mConvertPanel.updateLookAndFeel();
	}

	/**
	 * Closes RenraLix.
	 */
	private void close()
	{
		// An enabled Quit button is the sign that no conversion is running. In that case the
		// window size and location are stored, the settings are saved and the JVM exits. Otherwise
		// only a notice is shown.
		if (mQuit.isEnabled())
		{
			Settings.getInstance().setMainWindowSize(mMainFrame.getSize());
			Settings.getInstance().setMainWindowLocation(mMainFrame.getLocation());
			Settings.getInstance().saveSettings(null);
			mMainFrame.dispose();
			System.exit(0);
		}
		else
		{
			JOptionPane.showMessageDialog(mMainFrame, Localizer.getLocalizer().msg("error.runningConversion"), Localizer.getLocalizer().msg("error.noClose"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	@Override
	public boolean hasNoFocus()
	{
		return mWindowsLostFocus;
	}

	/**
	 * Sets that a conversion operation is running or not.
	 * 
	 * @param value
	 *            <code>true</code> if a conversion operation is running,
	 *            <code>false</code> if not
	 */
	public static void setConvertRunning(boolean value)
	{
		if (mInstance != null)
		{
			// Convert, Quit and the exit menu item are toggled together, so close() can rely on
			// Quit's state alone.
			mInstance.mConvert.setEnabled(!value);
			mInstance.mQuit.setEnabled(!value);
			mInstance.mExitMenuItem.setEnabled(!value);
		}
	}

	/**
	 * Enables the convert button if all necessary files are available.
	 */
	private void enableConvertButton()
	{
		// A tool path counts as configured only if it contains ":\", as in a Windows drive path
		// such as C:\tools\lame.exe. Empty or relative paths fail.
		boolean lame = Settings.getInstance().getFilePathAsString("lameMp3").indexOf(":\\") != -1;
		boolean ogg = Settings.getInstance().getFilePathAsString("oggEnc").indexOf(":\\") != -1;
		boolean vdub = Settings.getInstance().getFilePathAsString("virtualDub").indexOf(":\\") != -1;
		boolean xvid = Settings.getInstance().getFilePathAsString("xvidRawEnc").indexOf(":\\") != -1;
		boolean x264 = Settings.getInstance().getFilePathAsString("x264Enc").indexOf(":\\") != -1;
		boolean mkvMerge = Settings.getInstance().getFilePathAsString("mkvMerge").indexOf(":\\") != -1;

		// Needs one audio encoder (lame or ogg), one video encoder (xvid or x264), and both
		// virtualDub and mkvMerge. For example, ogg, vdub, mkvMerge and x264 are enough; the same
		// set without mkvMerge is not.
		mConvert.setEnabled((lame || ogg) && vdub && mkvMerge && (xvid || x264));
	}

	/**
	 * Shows the info text in a dialog; activated links are opened in the
	 * system browser.
	 */
	private void showWelcomeText()
	{
		// The HTML content comes from the localized info string. The pane is read-only and
		// transparent, so it reads like a label.
		JEditorPane pane = new JEditorPane("text/html", Localizer.getLocalizer().msg("info.start"));
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.setOpaque(false);
		pane.setEditable(false);
		pane.setFocusable(false);
		pane.addHyperlinkListener(new HyperlinkListener()
		{
			// Holds the pane's tooltip from before the pointer entered a link, so leaving the link
			// restores it.
			private String	mTooltip;

			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt)
			{
				JEditorPane pane = (JEditorPane) evt.getSource();
				if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED)
				{
					mTooltip = pane.getToolTipText();
					pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					if (evt.getURL() != null)
					{
						// While the pointer is over a link, the tooltip shows the link's full URL.
						pane.setToolTipText(evt.getURL().toExternalForm());
					}
				}
				if (evt.getEventType() == HyperlinkEvent.EventType.EXITED)
				{
					pane.setCursor(Cursor.getDefaultCursor());
					pane.setToolTipText(mTooltip);
				}
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					URL url = evt.getURL();
					if (url != null)
					{
						try
						{
							// Passes the URL to the Windows rundll32 URL handler, which opens it
							// in the default program. Any failure is silently ignored.
							Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(pane);
		// Preferred size of 500 by 450 pixels; longer text scrolls.
		scrollPane.setPreferredSize(new Dimension(500, 450));
		JOptionPane jOptionPane = new JOptionPane();
		jOptionPane.setMessage(scrollPane);
		jOptionPane.setMessageType(JOptionPane.PLAIN_MESSAGE);
		// The dialog is modal and parented to the main frame, so this call returns only after it
		// is closed.
		JDialog d = jOptionPane.createDialog(mMainFrame, "Info");
		d.setVisible(true);
	}
}
