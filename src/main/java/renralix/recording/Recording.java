/*
 * Each panel stands for one recording and sets it up for conversion. The user picks a video file
 * in a combo box, edits a title, and can open VirtualDub to find cut points while the clipboard is
 * tracked. Cut and chapter data live in CutGroup and EditionEntry, and stored values are read
 * through the parent RecordingGroup. createAviSynthFiles writes the script and option files under
 * the base name "video" plus the panel's index in the recording's folder. convert returns an
 * unstarted Thread that runs the external tools in order against those files, so the files must be
 * written first. mStop and mExecutionHandler are shared between that thread and the cancel button.
 */
package renralix.recording;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import renralix.RenraLix;
import renralix.ConvertSettings;
import renralix.Settings;
import renralix.recording.chapters.EditionEntry;
import renralix.recording.cut.CutGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.ActionMouseListernerAdapter;
import utils.ClipboardTracking;
import utils.ExecutionHandler;
import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * Contains a ComboBox of all avi recordings. 
 * They can be selected by a ComboBox on top.
 */
public class Recording extends JPanel {

  /**
   * Stage labels handed with the progress bar to the process stream readers in convert. They are
   * public, static and not final, so any code can reassign them.
   */
  public static String ONE_PASS = "1-pass: ";
  public static String TWO_PASS_FIRST = "2-pass first: ";
  public static String TWO_PASS_SECOND = "2-pass second: ";
  public static String MUX = "MUX: ";
  
  private JComboBox mRecordingSelection;
  private CutGroup mCutGroup;
  private EditionEntry mEditionEntry;
  private JProgressBar mProgress;
  private RecordingGroup mParent;
  private JTextField mTitle;
  /**
   * Holds the handler of the step now running. convert replaces it at each stage, so the cancel
   * button destroys whichever process is current.
   */
  private ExecutionHandler mExecutionHandler;
  /**
   * Volatile because the cancel button writes it on the event thread, while the conversion thread
   * reads it before each stage.
   */
  private volatile boolean mStop;
  private JButton mCancelConverting;
  /**
   * Set only while the findCuts worker runs, and set back to null when it ends.
   */
  private ClipboardTracking mClipboardTracking;
  private JButton mFindCuts;
  private JButton mDelete;
  
  public Recording(File[] files , File selected, RecordingGroup parent) {
    mParent = parent;
    // Column 1 holds the cut group, column 4 a vertical separator and column 7 the edition entry.
    // Row 1 takes the selection panel, row 3 the growing editors and row 5 a separator.
    FormLayout layout = new FormLayout(
      "170dlu:grow,5dlu,3dlu,default,3dlu,5dlu,150dlu:grow,1dlu",
      "default,5dlu,fill:70dlu:grow,5dlu,default,5dlu");
    PanelBuilder pb = new PanelBuilder(layout, this);
    setOpaque(false);
  
    mRecordingSelection = new JComboBox(files);
    TextFieldFactory.addComponentToAutoScrollFocusListener(mRecordingSelection);
    TextFieldFactory.addComponentToAutoScrollFocusListener(mRecordingSelection.getEditor().getEditorComponent());
    // Shows only the file name instead of the full path that File.toString gives. setText is found
    // by reflection on whatever component the default renderer returns, and any failure keeps the
    // default text.
    mRecordingSelection.setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, 
        Object value, int index, boolean isSelected, 
        boolean cellHasFocus) { 
        Component c = super.getListCellRendererComponent(list, value, index,  
          isSelected, cellHasFocus);
        try {
          Method setText = c.getClass().getMethod("setText", 
            new Class[]{String.class});
          if (value instanceof File) {
            setText.invoke(c,new Object[] {((File)value).getName()});
          }
        } catch (Exception exc) {}
        return c; 
      } 
  	});
    // The item listener is added only at the end of the constructor, so this call fires nothing.
    // That is why setTitle(selected) is called directly below.
    mRecordingSelection.setSelectedItem(selected);
    mRecordingSelection.setEditable(false);
    
    mFindCuts = new JButton(Localizer.getLocalizer().msg("recording.findCuts"));
    mFindCuts.setToolTipText(Localizer.getLocalizer().msg(
    "recording.findCuts.tooltip"));
    // Find Cuts is enabled only when the VirtualDub path setting contains ":\", as in a Windows
    // drive path such as C:\tools\VirtualDub.exe.
    updateFindCutsEnabled();
    mFindCuts.setIcon(IconLoader.loadIcon("cut-point-find"));
    mFindCuts.setHorizontalTextPosition(SwingConstants.RIGHT);
    mFindCuts.setVerticalTextPosition(SwingConstants.CENTER);
    TextFieldFactory.addComponentToAutoScrollFocusListener(mFindCuts);
    mFindCuts.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        findCuts();
      }
    });
  
   
    mTitle = TextFieldFactory.createSimpleTextField();
    setTitle(selected);
    
    mDelete = new JButton(Localizer.getLocalizer().msg("recording.delete"));
    mDelete.setIcon(IconLoader.loadIcon("remove-recording"));
    TextFieldFactory.addComponentToAutoScrollFocusListener(mDelete);
    mDelete.setBackground(new Color(128,0,0));
    mDelete.setForeground(Color.white);
    mDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        delete();
      }
    });
    
    mCancelConverting = new JButton(Localizer.getLocalizer().msg(
      "recording.stop"));
    mCancelConverting.setIcon(IconLoader.loadIcon("process-stop"));
    TextFieldFactory.addComponentToAutoScrollFocusListener(mCancelConverting);
    mCancelConverting.setEnabled(false);
    // mStop is set before the process is killed, so the conversion thread skips every later stage.
    // If no conversion ever ran, mExecutionHandler is null and the exception is swallowed. The
    // Thread passed to invokeLater only serves as a Runnable: its run sleeps 500 ms on the event
    // thread, then clears the bar.
    mCancelConverting.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          mStop = true;
          mExecutionHandler.getProcess().destroy();
          SwingUtilities.invokeLater(new Thread(){
            public void run() {
              try {sleep(500);} catch (Exception exc) {}
              mProgress.setValue(0);
              mProgress.setString("");
            }
          });
        } catch (Exception exc) {}
      }
    });
    mProgress = new JProgressBar();
    mProgress.setStringPainted(true);
    // The bar's range is 0 to 1000 instead of Swing's default of 100.
    mProgress.setMaximum(1000);
    mProgress.setString("");
    JPanel recordingSelection = new JPanel(
      new FormLayout("default,3dlu,10dlu:grow,5dlu,default",
      "default,default,2dlu,default"));
    recordingSelection.setOpaque(false);
    recordingSelection.add(new JLabel(Localizer.getLocalizer().msg(
      "recording.selection")), Helper.cc.xy(1,1));
    recordingSelection.add(mRecordingSelection, Helper.cc.xy(3,1));
    recordingSelection.add(mFindCuts, Helper.cc.xy(5,1));

    recordingSelection.add(new JLabel(Localizer.getLocalizer().msg(
      "recording.title")), Helper.cc.xy(1,2));
    recordingSelection.add(mTitle, Helper.cc.xy(3,2));
    recordingSelection.add(mDelete, Helper.cc.xy(5,2));

    recordingSelection.add(new JLabel(Localizer.getLocalizer().msg(
      "progress")), Helper.cc.xy(1,4));
    recordingSelection.add(mProgress, Helper.cc.xy(3,4));
    recordingSelection.add(mCancelConverting, Helper.cc.xy(5,4));
    pb.add(recordingSelection, Helper.cc.xyw(1,1,7));

    // EditionEntry must exist first because CutGroup takes it in its constructor. loadSettings
    // then needs the cut count that CutGroup supplies.
    mEditionEntry = new EditionEntry(this);
    mCutGroup = new CutGroup(mEditionEntry, this);
    mEditionEntry.loadSettings(mCutGroup.getCutCount(), this);
    pb.add(mCutGroup, Helper.cc.xy(1,3));
    pb.add(new JSeparator(JSeparator.VERTICAL), Helper.cc.xy(4,3));
    pb.add(mEditionEntry, Helper.cc.xy(7,3));
    pb.add(new JSeparator(),Helper.cc.xyw(1,5,7));

    // Refreshes the title whenever another file is picked. Only the SELECTED half of the deselect
    // and select event pair is handled.
    mRecordingSelection.addItemListener(new ItemListener(){
      public void itemStateChanged(ItemEvent e) {
        if (ItemEvent.SELECTED == e.getStateChange()) 
          setTitle((File) e.getItem());
      }
    });
  }


  /**
   * The title is the file name after the first "SPLIT" marker, up to the last dot, with one
   * leading "_" or "-" dropped and the rest trimmed. For "Show_SPLIT_Part 1 .avi", indexOf gives 5
   * and adding 5 gives 10, so substring yields "_Part 1 ", then "Part 1 ", then "Part 1". Without
   * the marker, the whole name up to the extension is used.
   */
  private void setTitle(File selected) {
    if (selected != null) {
      String name = selected.getName();
      int index = name.indexOf("SPLIT");
      if (index < 0) {
        index = 0;
      } else {
        index+=5;
      }
      name = name.substring(index,name.lastIndexOf("."));
      if (name.startsWith("_") || name.startsWith("-")) {
        name = name.substring(1);
      }
      mTitle.setText(name.trim());
    }
  }

  /**
   * Opens the selected recording in VirtualDub to find the cut points
   * and tracks the clipboard while VirtualDub is running.
   */
  private void findCuts() {
    // Runs on its own thread because waitFor blocks until VirtualDub exits.
    new Thread(){
      public void run() {
        mFindCuts.setEnabled(false);
        mClipboardTracking = new ClipboardTracking();
        mClipboardTracking.addComponent(mCutGroup);
        mClipboardTracking.addComponent(mEditionEntry);
        mClipboardTracking.addComponent(mParent.getConvertSettings());
        // Only one cut-finding VirtualDub is kept across all recordings: one still running from an
        // earlier call is destroyed before a new one starts.
        Process cutFinding = RenraLix.getCurrentCutFindingProcess();
        if (null != cutFinding) {
          // exitValue throws while the previous process is still running
          try {
            cutFinding.exitValue();
          } catch (Exception exc) {
            try {
              cutFinding.destroy();
            } catch (Exception e) {}
          }
        }
        File file = (File) mRecordingSelection.getSelectedItem();
        // VirtualDub opens an AviSynth script next to the recording, named like a.avi.avs. If the
        // script is missing, it is created with a single DirectShowSource line. An existing one is
        // reused unchanged, and createAviSynthFiles reads the same file.
        File avs = new File(file + ".avs");
        if (!avs.isFile()) {
          try {
            RandomAccessFile write
               = new RandomAccessFile(avs, "rw");
            
            write.writeBytes("DirectShowSource(\"" 
              + file.getAbsolutePath() + "\")");
  		      write.close();
          } catch (Exception e) {}
        }
        // If the script could not be written, nothing is launched and the button is simply enabled
        // again.
        if (avs.isFile()) {
          try {
            String vDub = Settings.getInstance().getFilePathAsString(
              "virtualDub");
            if ((file != null)) {
              ExecutionHandler handler = new ExecutionHandler(
                "\"" + avs.getAbsolutePath() + "\"",
                vDub);
              handler.execute();
              // Tracking starts once VirtualDub has launched. It stops when waitFor returns, or in
              // the catch if launching or waiting throws.
              mClipboardTracking.trackClipboard();
              // Disable auto hide for clippings
              ActionMouseListernerAdapter.setAutoHideEnabled(false);
              // Stored globally so that the next findCuts call, from any recording, can find and
              // end this process.
              RenraLix.setCurrentCutFindingProcess(handler.getProcess());
              handler.getProcess().waitFor();
              mClipboardTracking.stopClipboardTracking();
              ActionMouseListernerAdapter.setAutoHideEnabled(true);
            }
          } catch (Exception e) {
            mClipboardTracking.stopClipboardTracking();
          }
        }
        mClipboardTracking = null;
        mFindCuts.setEnabled(true);
      }
    }.start();
  }
  
  private void delete() {
    mParent.removeRecording(this);
  }
  
  int getCutCount() {
    return mCutGroup.getCutCount();
  }
  
  int getChapterCount() {
    return mEditionEntry.getChapterCount();
  }

  String getChapterSettingsForChapter(int index) {
    return mEditionEntry.getChapterSettingsForChapter(index);
  }
  
  /**
   * The index is zero-based but the keys are one-based, so index 0 reads "chapter1". A missing key
   * gives an empty string.
   */
  public String getChapterSettingsForChapterFromSettings(int index) {
    return mParent.getProperty("chapter" + (index+1),"");
  }

  /**
   * Reads its cut count from the mParent.getProperty.
   * @return The number of cuts or 1 if not set
   */
  public int getCutCountFromSettings() {
    // A stored value that is not a number makes parseInt throw NumberFormatException.
    return Integer.parseInt(mParent.getProperty("cutCount", "1"));
  }
 

  /**
   * Reads its chapter count from the mParent.getProperty.
   * @return The number of chapters or 0 if not set.
   */
  public int getChapterCountFromSettings() {
    return Integer.parseInt(mParent.getProperty("chapterCount","0"));
  }

  /**
   * Updates the UI of this and all sub components.
   */
  public void updateLookAndFeel() {
    SwingUtilities.updateComponentTreeUI(this);
    mCutGroup.updateLookAndFeel();
    mEditionEntry.updateLookAndFeel();
  }
  
  /**
   * Creates the AviSynth files for all cut sections.
   * @param settings
   */
  void createAviSynthFiles(ConvertSettings settings) {
    // For the recording at index 2 with source C:\rec\a.avi, the base is C:\rec\video2. That gives
    // video2-convert.avs, video2-audio.syl, video2.mux and video2-mux.syl, while the source script
    // stays a.avi.avs.
    int myIndex = mParent.getMyIndex(this);
    String video = ((File)mRecordingSelection.getSelectedItem()).getAbsolutePath();
    File src = new File(video + ".avs");
    video = new File(video).getParent() + File.separator + "video" + myIndex;
    mEditionEntry.createChapterFile(mCutGroup, video);
    File target = new File(video + "-convert.avs");
    File audioSyl = new File(video + "-audio.syl");
    File mux = new File(video + ".mux");
    File aviMux = new File(video + "-mux.syl");
    
    // Files from an earlier run are deleted first. A leftover -mux.syl would otherwise make
    // convert run the avi mux step even when the current settings no longer write it.
    if (target.isFile()) { 
      target.delete();
    }
    if (audioSyl.isFile()) {
      audioSyl.delete();
    }
    if (mux.isFile()) {
      mux.delete();
    }
    if (aviMux.isFile()) {
      aviMux.delete();
    }
		// Writes the same fallback script as findCuts, so conversion works even if cut finding was
		// never run.
		if (!src.isFile()) {
      try {
        RandomAccessFile write
           = new RandomAccessFile(src, "rw");
        
        write.writeBytes("DirectShowSource(\"" + ((File)mRecordingSelection.getSelectedItem()).getAbsolutePath() + "\")");
		    write.close();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
		try {
			RandomAccessFile read
        = new RandomAccessFile(src, "r");
			RandomAccessFile write
        = new RandomAccessFile(target, "rw");
			String line = null;
			// The convert script is built in this order: the global filter setting with LF turned
			// into CRLF, the source script copied line by line, a blank line, the cut expression
			// from CutGroup, and finally the settings' AviSynth text.
			write.writeBytes(Settings.getInstance().getProperty("aviSynthFilter").replace("\n", "\r\n") + "\r\n");
			// RandomAccessFile.readLine maps each byte to one char, and writeBytes writes back
			// each char's low byte, so the source lines are copied byte for byte.
			while((line = read.readLine()) != null) {
				write.writeBytes(line + "\r\n");
			}
			write.writeBytes("\r\n");
			write.writeBytes(mCutGroup.getAviSynthCutString() + "\r\n");
			write.writeBytes(settings.getAviSynthText());
			write.close();
			read.close();

			write = new RandomAccessFile(audioSyl, "rw");
			// The audio script opens the convert script, not the raw recording, so the WAV it
			// saves already has the cuts and filters applied. Backslashes are doubled to escape
			// them inside the script's quoted strings.
			write.writeBytes("VirtualDub.Open(\"" + target.getAbsolutePath().replace("\\", "\\\\") + "\",0,0);\r\n");
			write.writeBytes("VirtualDub.SaveWAV(\"" + video.replace("\\", "\\\\") + "-audio.wav\");\r\n");
			write.close();
      
      // A UTF-8 byte order mark is written as raw bytes before the UTF-8 writer wraps the stream,
      // so a title with non-ASCII characters is stored as UTF-8. Each mkvmerge argument goes on
      // its own line.
      FileOutputStream muxOutput = new FileOutputStream(mux);
      muxOutput.write(0xEF);
      muxOutput.write(0xBB);
      muxOutput.write(0xBF);
			BufferedWriter writeMux
        = new BufferedWriter(new OutputStreamWriter(muxOutput,"UTF8"));
      writeMux.write("--output-charset" + "\r\n");
      writeMux.write("UTF-8" + "\r\n");
			writeMux.write("-o" + "\r\n");
			// The mkv is named after the title field and written to the recording's folder.
			writeMux.write(mux.getParent() + File.separator + mTitle.getText() + ".mkv" + "\r\n");
			writeMux.write("--default-duration" + "\r\n");
			// Track 0 gets a fixed 25 fps and, below, the language "ger". An aspect ratio is added
			// only when that setting is on.
			writeMux.write("0:25fps" + "\r\n");
			if (settings.isChangeAspectRatio()) {
				writeMux.write("--aspect-ratio" + "\r\n");
				writeMux.write("0:" + settings.getAspectRatio() + "\r\n");
			}
			// The extension follows the codec: an avi from xvid or a raw avc stream from x264.
			// These match the output names convert passes to the encoders.
			writeMux.write(video + "-out." + (settings.isXvid() ? "avi" : "avc") + "\r\n");
			writeMux.write("--language" + "\r\n");
			writeMux.write("0:ger" + "\r\n");
			// At most one audio track goes into the mkv, and ogg wins when both ogg and mp3 are
			// enabled.
			if (settings.isOggEnabled()) {
				writeMux.write(video + "-audio.ogg" + "\r\n");
			} else if (settings.isMp3Enabled()) {
				writeMux.write(video + "-audio.mp3" + "\r\n");
			}
			if (mEditionEntry.hasChapters()) {
				writeMux.write("--chapters" + "\r\n");
				writeMux.write(video +  "-chapters.xml" + "\r\n");
			}
			writeMux.close();
			// The avi mux script is written only when ogg, mp3 and xvid are all on. It combines
			// the xvid avi with the mp3 track into "<title>.avi".
			if (settings.isOggEnabled() && settings.isMp3Enabled() && settings.isXvid()) {
				write = new RandomAccessFile(aviMux, "rw");
				write.writeBytes("VirtualDub.Open(\"" + (video + "-out." + (settings.isXvid() ? "avi" : "avc")).replace("\\", "\\\\") + "\",0,0);\r\n");
				write.writeBytes("VirtualDub.video.SetMode(0);\r\n");
				write.writeBytes("VirtualDub.stream[0].SetSource(\"" + (video + "-audio.mp3").replace("\\", "\\\\") + "\",0x0202);\r\n");
				write.writeBytes("VirtualDub.stream[0].SetMode(0);\r\n");
				// writeBytes keeps only the low byte of each char, so these letters are spelled as
				// escaped UTF-8 byte pairs: Ä becomes \xc3\x84. Other non-ASCII characters are
				// passed through unchanged.
				write.writeBytes("VirtualDub.SaveAVI(\"" + (mux.getParent() + File.separator + mTitle.getText()).replace("\\", "\\\\").replace("Ä", "\\xc3\\x84").replace("Ü", "\\xc3\\x9c").replace("Ö", "\\xc3\\x96").replace("ä","\\xc3\\xa4").replace("ü","\\xc3\\xbc").replace("ö","\\xc3\\xb6").replace("ß","\\xc3\\x9f") + ".avi\");\r\n");
				write.close();
			}
		} catch (Exception e) {
			// Any I/O failure is rethrown unchecked to the caller.
			throw new RuntimeException(e);
		}
  }
  
	/** 
   * This operation first extracts the audio stream from the avi-file.
   * After this two processes are started for the audio transcoding and one for the video.
   * 
   * First the video is transcoded. After this is done, its mkv-container is 
   * expanded with the audio streams.
   * 
   * After this VirtualDub is called again, to expand the avi-container.
   * 
   * All needed information is read from the settings.
   * 
   * @param settings this object contains various settings for time saving.
   */
	public Thread convert(ConvertSettings settings) {
    // The index is read when convert is called, not when the thread runs. The thread is returned
    // unstarted, and the caller starts it.
    final int myIndex = mParent.getMyIndex(this);
    Thread t = new Thread() {
			public void run() {
				// Resetting the flag at the start of each run keeps an earlier cancel from
				// skipping this conversion.
				mStop = false;
        mCancelConverting.setEnabled(true);
        // Uses the same base path as createAviSynthFiles, which must already have run for this
        // index.
        String video = ((File)mRecordingSelection.getSelectedItem())
          .getParent()+File.separator+"video"+myIndex;
				try {
					String cmdLine;
					// Audio transfer
					if (!mStop) {
					// VirtualDub runs the audio script with /s and exits afterwards because of /x.
					// The working directory is the recording's folder.
					mExecutionHandler = 
            new ExecutionHandler( 
              ("\"" + Settings.getInstance().getFilePathAsString("virtualDub") 
              + "\" /s\""+video+"-audio.syl\""+" /x").split(" "),
              new File(video).getParent());
					try {
            mProgress.setString("Extracting audio stream");
            mProgress.setStringPainted(true);
            // Indeterminate because no stream reader reports progress for this step.
            mProgress.setIndeterminate(true);
						mExecutionHandler.execute();
						mExecutionHandler.getProcess().waitFor();
            mProgress.setIndeterminate(false);
            mProgress.setString("0%");
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
					// Neither audio encoder is waited for, so both run alongside the video
					// encoding below.
					if (!mStop) {
						if (settings.isOggEnabled()) {
							ExecutionHandler oggEncoding = new ExecutionHandler(("\"" + Settings.getInstance().getFilePathAsString("oggEnc") 
                + "\" -q "+settings.getOggQuality() + " \"" + video + "-audio.wav\"").split(" "), 
                new File(video).getParent());
							try {
								oggEncoding.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (settings.isMp3Enabled()) {
							ExecutionHandler mp3Encoding = new ExecutionHandler(("\"" + Settings.getInstance().getFilePathAsString("lameMp3") 
                + "\" -b "+settings.getMp3Bitrate() + " -m s \"" + video + "-audio.wav\" " + "\"" + video + "-audio.mp3\"").split(" "), 
                new File(video).getParent());
							try {
								mp3Encoding.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					// A command template is taken from the settings and its placeholders are
					// filled in. Xvid gets zone options from EditionEntry. x264 gets a qpfile
					// option only if one exists, for example --qpfile "C:\rec\video0.qpfile" for
					// base C:\rec\video0.
					if (settings.isXvid()) {
						cmdLine = "\"" + Settings.getInstance().getFilePathAsString("xvidRawEnc") + "\" ";
						if (settings.isSinglePass()) {
							cmdLine += Settings.getInstance().getProperty("xVidSingle");
						} else {
							cmdLine += Settings.getInstance().getProperty("xVid2First");
						}
						cmdLine = cmdLine.replace("%outputFile%", video + "-out.avi");
						cmdLine = cmdLine.replace("%qpfile%", mEditionEntry.getZoneOptions());
					} else {
						cmdLine = "\"" + Settings.getInstance().getFilePathAsString("x264Enc") + "\" ";
						if (settings.isSinglePass()) {
							cmdLine += Settings.getInstance().getProperty("x264Single");
						} else {
							cmdLine += Settings.getInstance().getProperty("x2642First");
						}
						cmdLine = cmdLine.replace("%outputFile%", video + "-out.avc");
						if (!new File(video + ".qpfile").isFile()) {
							cmdLine = cmdLine.replace("%qpfile%", "");
						} else {
							cmdLine = cmdLine.replace("%qpfile%", " --qpfile \"" + video + ".qpfile" + "\"");
						}
					}
					cmdLine = cmdLine.replace("%inputFile%", video + "-convert.avs");
					cmdLine = cmdLine.replace("%bitrate%", settings.getVideoBitrate());
          
          System.out.println(cmdLine);

					// The encoder's stderr reader drives the bar, labelled as the single pass or
					// the first pass.
					if (!mStop) {
						mExecutionHandler = new ExecutionHandler(cmdLine.split(" "), new File(video).getParent());
						try {
              mProgress.setValue(0);
              mProgress.setString("0%");
              mProgress.setStringPainted(true);
							mExecutionHandler.execute();
              mExecutionHandler.getErrorStreamReaderThread()
                .setProgress(mProgress, settings.isSinglePass()?ONE_PASS:TWO_PASS_FIRST);
							mExecutionHandler.getProcess().waitFor();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Builds the second-pass command in place of the first. x264's second pass
					// gets no qpfile option.
					if (!settings.isSinglePass()) {
						if (settings.isXvid()) {
							cmdLine = "\"" + Settings.getInstance().getFilePathAsString("xvidRawEnc") + "\" ";
							cmdLine += Settings.getInstance().getProperty("xVid2Second");
							cmdLine = cmdLine.replace("%outputFile%", video + "-out.avi");
							cmdLine = cmdLine.replace("%qpfile%", mEditionEntry.getZoneOptions());
						} else {
							cmdLine = "\"" + Settings.getInstance().getFilePathAsString("x264Enc") + "\" ";
							cmdLine += Settings.getInstance().getProperty("x2642Second");
							cmdLine = cmdLine.replace("%outputFile%", video + "-out.avc");
							cmdLine = cmdLine.replace("%qpfile%", "");
						}
						cmdLine = cmdLine.replace("%inputFile%", video + "-convert.avs");
						cmdLine = cmdLine.replace("%bitrate%", settings.getVideoBitrate());
					}
					// Skipped in single-pass mode and after a cancel.
					if (!mStop && !settings.isSinglePass()) {
						mExecutionHandler = new ExecutionHandler(cmdLine.split(" "), new File(video).getParent());
						try {
							mProgress.setValue(0);
              mProgress.setStringPainted(true);
							mExecutionHandler.execute();
              // Initial signal to start the progress iterator
              mExecutionHandler.getErrorStreamReaderThread()
                .setProgress(mProgress, TWO_PASS_SECOND);
							mExecutionHandler.getProcess().waitFor();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!mStop) {
						// mkvmerge reads its arguments from the .mux option file through @. Its
						// progress comes from stdout, while the encoders report on stderr.
						mExecutionHandler = new ExecutionHandler(("\"" + Settings.getInstance().getFilePathAsString("mkvMerge") + "\" @\"" + video + ".mux\"").split(" "), new File(video).getParent());
						try {
              mProgress.setValue(0);
              mProgress.setStringPainted(true);
							mExecutionHandler.execute();
              // Initial signal to start the progress iterator
              mExecutionHandler.getInputStreamReaderThread()
                .setProgress(mProgress, MUX);
							mExecutionHandler.getProcess().waitFor();
              mProgress.setString("");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Runs only if createAviSynthFiles wrote -mux.syl, which happens when ogg, mp3
					// and xvid were all enabled.
					File aviMux = new File(video + "-mux.syl");
					if (!mStop && aviMux.isFile()) {
						mExecutionHandler = new ExecutionHandler(("\"" + Settings.getInstance().getFilePathAsString("virtualDub") + "\" /s\"" + aviMux.getAbsolutePath() + "\" /x").split(" "), new File(video).getParent());
						try {
              mProgress.setString("Muxing avi video");
              mProgress.setStringPainted(true);
              mProgress.setIndeterminate(true);
							mExecutionHandler.execute();
							mExecutionHandler.getProcess().waitFor();
              mProgress.setIndeterminate(false);
              mProgress.setString("");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) { }
        // Reached after any Exception, because the inner catches only print and the outer catch is
        // empty.
        mCancelConverting.setEnabled(false);
			}
		};
    return t;
	}

  /**
   * Returns the tracker while cut finding runs, and null otherwise.
   */
  public ClipboardTracking getClipboardTracking() {
    return mClipboardTracking;
  }

  /**
   * Passes the state on to every child control. Find Cuts also needs the VirtualDub path check
   * used in updateFindCutsEnabled. The delete button loses its dark red background when disabled,
   * but its white foreground is not reset.
   */
  public void setEnabled(boolean value) {
    mRecordingSelection.setEnabled(value);
    mCutGroup.setEnabled(value);
    mEditionEntry.setEnabled(value);
    mTitle.setEnabled(value);
    mFindCuts.setEnabled(value
      && Settings.getInstance()
        .getFilePathAsString("virtualDub").indexOf(":\\") != -1);
    mDelete.setEnabled(value);
    if (value) {
      mDelete.setBackground(new Color(128,0,0));
      mDelete.setForeground(Color.white);  
    } else {
      mDelete.setBackground(
        UIManager.getColor("Button.background"));
    }
  }
  
  /**
   * Applies the same ":\" path rule as the constructor, so it can be called again after the
   * VirtualDub setting changes.
   */
  public void updateFindCutsEnabled() {
    mFindCuts.setEnabled(Settings.getInstance()
      .getFilePathAsString("virtualDub").indexOf(":\\") != -1);
  }

  /**
   * Checks all UI inputs and returns the highest error number.
   * @return The highest of the error numbers
   */
  public int validateEntries() {
    // The edition entry is validated against the cut group, and the larger of the two error
    // numbers is returned.
    return Math.max(mCutGroup.validateEntries(), 
      mEditionEntry.validateEntries(mCutGroup));
  }
}
