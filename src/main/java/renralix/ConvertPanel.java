/*
 * Builds the conversion panel, where the user picks a base directory of recordings and follows the
 * conversion's progress. A directory arrives from the selection button, a drag and drop, or the
 * saved default, and goes to setBaseDir, which fills the combo box with the directory and its
 * recording subfolders. Selecting an entry fires the item listener, which calls addRecordingGroup
 * to load that directory's convert settings and build or refill the single RecordingGroup. The
 * settings dialog and the mWindowsLostFocus flag are static, so every instance shares them.
 * convert, setEnabled, updateLookAndFeel and the other group delegates need a directory to have
 * been selected first, since mRecordinGroup is created only then.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import renralix.recording.RecordingGroup;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.ActionMouseListernerAdapter;
import utils.ExecutionHandler;
import utils.FocusChecking;
import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

public class ConvertPanel extends JPanel implements DropTargetListener, FocusChecking{
	private JComboBox mDirectory;
	/**
	 * Nine columns with content in 2, 4, 6 and 8, where only column 4 grows; of the ten rows, row
	 * 9 fills and grows and later holds the recording group.
	 */
	private FormLayout mLayout = new FormLayout(
			"5dlu,default,3dlu,default:grow,3dlu,default,3dlu,default,5dlu",
			"default,5dlu,default,2dlu,default,5dlu,default,5dlu,fill:default:grow,5dlu");
	/**
	 * Shared by convert, which hands it to the recording group to report progress.
	 */
	private JProgressBar mProgressBar;
	private RecordingGroup mRecordinGroup;
	private PanelBuilder mPb = new PanelBuilder(mLayout,this);
	private JButton mDirectorySelection;
	private ConvertSettings mConvertSettings;
	private JButton mVideoAudioSettings;
	/**
	 * Static, so every ConvertPanel constructed replaces the dialog that all instances share.
	 */
	private static JDialog mConvertSettingsDialog;
	/**
	 * Set by the settings dialog's window listener and read by hasNoFocus.
	 */
	private static boolean mWindowsLostFocus;

	public ConvertPanel(){

		// One drop target serves the directory combo box, with this panel as its listener for the
		// drag checks and the drop.
		DropTarget target = new DropTarget();
		try {
			target.addDropTargetListener(this);
		} catch (TooManyListenersException e2) {
		}
		mDirectory = new JComboBox();
		TextFieldFactory.addComponentToAutoScrollFocusListener(mDirectory);
		mDirectory.setDropTarget(target);
		// Only SELECTED events act, so the deselect fired by removeAllItems in setBaseDir is
		// ignored; each newly selected File gets its recordings loaded.
		mDirectory.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(ItemEvent.SELECTED == e.getStateChange()){
					addRecordingGroup((File)e.getItem());
				}
				
			}});
		mDirectorySelection = new JButton(Localizer.getLocalizer().msg("selection"));
		mDirectorySelection.setIcon(IconLoader.loadIcon("folder-open"));
		TextFieldFactory.addComponentToAutoScrollFocusListener(mDirectorySelection);
		mDirectorySelection.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				selectDirectory();
				
			}});
		JButton explore = new JButton("Explore");
		explore.setIcon(IconLoader.loadIcon("folder-open"));
		explore.setHorizontalTextPosition(SwingConstants.LEFT);
		explore.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// Builds the command as one string and splits it on spaces into program and
				// arguments, e.g. "C:\Windows\explorer.exe /e,D:\rec" becomes
				// ["C:\Windows\explorer.exe", "/e,D:\rec"].
				ExecutionHandler explore = new ExecutionHandler((System.getenv("SystemRoot")+"\\explorer.exe /e," + mDirectory.getSelectedItem()).split(" "));
				try {
					explore.execute();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
				
			}});
		mProgressBar = new JProgressBar();
		mProgressBar.setStringPainted(true);
		// A non-null string replaces the percentage the bar would otherwise paint, so it stays
		// blank until the conversion sets its own text.
		mProgressBar.setString(" ");
		
		mConvertSettings = new ConvertSettings();
		mConvertSettings.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		// An undecorated dialog has no title bar, so it is closed through dispose in the key
		// listener below.
		mConvertSettingsDialog = new JDialog();
		mConvertSettingsDialog.setUndecorated(true);
		mConvertSettingsDialog.setContentPane(mConvertSettings);
		mConvertSettingsDialog.pack();
		mVideoAudioSettings = new JButton("<< "+Localizer.getLocalizer().msg("videoAudioSettings"));
		mVideoAudioSettings.setIcon(IconLoader.loadIcon("audio-video-prop"));
		mVideoAudioSettings.setHorizontalTextPosition(SwingConstants.LEFT);
		TextFieldFactory.addComponentToAutoScrollFocusListener(mVideoAudioSettings);
		
		// Activation registers this panel with Helper as the current FocusChecking and clears the
		// flag; deactivation sets it, so hasNoFocus reports true once the dialog loses focus.
		mConvertSettingsDialog.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				mConvertSettings.clearCurrentFocusField();
			}
			@Override
			public void windowDeactivated(WindowEvent e) {	
				mWindowsLostFocus = true;
				}
			@Override
			public void windowActivated(WindowEvent e) {
				
				Helper.setCurrentFocusChecking(ConvertPanel.this);
				mWindowsLostFocus = false;
			}
		});
		
		// Enter, Space or Escape on the settings button disposes the dialog.
		mVideoAudioSettings.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				if(KeyEvent.VK_ENTER == e.getKeyCode()
						||KeyEvent.VK_SPACE == e.getKeyCode()
						||KeyEvent.VK_ESCAPE == e.getKeyCode()){
					mConvertSettingsDialog.dispose();
				}
				
			}});
		ActionMouseListernerAdapter.create(mVideoAudioSettings, mConvertSettingsDialog, Localizer.getLocalizer().msg("videoAudioSettings"));
		mPb.addSeparator(Localizer.getLocalizer().msg("converting"),Helper.cc.xyw(1, 1, 9));
		mPb.addLabel(Localizer.getLocalizer().msg("directory"),Helper.cc.xy(2, 3));
		mPb.add(mDirectory,Helper.cc.xy(4,3));
		mPb.add(mDirectorySelection,Helper.cc.xy(6, 3));
		mPb.add(explore,Helper.cc.xy(8, 3));
		// Column group {6,8} gives the selection and Explore buttons equal width; row group {1,3}
		// gives the separator row and the directory row equal height.
		mLayout.setColumnGroups(new int[][]{{6,8}});
		mLayout.setRowGroups(new int[][]{{1,3}});
		mPb.addLabel(Localizer.getLocalizer().msg("progress"),Helper.cc.xy(2,5));
		mPb.add(mProgressBar,Helper.cc.xy(4,5));
		mPb.add(mVideoAudioSettings,Helper.cc.xyw(6, 5, 3));
		// Runs last, once the layout exists, because selecting the default directory adds the
		// recording group to row 9.
		setBaseDir(Settings.getInstance().getDefaultDirectory());
	}
	
	private void selectDirectory(){
		File directory = Helper.chooseDirectory();
		// A cancelled chooser (null) or a path that is not a directory leaves the current list
		// unchanged.
		if(directory != null && directory.isDirectory()){
			setBaseDir(directory);
		}
	}
	public void saveSettings(){
		mConvertSettings.saveSettings((File)mDirectory.getSelectedItem());
	}
	/**
	 * The base directory becomes entry 0 and is selected, which loads its recordings through the
	 * item listener; the subfolders are only appended and do not change the selection.
	 */
	private void setBaseDir(File directory){
		if(directory != null){
			mDirectory.removeAllItems();
			mDirectory.addItem(directory);
			mDirectory.setSelectedIndex(0);
			// only sub directories that contain recordings (.ts or .mpg)
			File[] subDirs = directory.listFiles(new FileFilter(){
	
				@Override
				public boolean accept(File dir) {
					if(dir.isDirectory()){
						// Looks one level deep: a folder counts if a direct child's name ends in
						// .ts or .mpg in any case, e.g. "Show.TS"; an unreadable folder lists null
						// and is rejected.
						File[] recordingFiles = dir.listFiles(new FileFilter(){
	
							@Override
							public boolean accept(File pathname) {
								if(pathname.getName().toLowerCase().endsWith(".ts")||pathname.getName().toLowerCase().endsWith(".mpg")){
									return true;
								}
								return false;
							}});
						if(recordingFiles != null && recordingFiles.length > 0){
							return true;
						}
						return false;
					}
					return false;
				}});
			// A directory that cannot be read lists nothing.
			for(File subDir:(subDirs == null ? new File[0] : subDirs)){
				mDirectory.addItem(subDir);
			}
		}
	}
	/**
	 * Convert settings are loaded before the group is built or refilled; the first call adds the
	 * group across all nine columns of row 9, and later calls reuse it.
	 */
	private void addRecordingGroup(File directory){
		if(directory != null){
			mConvertSettings.loadSettings(directory);
			if(mRecordinGroup == null){
				mRecordinGroup = new RecordingGroup(directory,this);
				mPb.add(mRecordinGroup,Helper.cc.xyw(1, 9,9));
			}else{
				mRecordinGroup.clearRecordings();
				mRecordinGroup.addRecordings(directory);
			}
		}
		// Starts even when directory is null; after a 50 ms pause on its own thread it applies the
		// showBorderForScrollPanes setting to the scroll panes.
		new Thread("border showing thread"){
				public void run() {
					try{
						sleep(50);
					}catch(InterruptedException e){}
					Helper.updateVisibilityOfScrollPaneBoders(Settings.getInstance().getProperty("showBorderForScrollPanes").equals("true"));					
				};
			}.start();
		
	}
	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// While the combo box is disabled, e.g. during a conversion, every drag is rejected.
		if(mDirectory.isEnabled()){
			DataFlavor[] currentFlavors = dtde.getCurrentDataFlavors();
			Transferable t = dtde.getTransferable();
		    for(DataFlavor f:currentFlavors){
		    	Object data;
				try {
					data = t.getTransferData(f);
					// Each element of a list flavor makes its own accept or reject call; a flavor
					// whose data cannot be read is skipped by the empty catch.
					if(data instanceof List<?>){
						for(Object o:((List<?>)data)){
							if(o instanceof File && ((File)o).isDirectory()){
								dtde.acceptDrag(dtde.getDropAction());
							}else{
								dtde.rejectDrag();
							}
						}
					}
				}
				catch (Exception e) {
				}
			}
		}else
			dtde.rejectDrag();
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
	 */
	@Override
	public void drop(DropTargetDropEvent dtde) {
		// The drop is accepted before its content is read. The first directory in the list becomes
		// the new base directory; a list without one is rejected.
		if(mDirectory.isEnabled()){
			DataFlavor[] currentFlavors = dtde.getCurrentDataFlavors();
			Transferable t = dtde.getTransferable();
		    // Accepting first is what allows getTransferData to be read during the drop.
		    dtde.acceptDrop(dtde.getDropAction());
		    for(DataFlavor f:currentFlavors){
		    	Object data;
				try {
					data = t.getTransferData(f);
					if(data instanceof List<?>){
						for(Object o:((List<?>)data)){
							if(o instanceof File && ((File)o).isDirectory()){
								setBaseDir((File)o);
								dtde.dropComplete(true);
								return;
							}
						}
						// Falls through to the next flavor after rejecting; when disabled, the
						// drop is neither accepted nor rejected.
						dtde.rejectDrop();
						dtde.dropComplete(false);
					}
				}
				catch (Exception e) {
				}
			}
		}
	    
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	/* (non-Javadoc)
	 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	/**
	 * The settings panel lives in the separate dialog, so it is refreshed on its own and the
	 * dialog is repacked to fit its new sizes.
	 */
	public void updateLookAndFeel() {
		SwingUtilities.updateComponentTreeUI(this);
		SwingUtilities.updateComponentTreeUI(mConvertSettings);
		SwingUtilities.updateComponentTreeUI(mRecordinGroup);
		mConvertSettingsDialog.pack();
		mRecordinGroup.updateLookAndFeel();
	}
	void createAviSynthFiles(){
		mRecordinGroup.createAviSynthFiles(mConvertSettings);
	}
	public void convert(){
		// Locks the inputs before the group starts converting; nothing here enables them again.
		setEnabled(false);
		mRecordinGroup.convert(mProgressBar,mConvertSettings);
	}

	@Override
	public boolean hasNoFocus() {
		return mWindowsLostFocus;
	}
	
	public ConvertSettings getConvertSettings(){
		return mConvertSettings;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean value) {
		mDirectory.setEnabled(value);
		mRecordinGroup.setEnabled(value);
		mDirectorySelection.setEnabled(value);
		mVideoAudioSettings.setEnabled(value);
		
	}

	public void updateConvertSettings() {
		// Refreshes the settings panel's enabled fields, then the group's find-cuts control.
		mConvertSettings.updateEnabledState();
		mRecordinGroup.updateFindCutsEnabled();
	}

	public int validateEntries() {
		// Returns whatever int result the recording group gives for its entries.
		return mRecordinGroup.validateEntries();
	}
}
