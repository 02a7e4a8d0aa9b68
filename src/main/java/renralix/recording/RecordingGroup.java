/*
 * Shows one panel for each .ts or .mpg file of a directory in a scrollable single-column form, and
 * coordinates those Recording panels as they are added, removed, validated, enabled and converted.
 * Layout rows in mRecordingPanel are appended and removed in step with its components, so each
 * recording sits in the row after the previous one. saveSettings stores the first recording's cut
 * and chapter settings for the directory, then the convert panel's settings. convert() hands each
 * recording's task to a thread pool, and a watcher thread reports progress from the pool's queue
 * until the pool has terminated.
 */
package renralix.recording;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import renralix.RenraLix;
import renralix.ConvertPanel;
import renralix.ConvertSettings;
import renralix.Settings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

public class RecordingGroup extends JPanel 
{
	/**
	 * Recordings in display order; the one at index 0 supplies what saveSettings stores.
	 */
	private ArrayList<Recording> mRecordingList;
	private JPanel mRecordingPanel;
	private FormLayout mRecordingLayout;

	/**
	 * Matching files from the last scanned directory; listRecordingFiles replaces a null result
	 * with an empty array, and the array is passed to each new Recording.
	 */
	private File[] mRecordingFiles;
	private JButton mAddRecording;
	private File mDirectory;
	private ConvertPanel mConvertPanel;
	private JButton mSaveSettingsForDirectory;
	private ExecutorService mThreadPool;
	/**
	 * Tasks still waiting for a pool thread; convert() derives progress from its size.
	 */
	private LinkedBlockingQueue<Runnable> mThreadQueue;
	
	public RecordingGroup(File directory, ConvertPanel convertPanel)
	{
		mDirectory = directory;
		mConvertPanel = convertPanel;
		
		mRecordingList = new ArrayList<Recording>();
		
		// Rows are separator, gap, growing list, gap and buttons; columns 2 and 4 hold the add and
		// save buttons, and column 3 stretches between them.
		FormLayout layout = new FormLayout("5dlu,default,default:grow,default,5dlu","default,5dlu,fill:120dlu:grow,5dlu,default");
		PanelBuilder pb = new PanelBuilder(layout,this);
		
		// A single column; addRecording appends one row per recording.
		mRecordingLayout = new FormLayout("default:grow");
		mRecordingPanel = new JPanel(mRecordingLayout);
		
		JScrollPane scrollPane = new JScrollPane(mRecordingPanel);
		Helper.addBorderListenerToScrollPane(scrollPane);
		
		
		mAddRecording = new JButton(Localizer.getLocalizer().msg("recording.add"));
		mAddRecording.setIcon(IconLoader.loadIcon("add-recording"));
		mAddRecording.setToolTipText(Localizer.getLocalizer().msg("recording.add.tooltip"));
		
		mThreadQueue = new LinkedBlockingQueue<Runnable>();
		
		TextFieldFactory.addComponentToAutoScrollFocusListener(mAddRecording);
		
		// The button is enabled only when at least one file was found, so index 0 exists; the new
		// recording starts on the first file.
		mAddRecording.addActionListener(new ActionListener()
		{	
			public void actionPerformed(ActionEvent e)
			{
				addRecording(mRecordingFiles[0]);
				RecordingGroup.this.updateUI();				
			}
		});
	
		mSaveSettingsForDirectory = new JButton(Localizer.getLocalizer().msg("save"));
		mSaveSettingsForDirectory.setIcon(IconLoader.loadIcon("document-save"));
		mSaveSettingsForDirectory.setToolTipText(Localizer.getLocalizer().msg("save.tooltip"));
		
		TextFieldFactory.addComponentToAutoScrollFocusListener(mSaveSettingsForDirectory);
		
		mSaveSettingsForDirectory.addActionListener(new ActionListener()
		{
			
			public void actionPerformed(ActionEvent e)
			{
				saveSettings();
			}
		});
		
		pb.addSeparator(Localizer.getLocalizer().msg("recording.settings"), Helper.cc.xyw(1,1,5));
		pb.add(scrollPane,Helper.cc.xyw(2,3,3));
		pb.add(mAddRecording,Helper.cc.xy(2,5));
		pb.add(mSaveSettingsForDirectory,Helper.cc.xy(4,5));
		
		// Runs last because listRecordingFiles enables or disables mAddRecording, which must
		// already exist.
		addRecordings(directory);
	}

	
	private void listRecordingFiles(File directory)
	{
		// listFiles returns null when the directory cannot be read; that counts as no recordings.
		mRecordingFiles = directory.listFiles(new FileFilter()
		{
			
			public boolean accept(File pathname)
			{
				if(pathname.getName().toLowerCase().endsWith(".ts") || pathname.getName().toLowerCase().endsWith(".mpg"))
				{
					return true;
				}
				
				return false;
			}
		});
		if(mRecordingFiles == null)
		{
			mRecordingFiles = new File[0];
		}
		// With no files there is nothing to preselect, so adding stays disabled.
		mAddRecording.setEnabled(mRecordingFiles.length > 0);
	}


	/**
	 * A null directory adds nothing but still refreshes the panel; existing recordings are not
	 * removed here, clearRecordings does that.
	 */
	public void addRecordings(File directory)
	{
		if(directory != null)
		{
			mDirectory = directory;
			listRecordingFiles(directory);

			for(File recording : mRecordingFiles)
			{	
				addRecording(recording);
			}
		}
		updateUI();	
	}
	
	private void addRecording(File selected)
	{
		Recording rec = new Recording(mRecordingFiles, selected, this);
		mRecordingList.add(rec);
		// The row index is the component count plus one, i.e. the freshly appended last row; e.g.
		// with two recordings shown, the third goes into row 3.
		mRecordingLayout.appendRow(RowSpec.decode("fill:140dlu:grow"));
		mRecordingPanel.add(rec,Helper.cc.xy(1,mRecordingPanel.getComponentCount()+1));		
	}
	
	private void saveSettings()
	{		
		// Any failure is printed and swallowed, and a failure while storing the directory settings
		// also skips mConvertPanel.saveSettings.
		try
		{
			// Only the first recording is stored, under the keys cutCount, chapterCount and
			// chapter1 to chapterN; e.g. two chapters give chapter1 and chapter2.
			if(!mRecordingList.isEmpty())
			{
				//cuts 
				Settings.getInstance().setPropertyForDirectory(mDirectory,"cutCount", String.valueOf(mRecordingList.get(0).getCutCount()));
				
				int chapterCount = mRecordingList.get(0).getChapterCount();
				Settings.getInstance().setPropertyForDirectory(mDirectory,"chapterCount", String.valueOf(chapterCount));
				
				for(int i = 1; i <= chapterCount; i++)
				{
					String value = mRecordingList.get(0).getChapterSettingsForChapter(i);
					Settings.getInstance().setPropertyForDirectory(mDirectory,"chapter"+i,value);
				}
			}
			
			mConvertPanel.saveSettings();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	public void clearRecordings()
	{
		// Walks backwards because each removal shrinks the list.
		for(int i = mRecordingList.size()-1;i >= 0; i--)
		{
			removeRecording(mRecordingList.get(i));
		}
	}
	
	void removeRecording(Recording rec)
	{
		Component[] components = mRecordingPanel.getComponents();
		
		for (int i = mRecordingList.size()-1; i >= 0; i--)
		{
			if(mRecordingList.get(i).equals(rec))
			{
				mRecordingList.remove(i);
				break;
			}
		}
		
		for(int i = 0; i < components.length; i++)
		{
			if(components[i].equals(rec))
			{
				mRecordingPanel.remove(i);
				// Layout rows are 1-based, so component i sits in row i+1; removing both keeps
				// addRecording's row arithmetic valid.
				mRecordingLayout.removeRow(i+1);
				break;
			}
		}
		
		updateUI();
	}
	
	/**
	 * Looks the key up in the settings of the current directory and falls back to defaultValue
	 * when it is absent.
	 */
	String getProperty(String key, String defaultValue)
	{
		String value = Settings.getInstance().getPropertyForDirectory(mDirectory, key);
		if(value != null)
		{
			return value;
		}
		return defaultValue;
	}

	public void updateLookAndFeel()
	{
		SwingUtilities.updateComponentTreeUI(RecordingGroup.this);
		for(Recording rec: mRecordingList)
		{
			rec.updateLookAndFeel();
		}
	}
	
	public void createAviSynthFiles(ConvertSettings settings)
	{
		for(Recording rec: mRecordingList)
		{
			rec.createAviSynthFiles(settings);
		}
	}

	/**
	 * Returns the recording's position, or -1 when it is not in this group.
	 */
	int getMyIndex(Recording recording)
	{
		for(int i = 0; i < mRecordingList.size(); i++)
		{
			if(mRecordingList.get(i).equals(recording))
			{
				return i;
			}
		}
		return -1;
	}
	
	public void convert(final JProgressBar mainProgress, final ConvertSettings settings)
	{
		mThreadQueue.clear();
		// The core size comes from the numberOfThreads setting, which must parse as an integer no
		// larger than the maximum of 10, or this line throws. Because the queue is unbounded, the
		// executor never starts more threads than the core size.
		mThreadPool = new ThreadPoolExecutor(Integer.parseInt(Settings.getInstance().getProperty("numberOfThreads")), 10,100, TimeUnit.MILLISECONDS, mThreadQueue);
		
		for(int i = 0; i < mRecordingList.size();i++)
		{
			mThreadPool.execute(mRecordingList.get(i).convert(settings));
		}
		// shutdown lets queued tasks still run but accepts no more, so isTerminated becomes true
		// once every submitted task has finished.
		mThreadPool.shutdown();
		
		// Monitoring runs on its own thread so that convert returns at once.
		new Thread()
		{
			public void run()
			{
				RenraLix.setConvertRunning(true);
				mainProgress.setMaximum(mRecordingList.size());
				mainProgress.setValue(0);
			
				Thread t = new Thread()
				{
					public void run()
					{
						while(!mThreadPool.isTerminated())
						{
							try
							{
								Thread.sleep(500);
							} 
							catch (InterruptedException e1) 
							{
							}
							// Counts the tasks already taken from the queue, running ones
							// included; e.g. five recordings with two threads show 2/5 right after
							// the start.
							mainProgress.setValue(mRecordingList.size() - mThreadQueue.size());
							mainProgress.setString(mRecordingList.size() - mThreadQueue.size() + "/" + mRecordingList.size());
						}
					}
				};
				t.start();
				
				try
				{
					t.join();
				} catch (InterruptedException e)
				{
				}
				
				mainProgress.setString(Localizer.getLocalizer().msg("converting.done"));
				mainProgress.setValue(mRecordingList.size());
				RenraLix.setConvertRunning(false);
				mConvertPanel.setEnabled(true);
			}
		}.start();

	}
	
	public ConvertSettings getConvertSettings()
	{
		return mConvertPanel.getConvertSettings();
	}

	
	public void setEnabled(boolean value)
	{
		mAddRecording.setEnabled(value);
		for(Recording rec: mRecordingList)
		{
			rec.setEnabled(value);
		}
	}


	public void updateFindCutsEnabled()
	{
		for(Recording rec: mRecordingList)
		{
			rec.updateFindCutsEnabled();
		}
	}


	/**
	 * Returns the largest state reported by any recording, starting from IS_VALID, so an empty
	 * group yields IS_VALID.
	 */
	public int validateEntries()
	{
		int validState = RenraLix.IS_VALID;
		for(Recording rec: mRecordingList)
		{
			validState = Math.max(validState, rec.validateEntries());
		}
		return validState;
	}
}
