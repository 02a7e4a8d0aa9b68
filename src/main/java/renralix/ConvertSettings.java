/*
 * Builds a Swing form of video and audio conversion options and turns the chosen options into
 * settings values and AviSynth script lines. The constructor sets up the form in order. It checks
 * which external encoders have a configured path, creates and lays out the controls, syncs which
 * dependent fields are enabled, and then attaches listeners that keep those states in step as
 * checkboxes change. saveSettings and loadSettings store and restore the same set of string keys
 * for each directory through the shared Settings singleton. The FocusSelectable methods track one
 * of the six resolution and crop fields, so a caller can step through them, highlight the current
 * one or fill it with text.
 */
package renralix;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import utils.FocusSelectable;
import utils.Helper;
import utils.Localizer;
import utils.TextFieldFactory;

/**
 * Most widgets come in groups: a checkbox, the value fields it enables, and the labels beside
 * those fields. Each group's labels are kept in fields only so the enable helpers can grey them
 * out along with their inputs.
 */
public class ConvertSettings extends JPanel implements FocusSelectable {

	private JRadioButton mXvid;
	private JRadioButton mX264;
	private JRadioButton mSinglePass;
	private JRadioButton m2Pass;
	private JFormattedTextField mVideoBitRate;

	private JCheckBox mChangeResolution;
	private JFormattedTextField mWidth;
	private JFormattedTextField mHeight;
	private JLabel mWidthLabel;
	private JLabel mHeightLabel;

	private JCheckBox mCrop;
	private JFormattedTextField mXLeft;
	private JFormattedTextField mXRight;
	private JFormattedTextField mYTop;
	private JFormattedTextField mYBottom;
	private JLabel mXLeftLabel;
	private JLabel mXRightLabel;
	private JLabel mYTopLabel;
	private JLabel mYBottomLabel;
	
	private JCheckBox mOggVorbis;
	private JCheckBox mMp3;
	/**
	 * Offers the Ogg Vorbis quality values -2 to 10 as Integer items, so
	 * getSelectedItem().toString() yields the plain number, for example "0" at the default index
	 * 2.
	 */
	private JComboBox mQuality;
	private JFormattedTextField mAudioBitrate;
	private JLabel mQualityLabel;
	private JLabel mBitrateLabel;
	
	private JComboBox mAspectRatio;
	private JCheckBox mDeinterlace;
	private JCheckBox mChangeAspectRatio;
	
	private JRadioButton mBilinearResize;
	private JRadioButton mLanczos4Resize;
	
	/**
	 * The resolution or crop field that the outside focus handling last reported, or null before
	 * any report. Only setCurrentFocusedComponent assigns it; the focus-stepping code reads it but
	 * never updates it.
	 */
	private JFormattedTextField mCurrentFocusedField;
	
	public ConvertSettings() {
		// Has 11 columns and 28 rows. Separators span all 11 columns with xyw(1, row, 11), and the
		// checkbox rows span columns 2 to 10 so they indent under the separator. The 5dlu, 10dlu
		// and 3dlu rows are spacers between sections.
		FormLayout layout = new FormLayout(
				"5dlu,15dlu,default,5dlu,30dlu,20dlu,default,5dlu,30dlu,0dlu:grow,5dlu",
				"default,5dlu,default,default,default,10dlu," +
				"default,5dlu,default,default,default,10dlu," +
				"default,5dlu,default,default,default,3dlu," +
				"default,5dlu,default,default,default,10dlu," +
				"default,5dlu,default,default");
		
		PanelBuilder pb = new PanelBuilder(layout,  this);
		
		mChangeAspectRatio = new JCheckBox(Localizer.getLocalizer().msg("video.aspectRatio.change")); 
		mAspectRatio = new JComboBox(new String[] {"4/3", "16/9", "2.35"});
		
		// an encoder is only available if an absolute path (with drive letter) is configured for it
		mXvid = new JRadioButton("Xvid", true);
		mXvid.setEnabled(Settings.getInstance().getFilePathAsString("xvidRawEnc").indexOf(":\\") != -1);
		mX264 = new JRadioButton("x264");
		mX264.setEnabled(Settings.getInstance().getFilePathAsString("x264Enc").indexOf(":\\") != -1);
		// Xvid starts selected, so the selection moves to x264 only when x264 is the one usable
		// encoder. If neither encoder is usable, Xvid stays selected but disabled.
		if (!mXvid.isEnabled() && mX264.isEnabled()) {
			mX264.setSelected(true);
		}
		
		ButtonGroup videoCodec = new ButtonGroup();
		videoCodec.add(mXvid);
		videoCodec.add(mX264);
		
		// The pass choice and bitrate matter only for video encoding, so they are usable when at
		// least one video encoder is.
		mSinglePass = new JRadioButton("1-pass");
		mSinglePass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
		m2Pass = new JRadioButton("2-pass", true);
		m2Pass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
		
		ButtonGroup videoPass = new ButtonGroup();
		videoPass.add(mSinglePass);
		videoPass.add(m2Pass);

		mVideoBitRate = TextFieldFactory.createNumberFormattedTextField();
		mVideoBitRate.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
		
		mChangeResolution = new JCheckBox(Localizer.getLocalizer().msg("video.resolution.change")); 
		mWidth = TextFieldFactory.createNumberFormattedTextField();
		mHeight = TextFieldFactory.createNumberFormattedTextField();
		
		// Neither resize button is selected here. Until loadSettings picks one, getAviSynthText
		// treats the no-selection case as Lanczos4Resize.
		mBilinearResize = new JRadioButton("BilinearResize");
		mLanczos4Resize = new JRadioButton("Lanczos4Resize");
		
		ButtonGroup resizeType = new ButtonGroup();
		resizeType.add(mBilinearResize);
		resizeType.add(mLanczos4Resize);
		
		mDeinterlace = new JCheckBox(Localizer.getLocalizer().msg("video.deinterlace")); 
		setDeinterlacingEnabled(Settings.getInstance().isDeinterlacingEnabled());
		
		mCrop = new JCheckBox(Localizer.getLocalizer().msg("video.cropping"));
		mXLeft = TextFieldFactory.createNumberFormattedTextField();
		 mXRight = TextFieldFactory.createNumberFormattedTextField(); 
		 mYTop = TextFieldFactory.createNumberFormattedTextField(); 
		 mYBottom = TextFieldFactory.createNumberFormattedTextField();
		 
		 // Ogg Vorbis starts checked and MP3 unchecked, which satisfies the rule enforced by the
		 // listeners below that at least one audio codec is selected.
		 mOggVorbis = new JCheckBox("Ogg Vorbis", true);
		 mOggVorbis.setEnabled(Settings.getInstance().getFilePathAsString("oggEnc").indexOf(":\\") != -1);
		 mMp3 = new JCheckBox("Lame MP3");
		 mMp3.setEnabled(Settings.getInstance().getFilePathAsString("lameMp3").indexOf(":\\") !=-1);
		 
		 mQuality = new JComboBox(new Integer[]{-2,-1,0,1,2,3,4,5,6,7,8,9,10});
		 mQuality.setSelectedIndex(2);
		 mQuality.setEditable(false);
		 
		 mAudioBitrate = TextFieldFactory.createNumberFormattedTextField();
		 mAudioBitrate.setText("128");
		 mAudioBitrate.setEnabled(mMp3.isEnabled());
		 
		 pb.addSeparator(Localizer.getLocalizer().msg("videoAudioSettings.basic"), 
				 		Helper.cc.xyw(1, 1, 11));
		 pb.add(mDeinterlace, Helper.cc.xyw(2, 3, 9));
		 pb.add(mChangeAspectRatio, Helper.cc.xyw(2, 4, 9));
		 pb.add(mAspectRatio, Helper.cc.xy(3, 5));
		 pb.addSeparator(Localizer.getLocalizer().msg("videoAudioSettings.videoCompression"), 
				 Helper.cc.xyw(1, 7, 11));
		 pb.addLabel(Localizer.getLocalizer().msg("audio.bitrate"), Helper.cc.xyw(2, 9, 3));
		 pb.add(mVideoBitRate, Helper.cc.xy(5, 9));
		 pb.add(mXvid, Helper.cc.xyw(2, 10, 2));
		 pb.add(mSinglePass, Helper.cc.xyw(7, 10, 3));
		 pb.add(mX264, Helper.cc.xyw(2, 11, 2));
		 pb.add(m2Pass, Helper.cc.xyw(7, 11, 3));
		 pb.addSeparator(Localizer.getLocalizer().msg("video.resolution"), Helper.cc.xyw(1, 13, 11));
		 pb.add(mChangeResolution, Helper.cc.xyw(2, 15, 9));
		 mWidthLabel  = pb.addLabel(Localizer.getLocalizer().msg("video.resolution.width"), Helper.cc.xy(3, 16));
		 pb.add(mWidth, Helper.cc.xy(5, 16));
		 mHeightLabel = pb.addLabel(Localizer.getLocalizer().msg("video.resolution.height"), Helper.cc.xy(7, 16));
		 pb.add(mHeight, Helper.cc.xy(9, 16));
		 pb.add(mBilinearResize, Helper.cc.xyw(3, 19, 3));
		 pb.add(mLanczos4Resize, Helper.cc.xyw(7, 19, 4));
		 pb.add(mCrop, Helper.cc.xyw(2, 21, 9));
		 mXLeftLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.xLeft"), Helper.cc.xy(3, 22));
		 pb.add(mXLeft, Helper.cc.xy(5, 22));
		 mXRightLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.xRight"), Helper.cc.xy(7, 22));
		 pb.add(mXRight, Helper.cc.xy(9, 22));
		 mYTopLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.yTop"), Helper.cc.xy(3, 23));
		 pb.add(mYTop, Helper.cc.xy(5, 23));
		 mYBottomLabel = pb.addLabel(Localizer.getLocalizer().msg("video.cropping.yBottom"), Helper.cc.xy(7, 23));
		 pb.add(mYBottom, Helper.cc.xy(9, 23));
		 
		 pb.addSeparator(Localizer.getLocalizer().msg("videoAudioSettings.audioCompression"), Helper.cc.xyw(1, 25, 11));
		 pb.add(mOggVorbis, Helper.cc.xyw(2, 27, 5));
		 mQualityLabel = pb.addLabel(Localizer.getLocalizer().msg("audio.quality"), Helper.cc.xy(7, 27));
		 pb.add(mQuality, Helper.cc.xy(9, 27));
		 pb.add(mMp3, Helper.cc.xyw(2, 28, 5));
		 mBitrateLabel = pb.addLabel(Localizer.getLocalizer().msg("audio.bitrate"), Helper.cc.xy(7, 28));
		 pb.add(mAudioBitrate, Helper.cc.xy(9, 28));
		 
		 // These calls set the starting enabled states directly, because the item listeners are
		 // attached afterwards and react only to later changes. With the defaults, the resolution,
		 // crop, aspect and MP3 bitrate inputs start disabled.
		 setResolutionEnabled(mChangeResolution.isSelected());
		 setCroppingEnabled(mCrop.isSelected());
		 mQuality.setEnabled(mOggVorbis.isSelected() && mOggVorbis.isEnabled());
		 mQualityLabel.setEnabled(mOggVorbis.isSelected() && mOggVorbis.isEnabled());
		 mAudioBitrate.setEnabled(mMp3.isSelected() && mMp3.isEnabled());
		 mBitrateLabel.setEnabled(mMp3.isSelected() && mMp3.isEnabled());
		 setAspectEnabled(mChangeAspectRatio.isSelected());
		 
		 mChangeAspectRatio.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent event) {
				setAspectEnabled(event.getStateChange()== ItemEvent.SELECTED);
			}
			 
		 });
		 
		 mChangeResolution.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent event) {
				setResolutionEnabled(event.getStateChange()==ItemEvent.SELECTED);
			}
		});
		 
		 mCrop.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent event) {
				setCroppingEnabled(event.getStateChange()==ItemEvent.SELECTED);
			}
		});
		 
		 // at least one audio codec has to stay selected
		 mOggVorbis.addItemListener(new ItemListener() {
			
			// Unchecking Ogg while MP3 is unchecked is undone by re-checking Ogg. That re-check
			// fires a SELECTED event, which reaches the else branch and keeps the quality combo
			// enabled.
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.DESELECTED && 
						!mMp3.isSelected()) {
					mOggVorbis.setSelected(true);
				} else {
					mQuality.setEnabled(event.getStateChange()==ItemEvent.SELECTED);
					mQualityLabel.setEnabled(event.getStateChange()==ItemEvent.SELECTED);
				}
			}
		});
		 mMp3.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent event) {
				if (event.getStateChange() == ItemEvent.DESELECTED && 
						!mOggVorbis.isSelected()) {
					mMp3.setSelected(true);
				} else {
					// Unlike the Ogg branch, this one also requires the MP3 checkbox to be
					// enabled, so a disabled MP3 codec never enables its bitrate field.
					mAudioBitrate.setEnabled(event.getStateChange()==ItemEvent.SELECTED &&
										mMp3.isEnabled());
					mBitrateLabel.setEnabled(event.getStateChange()==ItemEvent.SELECTED &&
										mMp3.isEnabled());
				}
			}
		});
	}
	
	/**
	 * The aspect combo is the only dependent widget of the aspect checkbox, and it has no separate
	 * label to update.
	 */
	private void setAspectEnabled(boolean value) {
		mAspectRatio.setEnabled(value);
	}
	
	/**
	 * Turns the resize method buttons and the width and height inputs with their labels on or off
	 * together. The fields keep their text when disabled.
	 */
	private void setResolutionEnabled(boolean value) {
		 mBilinearResize.setEnabled(value);
		 mLanczos4Resize.setEnabled(value);
		 
		 mWidth.setEnabled(value);
		 mWidthLabel.setEnabled(value);
		 mHeight.setEnabled(value);
		 mHeightLabel.setEnabled(value);
	}
	
	private void setCroppingEnabled(boolean value) { 
		 mXLeft.setEnabled(value); 
		 mXRight.setEnabled(value);
		 mYTop.setEnabled(value);
		 mYBottom.setEnabled(value);
		 mXLeftLabel.setEnabled(value);
		 mXRightLabel.setEnabled(value);
		 mYTopLabel.setEnabled(value);
		 mYBottomLabel.setEnabled(value);
	}
	
	/**
	 * Writes every option as a string under a per-directory key, with checkbox and radio states as
	 * "true" or "false". Values are stored even for disabled or unchecked sections, such as width
	 * while resolution change is off. The combo boxes always hold items, so getSelectedItem is
	 * non-null here.
	 */
	void saveSettings(File directory) {
		Settings.getInstance().setPropertyForDirectory(directory, "changeAspectRatio", 
				String.valueOf(mChangeAspectRatio.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "aspectRatio", 
				mAspectRatio.getSelectedItem().toString());
		Settings.getInstance().setPropertyForDirectory(directory, "videoBitrate", 
				mVideoBitRate.getText());
		Settings.getInstance().setPropertyForDirectory(directory, "xvid", 
				String.valueOf(mXvid.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "singlePass", 
				String.valueOf(mSinglePass.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "changeResolution", 
				String.valueOf(mChangeResolution.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "lanczosResize",
				String.valueOf(mLanczos4Resize.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "width", mWidth.getText());
		Settings.getInstance().setPropertyForDirectory(directory, "height", mHeight.getText());
		Settings.getInstance().setPropertyForDirectory(directory, "deinterlace", 
				String.valueOf(mDeinterlace.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "crop", 
				String.valueOf(mCrop.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "xLeft", mXLeft.getText());
		Settings.getInstance().setPropertyForDirectory(directory, "xRight", mXRight.getText());
		Settings.getInstance().setPropertyForDirectory(directory, "yTop", mYTop.getText());
		Settings.getInstance().setPropertyForDirectory(directory, "yBottom", mYBottom.getText());
		Settings.getInstance().setPropertyForDirectory(directory, "oggVorbis", 
				String.valueOf(mOggVorbis.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "mp3", 
				String.valueOf(mMp3.isSelected()));
		Settings.getInstance().setPropertyForDirectory(directory, "audioQuality", 
				mQuality.getSelectedItem().toString());
		Settings.getInstance().setPropertyForDirectory(directory, "audioBitRate", mAudioBitrate.getText());
	}

	/**
	 * Reads back the keys written by saveSettings, using a default when a key is absent. Dependent
	 * values such as aspect ratio, width and height, crop margins, Ogg quality and MP3 bitrate are
	 * read only when their controlling option is on. Otherwise the field keeps whatever it showed
	 * before. Setting each checkbox fires its item listener, which updates the enabled states as a
	 * side effect.
	 */
	void loadSettings(File directory) {
		// Selecting this checkbox fires the listener that enables the aspect combo. Setting the
		// combo to a string missing from its list, such as "5/4", leaves the combo unchanged.
		mChangeAspectRatio.setSelected(Settings.getInstance().getPropertyForDirectory(directory, 
				"changeAspectRatio", "false").equals("true"));
		if (mChangeAspectRatio.isSelected()) {
			mAspectRatio.setSelectedItem(Settings.getInstance().getPropertyForDirectory(directory, 
					"aspectRatio", "4/3"));
		}
		
		String value = Settings.getInstance().getPropertyForDirectory(directory, "videoBitrate", "1000");
		if (value != null) {
			mVideoBitRate.setText(value);
		}
		if (Settings.getInstance().getPropertyForDirectory(directory, "xvid", "true").equals("true") 
				&& mXvid.isEnabled()) {
			mXvid.setSelected(true);
		} else {
			// Reached when the stored value is not "true" or Xvid is unusable. x264 is selected
			// only if its encoder is usable.
			mX264.setSelected(mX264.isEnabled());
		}
		if (Settings.getInstance().getPropertyForDirectory(directory, "singlePass", "false").equals("true")) { 
			mSinglePass.setSelected(true);
		} else {
			m2Pass.setSelected(true);
		}
		
		mChangeResolution.setSelected(Settings.getInstance().getPropertyForDirectory(directory, 
				"changeResolution", "false").equals("true"));
		if (Settings.getInstance().getPropertyForDirectory(directory, "lanczosResize", "false").equals("true")) {
			mLanczos4Resize.setSelected(true);
		} else {
			mBilinearResize.setSelected(true);
		}
		if (mChangeResolution.isSelected()) {
			mWidth.setText(Settings.getInstance().getPropertyForDirectory(directory, "width", ""));
			mHeight.setText(Settings.getInstance().getPropertyForDirectory(directory, "height", ""));
		}
		// A disabled deinterlace checkbox keeps its current state rather than taking the stored
		// one.
		if (mDeinterlace.isEnabled()) {
			mDeinterlace.setSelected(Settings.getInstance().getPropertyForDirectory(directory, "deinterlace", 
					"false").equals("true"));
		}
		mCrop.setSelected(Settings.getInstance().getPropertyForDirectory(directory, "crop", "false").equals("true"));
		if (mCrop.isSelected()) {
			mXLeft.setText(Settings.getInstance().getPropertyForDirectory(directory, "xLeft", ""));
			mXRight.setText(Settings.getInstance().getPropertyForDirectory(directory, "xRight", ""));
			mYTop.setText(Settings.getInstance().getPropertyForDirectory(directory, "yTop", ""));
			mYBottom.setText(Settings.getInstance().getPropertyForDirectory(directory, "yBottom", ""));
		}
		if (Settings.getInstance().getPropertyForDirectory(directory, "oggVorbis", "true").equals("true") &&
				mOggVorbis.isEnabled()) {
			mOggVorbis.setSelected(true);
			// The stored quality is parsed with Integer.valueOf, because the combo holds Integer
			// items and a String would not match any entry. A non-numeric stored value makes
			// Integer.valueOf throw NumberFormatException. When the key is absent, the current
			// selection is used as the default.
			mQuality.setSelectedItem(Integer.valueOf(Settings.getInstance().getPropertyForDirectory(directory, "audioQuality", 
					mQuality.getSelectedItem().toString())));
		} else {
			// Because of the at-least-one-codec listener, this deselection holds only if MP3 is
			// selected at that moment. Otherwise the listener re-checks Ogg at once. Ogg is
			// handled before MP3, so the MP3 state used here is still the state from before this
			// load.
			mOggVorbis.setSelected(false);
		}
		if (Settings.getInstance().getPropertyForDirectory(directory, "mp3", "false").equals("true") && mMp3.isEnabled()) {
			mMp3.setSelected(true);
			mAudioBitrate.setText(Settings.getInstance().getPropertyForDirectory(directory, "audioBitRate", "128"));
		} else {
			mMp3.setSelected(false);
		}
	}
	
	public void setDeinterlacingEnabled(boolean value) {
		mDeinterlace.setEnabled(value);
	}

	/**
	 * Appends the four crop values and the closing parenthesis to a call the caller has already
	 * opened. The right and bottom values get a leading minus, as AviSynth expects for margins
	 * measured from the right and bottom edges. For example, left 8, top 4, right 8 and bottom 6
	 * append "8,4,-8,-6)".
	 */
	private void setCropString(StringBuilder crop) {
		crop.append(mXLeft.getText());
		crop.append(",");
		crop.append(mYTop.getText());
		crop.append(",-");
		crop.append(mXRight.getText());
		crop.append(",-");
		crop.append(mYBottom.getText());
		crop.append(")");
	}
	
	/**
	 * Produces zero, one or two AviSynth lines ending in CRLF. First comes the deinterlace filter
	 * line from the global settings, when the box is checked. Then comes one resize or crop line.
	 * With resolution 640x480, bilinear resize and crop 8,4,8,6, the second line is
	 * "BilinearResize(640,480,8,4,-8,-6)". With crop only, it is "Crop(8,4,-8,-6)". With neither
	 * option on, there is no second line.
	 */
	public String getAviSynthText() {
		StringBuilder text =  new StringBuilder();
		
		if (mDeinterlace.isSelected()) {
			text.append(Settings.getInstance().getProperty("deinterlaceFilter")).append("\r\n");
		}		
		StringBuilder res = new StringBuilder();
		if (mBilinearResize.isSelected()) {
			res.append("BilinearResize(");
		} else {
			res.append("Lanczos4Resize(");
		}
		if (mChangeResolution.isSelected()) {
			res.append(mWidth.getText());
			res.append(",");
			res.append(mHeight.getText());
			if (mCrop.isSelected()) {
				res.append(",");
				setCropString(res);
			} else {
				res.append(")");
			}
		} else {
			// Without a resolution change, the resize name appended above is discarded. A crop
			// then becomes a standalone Crop call, and with no crop the buffer stays empty, so no
			// line is added.
			res.delete(0, res.length());
			if (mCrop.isSelected()) {
				res.append("Crop(");
				setCropString(res);
			}
		}
		if (res.length() > 0) {
			text.append(res.toString()).append("\r\n");
		}
		
		return text.toString();
	}
	
	public boolean isOggEnabled() {
		return mOggVorbis.isSelected();
	}
	
	public boolean isMp3Enabled() {
		return mMp3.isSelected();
	}

	/**
	 * Returns the selected quality value as text, for example "0" for the default selection.
	 */
	public String getOggQuality() {
		return mQuality.getSelectedItem().toString();
	}
	
	public String getMp3Bitrate() {
		return mAudioBitrate.getText();
	}
	
	public boolean isXvid() {
		return mXvid.isSelected();
	}
	
	public boolean isX264() {
		return mX264.isSelected();
	}
	
	public boolean isSinglePass() {
		return mSinglePass.isSelected();
	}
	
	public String getVideoBitrate() {
		return mVideoBitRate.getText();
	}

	public boolean isChangeAspectRatio() {
		return mChangeAspectRatio.isSelected();
	}

	public String getAspectRatio() {
		return mAspectRatio.getSelectedItem().toString();
	}

	@Override
	public void addComponentsToFocusListener(FocusListener focusListener) {
		mWidth.addFocusListener(focusListener);
		mHeight.addFocusListener(focusListener);
		mXLeft.addFocusListener(focusListener);
		mXRight.addFocusListener(focusListener);
		mYTop.addFocusListener(focusListener);
		mYBottom.addFocusListener(focusListener);
	}

	@Override
	public JComponent getCurrentFocusedComponent() {
		return mCurrentFocusedField;
	}

	@Override
	public boolean isMyComponent(Component c) {
		if (c == null || c.equals(mWidth) || c.equals(mHeight) || 
				c.equals(mXLeft) || c.equals(mXRight) || c.equals(mYTop) ||
				c.equals(mYBottom)) {
			return true;
		}
		return false;
	}

	@Override
	public void removeComponentsFromFocusListener(FocusListener focusListener) {
		mWidth.removeFocusListener(focusListener);
		mHeight.removeFocusListener(focusListener);
		mXLeft.removeFocusListener(focusListener);
		mXRight.removeFocusListener(focusListener);
		mYTop.removeFocusListener(focusListener);
		mYBottom.removeFocusListener(focusListener);
	}

	@Override
	public boolean requestFocusForNextComponent() {
		if (mChangeResolution.isSelected()) {
			if (mCurrentFocusedField == null) {
				mWidth.requestFocus();
				return true;
			} else if (mCurrentFocusedField.equals(mWidth)) {
				mWidth.requestFocus();
				mHeight.requestFocus();
				return true;
			} else if (mCurrentFocusedField.equals(mHeight)) {
				// With crop off, this case falls through to the crop block, which is also skipped,
				// so the method returns false.
				if (mCrop.isSelected()) {
					mHeight.requestFocus();
					mXLeft.requestFocus();
					return true;
				}
			}
		}
		// Also reached with resolution on when the current field is a crop field, because the
		// resolution branches above match only width and height.
		if (mCrop.isSelected()) {
			if (mCurrentFocusedField == null) {
				mXLeft.requestFocus();
				return true;
			} else if (mCurrentFocusedField.equals(mXLeft)) {
				mXLeft.requestFocus();
				mXRight.requestFocus();
				return true;
			} else if (mCurrentFocusedField.equals(mXRight)) {
				mXRight.requestFocus();
				mYTop.requestFocus();
				return true;
			} else if (mCurrentFocusedField.equals(mYTop)) {
				mYTop.requestFocus();
				mYBottom.requestFocus();
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void resetCurrentFocusedBackground() {
		if (mCurrentFocusedField!= null) {
			// Restores the look-and-feel default background of a text field instead of a fixed
			// colour, so the reset follows the active theme.
			mCurrentFocusedField.setBackground(UIManager.getColor("TextField.background")); 
		}		
	}

	@Override
	public void setCurrentFocusedBackground(Color color) {
		if (mCurrentFocusedField != null) {
			mCurrentFocusedField.setBackground(color);
		}
	}

	@Override
	public void setCurrentFocusedComponent(Component c) {
		// The cast requires a JFormattedTextField, or null, which clears the tracking. Any other
		// component type throws ClassCastException.
		mCurrentFocusedField = (JFormattedTextField) c;		
	}

	@Override
	public void setValueToCliboardContent(String value) {
		// Requires a field to have been reported through setCurrentFocusedComponent first. With
		// none, mCurrentFocusedField is null and this throws NullPointerException.
		mCurrentFocusedField.setText(value);		
	}

	public void clearCurrentFocusField() {
		// Takes focus away from the tracked fields by moving it to the video bitrate field, which
		// is not one of them. mCurrentFocusedField itself is not changed here.
		mVideoBitRate.requestFocus();		
	}
	
	/**
	 * Re-runs the constructor's availability checks after encoder paths may have changed. When
	 * exactly one encoder of a kind is usable, the selection moves to it. When both or neither are
	 * usable, the current selection is kept.
	 */
	public void updateEnabledState() {
		mXvid.setEnabled(Settings.getInstance().getFilePathAsString("xvidRawEnc").indexOf(":\\") != -1);
		mX264.setEnabled(Settings.getInstance().getFilePathAsString("x264Enc").indexOf(":\\") != -1);
		mVideoBitRate.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
		mSinglePass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
		m2Pass.setEnabled(mXvid.isEnabled() || mX264.isEnabled());
		
		if (!mXvid.isEnabled() && mX264.isEnabled()) {
			mX264.setSelected(true);
		} else if (mXvid.isEnabled() && !mX264.isEnabled()) {
			mXvid.setSelected(true);
		}
		
		mOggVorbis.setEnabled(Settings.getInstance().getFilePathAsString("oggEnc").indexOf(":\\") != -1);
		mMp3.setEnabled(Settings.getInstance().getFilePathAsString("lameMp3").indexOf(":\\") !=-1);
		//Ensure that the available audio codec is selected
		if (!mOggVorbis.isEnabled() && mMp3.isEnabled()) {
			// Checking MP3 here runs its listener, which enables the bitrate field only if MP3 is
			// enabled, as it is in this branch.
			mMp3.setSelected(true);
		}
		else if (mOggVorbis.isEnabled() && !mMp3.isEnabled()) {
			mOggVorbis.setSelected(true);
		}
		setDeinterlacingEnabled(Settings.getInstance().isDeinterlacingEnabled());
		
	}
}
