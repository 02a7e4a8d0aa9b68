/*
 * Holds the application's settings as a lazily created singleton: one main properties file under
 * the appdata "RenraLix" folder, plus one properties file for each recording directory in the same
 * folder. The main file maps each directory's absolute path to a file name "dirPropN" and lists
 * the paths in "dirPropList", joined by ";;". The constructor fills the defaults, loads the main
 * file and then each directory file, and applies the tooltip and look-and-feel settings.
 * getProperty falls back to the defaults, and setProperty and the window setters change memory
 * only until saveSettings runs, while setPropertyForDirectory writes at once.
 */
package renralix;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class Settings {
	public static final String XVID_SINGLE_KEY = "xVidSingle";
	public static final String XVID_2_FIRST_KEY = "xVid2First";
	public static final String XVID_2_SECOND_KEY = "xVid2Second";
	public static final String X264_SINGLE_KEY = "x264Single";
	public static final String X264_2_FIRST_KEY = "x2642First";
	public static final String X264_2_SECOND_KEY = "x2642Second";
	public static final String AVI_SYNTH_FILTER_KEY = "aviSynthFilter";
	public static final String DEINTERLACE_FILTER_KEY = "deinterlaceFilter";
	public static final String LOOK_AND_FEEL_KEY="lookAndFeel";
	public static final String LAST_SETTINGS_TAB_KEY = "lastSettingsTab";
	public static final String VIRTUAL_DUB_PATH_KEY = "virtualDub";
	public static final String XVID_RAW_ENC_PATH_KEY = "xvidRawEnc";
	public static final String X264_PATH_KEY = "x264Enc";
	public static final String OGG_ENC_PATH_KEY = "oggEnc";
	public static final String LAME_MP3_PATH_KEY = "lameMp3";
	public static final String MKV_MERGE_PATH_KEY = "mkvMerge";
	public static final String DEFAULT_DIRECTORY_KEY = "defaultDirectory";
	public static final String SHOW_TOOL_TIPS = "showToolTips";
	public static final String SHOW_BORDER_FOR_SCROLL_PANES = "showBorderForScrollPanes";
	public static final String NUMBER_OF_THREADS = "numberOfThreads";
	private static Settings mInstance;
	private Properties mMainProp;
	/**
	 * Stored in the "RenraLix" folder under the path in the appdata environment variable.
	 */
	private static final File mMainSettingsFile = new File(System.getenv("appdata")+File.separator+"RenraLix"+File.separator+"mainSettings.prop");
	private HashMap<String, Properties> mPropertyMap;
	private HashMap<String, File> mFilePathMap;
	private final HashMap<String, String> mDefaultValues = new HashMap<String, String>();
	private Settings (){
		// Defaults are only consulted by getProperty and are never put into mMainProp, so saving
		// writes only values that were set explicitly.
		mDefaultValues.put(XVID_SINGLE_KEY, "-i \"%inputFile%\" -type 2 -single -bitrate %bitrate% -max_bframes 1 -threads 2 -max_key_interval 250 -vhqmode 0 -nochromame -progress 10 %qpfile% -avi \"%outputFile%\"");
		mDefaultValues.put(XVID_2_FIRST_KEY, "-i \"%inputFile%\" -type 2 -pass1 \"%inputFile%.stats\" -max_bframes 1 -max_key_interval 250 -threads 2 -vhqmode 0 -nochromame -progress 10 %qpfile%");
		mDefaultValues.put(XVID_2_SECOND_KEY, "-i \"%inputFile%\" -type 2 -pass2 \"%inputFile%.stats\" -bitrate %bitrate% -max_bframes 1 -threads 2 -max_key_interval 250 -vhqmode 0 -nochromame -progress 10 %qpfile% -avi \"%outputFile%\"");
		mDefaultValues.put(X264_SINGLE_KEY, "--bitrate %bitrate% --threads 2 --me umh --bframes 0 --aq-mode 2 --deadzone-intra 11 --deadzone-inter 21 -o \"%outputFile%\" \"%inputFile%\"");
		mDefaultValues.put(X264_2_FIRST_KEY, "--bitrate %bitrate% --pass 1 --threads 2 --me umh --bframes 0 --aq-mode 2 --deadzone-intra 11 --deadzone-inter 21 --stats \"%inputFile%.x264.stats\" %qpfile% -o NUL \"%inputFile%\"");
		mDefaultValues.put(X264_2_SECOND_KEY, "--bitrate %bitrate% --pass 2 --threads 2 --me umh --bframes 0 --aq-mode 2 --deadzone-intra 11 --deadzone-inter 21 --stats \"%inputFile%.x264.stats\" -o \"%outputFile%\" \"%inputFile%\"");
		mDefaultValues.put(AVI_SYNTH_FILTER_KEY, "");
		mDefaultValues.put(DEINTERLACE_FILTER_KEY, "");
		mDefaultValues.put(SHOW_TOOL_TIPS, "true");
		mDefaultValues.put(SHOW_BORDER_FOR_SCROLL_PANES, "true");
		mDefaultValues.put(LOOK_AND_FEEL_KEY, "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
		mDefaultValues.put(NUMBER_OF_THREADS, "1");
		// Nimbus replaces the Plastic default only when it is among the installed look-and-feels.
		for(UIManager.LookAndFeelInfo info: UIManager.getInstalledLookAndFeels()){
			if(info.getClassName().equals("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel")){
				mDefaultValues.put(LOOK_AND_FEEL_KEY, "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
				break;
			}
		}
		mDefaultValues.put(LAST_SETTINGS_TAB_KEY, "");
		
		
		// The folder is created up front so that later saves into it can open their files.
		if(!mMainSettingsFile.getParentFile().isDirectory()){
			mMainSettingsFile.getParentFile().mkdirs();
		}
		mMainProp = new Properties();
		if(mMainSettingsFile.isFile()){
			try(FileInputStream in = new FileInputStream(mMainSettingsFile)){
				mMainProp.load(in);
			}catch(Exception e){}
		}
		// Capacity comes from dirPropCount, 0 when absent; a non-numeric value throws
		// NumberFormatException out of the constructor.
		mPropertyMap = new HashMap<String, Properties>(Integer.parseInt(mMainProp.getProperty("dirPropCount", "0")));
		String[] dirPropList = mMainProp.getProperty("dirPropList", "").split(";;");
		for(String dir:dirPropList){
			// A listed path with no mapped file name is skipped, and a file that fails to load
			// leaves that directory without properties.
			String file = mMainProp.getProperty(dir);
			if(file != null){
				
				Properties prop = new Properties();
				try(FileInputStream in = new FileInputStream(new File(mMainSettingsFile.getParent(),file))){
					prop.load(in);
					mPropertyMap.put(dir, prop);
				}catch(Exception e){}
			}
		}
		// Runs after the defaults are filled, since getProperty relies on them to avoid a null
		// here.
		ToolTipManager.sharedInstance().setEnabled(this.getProperty(SHOW_TOOL_TIPS).equals("true"));
		updateUI();
	}
	public static Settings getInstance(){
		if(mInstance == null){
			mInstance = new Settings();
		}
		return mInstance;
	}
	/**
	 * The stored value wins, then the default; a key with neither returns null.
	 */
	public String getProperty(String key){
		return mMainProp.getProperty(key,mDefaultValues.get(key));
	}
	public void setProperty(String key, String value){
		mMainProp.setProperty(key, value);
		// Drops the cached File so the next getFilePath reads the new value.
		if(mFilePathMap != null){
			mFilePathMap.remove(key);
		}
		
	}
	/**
	 * Always writes the main file; the directory's file is written only if it has properties and
	 * an "id", which names that file in the settings folder.
	 */
	public void saveSettings(File directory){
		try(FileOutputStream out = new FileOutputStream(mMainSettingsFile)){
			mMainProp.store(out, "");
		} catch(Exception e){}
		if(directory != null){
			Properties prop = mPropertyMap.get(directory.getAbsolutePath());
			try{
				if(prop != null){
					String id = prop.getProperty("id");
					if(id != null){
						try(FileOutputStream out = new FileOutputStream(new File(mMainSettingsFile.getParentFile(),id))){
							prop.store(out, "Properties for "+directory.getAbsolutePath());
						}
						
					}
				}
			} catch(Exception e){}
		}
	}
	/**
	 * Caches only paths that exist; a missing path returns null and is checked again on the next
	 * call.
	 */
	private File getFilePath(String key){
		if(mFilePathMap == null){
			mFilePathMap = new HashMap<String, File>();
		}
		File test = mFilePathMap.get(key);
		if(test == null){
			String value = mMainProp.getProperty(key);
			if (value != null){
				test = new File(value);
				if(test.exists()){
					mFilePathMap.put(key, test);
				}else{
					test = null;
				}
			}
		}
		return test;
	}
	/**
	 * Returns the absolute path, or "" when the setting is unset or the file does not exist.
	 */
	public String getFilePathAsString(String key){
		File test = getFilePath(key);
		if(test != null){
			return test.getAbsolutePath();
		}else{
			return "";
		}
		
	}
	public String getPropertyForDirectory(File directory, String key){
		return getPropertyForDirectory(directory, key, null);
	}
	public String getPropertyForDirectory(File directory, String key, String defaultValue){
		// Lookups are keyed by absolute path, so relative and absolute forms of one directory
		// share an entry.
		Properties prop = mPropertyMap.get(directory.getAbsolutePath());
		if(prop != null){
			return prop.getProperty(key, defaultValue);
		}else{
			return defaultValue;
		}
	}
	public void setPropertyForDirectory(File directory, String key, String value){
		Properties prop = mPropertyMap.get(directory.getAbsolutePath());
		if(prop == null){
			prop = createPropertiesForDirectory(directory);
		}
		prop.put(key, value);
		// Saves at once, writing the main file and this directory's file.
		saveSettings(directory);
	}
	private Properties createPropertiesForDirectory(File directory){
		Properties prop = new Properties();
		mPropertyMap.put(directory.getAbsolutePath(),prop);
		String dirPropList = mMainProp.getProperty("dirPropList", "");
		// The new number is the count of ";;"-separated entries, e.g. ";;A" splits into ["", "A"],
		// so the next directory gets "dirProp2" and the list becomes ";;A;;B".
		int number = dirPropList.split(";;").length;
		dirPropList += ";;"+directory.getAbsolutePath();
		mMainProp.put("dirPropList", dirPropList);
		mMainProp.put(directory.getAbsolutePath(), "dirProp"+number);
		prop.setProperty("id", "dirProp"+number);
		prop.setProperty("dir", directory.getAbsolutePath());
		// The new file is written at once, though the main file that maps the path to it is
		// written only by saveSettings.
		try(FileOutputStream out = new FileOutputStream(new File(mMainSettingsFile.getParentFile(),"dirProp"+number))){
			prop.store(out, "Properties for "+directory.getAbsolutePath());
		}catch(Exception e){}
		return prop;
	}
	public File getDefaultDirectory(){
		String value = mMainProp.getProperty(DEFAULT_DIRECTORY_KEY);
		// Falls back to user.home when the setting is unset or no longer names a directory.
		if(value == null || !new File(value).isDirectory()){
			value = System.getProperty("user.home");
		}
		return new File(value);
	}
	public boolean isDeinterlacingEnabled(){
		// True whenever the stored deinterlace filter text is non-empty.
		if(getProperty(DEINTERLACE_FILTER_KEY).length() > 0){
			return true;
		}else{
			return false;
		}
	}
	public void updateUI() {
		try{
			// Any failure, such as an unknown class name, is swallowed, leaving the current
			// look-and-feel and skipping RenraLix.updateLookAndFeel.
			UIManager.setLookAndFeel(this.getProperty(LOOK_AND_FEEL_KEY));
			RenraLix.updateLookAndFeel();
		}catch(Exception e){}		
	}
	public Dimension getMainWindowSize(){
		// Defaults to 850 by 600; a non-numeric stored value throws NumberFormatException.
		int width = Integer.parseInt(mMainProp.getProperty("mainWindowWidth","850"));
		int height = Integer.parseInt(mMainProp.getProperty("mainWindowHeigth", "600"));
		return new Dimension(width,height);
	}
	public Point getMainWindowLocation(){
		// Returns (-1, -1) when no position has been saved.
		int x = Integer.parseInt(mMainProp.getProperty("mainXPos", "-1"));
		int y = Integer.parseInt(mMainProp.getProperty("mainYPos", "-1"));
		return new Point(x,y);
	}
	public void setMainWindowSize(Dimension d){
		mMainProp.setProperty("mainWindowWidth", String.valueOf(d.width));
		mMainProp.setProperty("mainWindowHeigth", String.valueOf(d.height));
	}
	public void setMainWindowLocation(Point p){
		mMainProp.setProperty("mainXPos", String.valueOf(p.x));
		mMainProp.setProperty("mainYPos", String.valueOf(p.y));
	}
	/**
	 * Checks the file on disk, so it is false until the first saveSettings has written it.
	 */
	public static boolean settingsFileExists() {
		return mMainSettingsFile.isFile();
	}
}
