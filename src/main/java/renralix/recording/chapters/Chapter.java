/*
 * Edits one chapter: a name; a start chosen from numbered cut entries, typed in as a frame number,
 * or set to the external-link entry; and, while that link entry is selected, a segment UID and a
 * duration. An item listener on the start box adds or removes the UID and duration rows, and the
 * removal assumes those four components were the last ones added. The settings travel as one
 * ";;"-separated string for storage. validateEntries colors invalid fields without clearing them,
 * and resetBackground restores them. The focus helpers let a caller track and highlight the start
 * box.
 */
package renralix.recording.chapters;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import renralix.RenraLix;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

public class Chapter extends JPanel 
{
	private JTextField mName;
	private JComboBox mStartFrame;
	private JTextField mUID;
	private JTextField mDuration;
	private PanelBuilder mPb;
	private FormLayout mLayout;
	private JButton mDelete;
	private JComponent mCurrentFocusedComponent;
	
	/**
	 * Localized label used both as the last entry of the start box and as the value that switches
	 * the UID and duration rows on.
	 */
	public static final String LINK = Localizer.getLocalizer().msg("chapters.external");
	private EditionEntry mParent;
	/**
	 * Sixteen two-digit hex bytes separated by single whitespace characters, e.g. "0a 1b" followed
	 * by fourteen more such groups.
	 */
	private final Pattern mUidPattern = Pattern.compile("[0-9a-fA-F]{2}(\\s[0-9a-fA-F]{2}){15}");
	/**
	 * hh:mm:ss.fff followed by exactly six zeros, e.g. 00:12:30.500000000; minutes and seconds
	 * accept 00 to 59 and also 60.
	 */
	private final Pattern mDurationPattern = Pattern.compile("[0-9]{2}:([0-5][0-9]|60):([0-5][0-9]|60)\\.[0-9]{3}0{6}");
	
	
	public Chapter(int cutCount, EditionEntry parent)
	{
		mParent = parent;
		mCurrentFocusedComponent = null;
		// Rows 1 and 2 hold the name and the start, rows 3 and 4 the optional UID and duration,
		// and row 7 the separator.
		mLayout = new FormLayout("50dlu,3dlu,default:grow,3dlu,default,3dlu","default,default,default,default,default,3dlu,default,3dlu");
		mPb = new PanelBuilder(mLayout,this);
		setOpaque(false);
		
		mName = TextFieldFactory.createSimpleTextField();
		
		mStartFrame = new JComboBox();
		mStartFrame.setToolTipText(Localizer.getLocalizer().msg("chapters.tooltips.start"));
		TextFieldFactory.addComponentToAutoScrollFocusListener(mStartFrame.getEditor().getEditorComponent());
		// Filled in before setEditable and before the listener is added, so filling the list does
		// not trigger the UID and duration rows; a preselected LINK gets them below.
		updateCutSelection(cutCount);
		mStartFrame.setEditable(true);
		mStartFrame.addItemListener(new ItemListener() 
		{
			
			public void itemStateChanged(ItemEvent e) 
			{
				// Only changes to or from LINK show or hide the rows; switching between cut
				// entries or typed numbers leaves them alone.
				if(e.getItem().equals(LINK))
				{
					if(e.getStateChange() == ItemEvent.SELECTED)
					{
						showUidAndDuration();
					}
					else
					{
						removeUidAndDuration();
					}
				}				
			}
		});
		
		
		mUID = TextFieldFactory.createSimpleTextField();
		mUID.setToolTipText(Localizer.getLocalizer().msg("chapters.tooltips.segmentUID"));
		
		mDuration = TextFieldFactory.createSimpleTextField();
		mDuration.setToolTipText(Localizer.getLocalizer().msg("chapters.tooltips.duration"));
		
		
		
		mDelete = new JButton(Localizer.getLocalizer().msg("chapters") + " "+Localizer.getLocalizer().msg("delete").toLowerCase());
		mDelete.setIcon(IconLoader.loadIcon("chapter-remove"));
		TextFieldFactory.addComponentToAutoScrollFocusListener(mDelete);
		mDelete.setBackground(new Color(128,0,0));
		mDelete.setForeground(Color.white);
		mDelete.addActionListener(new ActionListener()
		{
			
			public void actionPerformed(ActionEvent e)
			{
				delete();				
			}
		});
		
		mPb.addLabel(Localizer.getLocalizer().msg("chapters.name"), Helper.cc.xy(1,1));
		mPb.add(mName, Helper.cc.xy(3,1));
		mPb.add(mDelete,Helper.cc.xy(5,1));
		mPb.addLabel(Localizer.getLocalizer().msg("cutting.startFrame"), Helper.cc.xy(1,2));
		mPb.add(mStartFrame, Helper.cc.xyw(3,2, 3));
		mPb.add(new JSeparator(),Helper.cc.xyw(1, 7, 6));
		// Without cuts, LINK is the only entry and is already selected, so its rows are shown here.
		if(LINK.equals(mStartFrame.getSelectedItem()))
		{
			showUidAndDuration();
		}
	}
	

	private void delete()
	{
		mParent.removeChapter(this);	
	}


	/**
	 * Places two labels and the two fields into rows 3 and 4; removeUidAndDuration counts on these
	 * four being the last components added.
	 */
	private void showUidAndDuration()
	{
		mPb.addLabel(Localizer.getLocalizer().msg("chapters.segmentUID"), Helper.cc.xy(1, 3));
		mPb.add(mUID, Helper.cc.xyw(3, 3, 3));
		mPb.addLabel(Localizer.getLocalizer().msg("chapters.duration"), Helper.cc.xy(1, 4));
		mPb.add(mDuration, Helper.cc.xyw(3, 4, 3));
		this.updateUI();
	}


	/**
	 * Drops the last four components, which are the ones showUidAndDuration appended after the
	 * separator.
	 */
	private void removeUidAndDuration()
	{
		JPanel panel = mPb.getPanel();
		for(int i = 0; i < 4; i++)
		{
			panel.remove(panel.getComponentCount()-1);
		}
		this.updateUI();
	}

	/**
	 * Rebuilds the entries "1. " up to cutCount, each followed by the localized cut word, then
	 * LINK, and tries to keep the old selection.
	 */
	void updateCutSelection(int cutCount)
	{
		String text = (String) mStartFrame.getSelectedItem();
		mStartFrame.removeAllItems();
		boolean found = false;
		for(int i = 1; i <= cutCount; i++)
		{
			String value = i+". "+Localizer.getLocalizer().msg("cutting.cut");
			mStartFrame.addItem(value);
			if(value.equals(text))
			{
				mStartFrame.setSelectedItem(value);
				found = true;
			}
		}
		mStartFrame.addItem(LINK);
		
		// Restores in this order: the same cut entry, a typed integer, LINK, otherwise the first
		// entry. E.g. "3. cut" after cutCount drops to 2 falls back to the first entry, "1500"
		// stays selected, and with cutCount 0 the first entry is LINK.
		if(text != null)
		{
			if(!found)
			{
				try
				{
					Integer.parseInt(text.trim());
					mStartFrame.setSelectedItem(text);
				}
				catch(NumberFormatException e)
				{
					if(text.equals(LINK))
					{
						mStartFrame.setSelectedItem(text);
					}
					else
					{
						mStartFrame.setSelectedIndex(0);
					}

				}
			}
		}
		else
		{
			mStartFrame.setSelectedIndex(0);
		}
	
	}
	
	/**
	 * Joins the fields as name;;start;;uid;;duration; UID and duration are written even when the
	 * start is not LINK.
	 */
	String getChapterSettings()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(mName.getText()).append(";;")
			   .append(mStartFrame.getSelectedItem()).append(";;")
			   .append(mUID.getText()).append(";;")
			   .append(mDuration.getText());
		
		return builder.toString();
	}

	void setChapterSettings(String value)
	{
		// split drops trailing empty parts, so "Intro;;1. cut;;;;" yields two parts and leaves UID
		// and duration unchanged.
		String[] settings = value.split(";;");
		if(settings.length >= 1)
		{
			mName.setText(settings[0]);
		}
		if(settings.length >= 2)
		{
			// When LINK was not already selected, selecting it here shows the UID and duration
			// rows through the item listener.
			mStartFrame.setSelectedItem(settings[1]);
		}
		if(settings.length >= 3)
		{
			mUID.setText(settings[2]);
		}
		if(settings.length >= 4)
		{
			mDuration.setText(settings[3]);
		}
	}


	public void updateLookAndFeel()
	{
		SwingUtilities.updateComponentTreeUI(Chapter.this);
		
		// uid and duration fields may not be attached to the panel
		SwingUtilities.updateComponentTreeUI(mUID);
		SwingUtilities.updateComponentTreeUI(mDuration);
	}




	/**
	 * Returns the selected entry's text, which can be a cut label, LINK or whatever was typed.
	 */
	public String getStart()
	{
		return mStartFrame.getSelectedItem().toString();
		
	}


	public String getDuration()
	{
		return mDuration.getText().trim();
	}


	public String getSegmentUID()
	{
		return mUID.getText().trim();
	}


	public String getTitle()
	{
		return mName.getText().trim();
	}
	
	
	public void addComponentsToFocusListener(FocusListener focusListener)
	{
		mStartFrame.getEditor().getEditorComponent().addFocusListener(focusListener);
	}


	/**
	 * True only when the selected start is a plain integer such as a typed frame number; cut
	 * entries and LINK give false.
	 */
	public boolean isIntegerStart()
	{
		try
		{
			Integer.parseInt(mStartFrame.getSelectedItem().toString());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}


	public JComponent getCurrentFocusedComponent()
	{
		return mCurrentFocusedComponent;
	}


	/**
	 * True for null, for the start box and for its editor; any other component is reported as not
	 * belonging here.
	 */
	public boolean isMyComponent(Component c)
	{
		if(c != null)
		{
			if(!c.equals(mStartFrame.getEditor().getEditorComponent()) && !c.equals(mStartFrame))
			{
				return false;
			}
		}
		return true;
	}



	public void removeComponentsFromFocusListener(FocusListener focusListener)
	{
		mStartFrame.getEditor().getEditorComponent().removeFocusListener(focusListener);
	}


	/**
	 * Focuses the start box only when no component is tracked yet, and reports whether it did so.
	 */
	public boolean requestFocusForNextComponent()
	{
		if(mCurrentFocusedComponent == null)
		{
			mStartFrame.requestFocus();
			return true;
		}
		return false;
	}


	public void resetCurrentFocusedBackground()
	{
		mStartFrame.getEditor().getEditorComponent().setBackground(UIManager.getColor("TextField.background"));
		mStartFrame.setBackground(UIManager.getColor("TextField.background"));
	}

	public void setCurrentFocusedBackground(Color color)
	{
		mStartFrame.getEditor().getEditorComponent().setBackground(color);
		mStartFrame.setBackground(color);
		mStartFrame.setOpaque(true);
	}


	/**
	 * c must be null or a JComponent, otherwise the cast throws.
	 */
	public void setCurrentFocusedComponent(Component c)
	{
		mCurrentFocusedComponent = (JComponent) c;
	}


	public void setValueToCliboardContent(String value)
	{
		mStartFrame.setSelectedItem(value);		
	}

	public void setEnabled(boolean enable)
	{
		mName.setEnabled(enable);
		mStartFrame.setEnabled(enable);
		mUID.setEnabled(enable);
		mDuration.setEnabled(enable);
		mDelete.setEnabled(enable);
		
		// A disabled delete button falls back to the look-and-feel color instead of the red
		// warning color.
		if(enable)
		{
			mDelete.setBackground(new Color(128,0,0));
			mDelete.setForeground(Color.white);
		}
		else
		{
			mDelete.setBackground(UIManager.getColor("Button.background"));
		}
	}

	public void resetBackground()
	{
		mStartFrame.getEditor().getEditorComponent().setBackground(UIManager.getColor("TextField.background"));
		mStartFrame.setBackground(UIManager.getColor("TextField.background"));
		mUID.setBackground(UIManager.getColor("TextField.background"));
		mDuration.setBackground(UIManager.getColor("TextField.background"));
		mName.setBackground(UIManager.getColor("TextField.background"));		
	}


	/**
	 * Colors each invalid field and returns IS_NOT_VALID if any check fails; the colors stay until
	 * resetBackground. UID and duration are checked only when the start is LINK.
	 */
	public int validateEntries()
	{
		int validateState = RenraLix.IS_VALID;
		
		if(mName.getText().trim().length() == 0)
		{
			validateState = RenraLix.IS_NOT_VALID;
			mName.setBackground(RenraLix.NOT_VALID_COLOR);
		}
				
		if(mStartFrame.getSelectedItem().toString().equals(LINK))
		{
			//validate uid and duration
			if(!mUidPattern.matcher(mUID.getText().trim()).matches())
			{
				validateState = RenraLix.IS_NOT_VALID;
				mUID.setBackground(RenraLix.NOT_VALID_COLOR);
			}
			
			if(!mDurationPattern.matcher(mDuration.getText().trim()).matches())
			{
				validateState = RenraLix.IS_NOT_VALID;
				mDuration.setBackground(RenraLix.NOT_VALID_COLOR);
			}
			
		}
		return validateState;
	}
}
