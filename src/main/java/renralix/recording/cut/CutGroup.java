/*
 * Holds the ordered list of Cut rows for one edition entry inside a scrolling panel with an add
 * button, and creates as many rows as the recording's settings ask for. Adding or removing a row
 * renumbers the rows, updates their delete buttons and reports the new count to the EditionEntry.
 * The FocusSelectable methods pass focus tracking, highlight colours and clipboard values to the
 * cuts that have recorded a focused field. validateEntries, isInCut and getAviSynthCutString
 * combine the per-cut results over the whole list.
 */
package renralix.recording.cut;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import renralix.RenraLix;
import renralix.recording.Recording;
import renralix.recording.chapters.EditionEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.FocusSelectable;
import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

public class CutGroup extends JPanel implements FocusSelectable
{
	/**
	 * Inner layout of the scrolled panel; addCut appends one row to it for each new cut.
	 */
	private FormLayout			mLayout;
	/**
	 * Order matches the on-screen order, and a cut's label number is its index plus one.
	 */
	private ArrayList<Cut>		mCutList;
	private PanelBuilder		mPb;
	private EditionEntry		mEditionEntry;
	private Recording			mParentRecording;
	private JButton				mAddCut;

	public CutGroup(final EditionEntry entry, final Recording parentRecording)
	{

		// Both references are set before the addCut loop below, which needs the recording's
		// clipboard tracking and calls the entry's updateCutSelection.
		this.mParentRecording = parentRecording;
		this.mEditionEntry = entry;

		this.setOpaque(false);
		final PanelBuilder main = new PanelBuilder(new FormLayout("default,default:grow,5dlu",
				"fill:default:grow,5dlu,default"), this);

		// Rows 1 and 2 are the separator and a gap, so the first cut lands in row 3.
		this.mLayout = new FormLayout("5dlu,default:grow,default,5dlu", "default,5dlu");
		this.mPb = new PanelBuilder(this.mLayout);
		this.mCutList = new ArrayList<Cut>();

		this.mPb.addSeparator(Localizer.getLocalizer().msg("cutting.cutPoints"), Helper.cc.xyw(1, 1, 4));

		this.mAddCut = new JButton(Localizer.getLocalizer().msg("cutting.add"));
		this.mAddCut.setIcon(IconLoader.loadIcon("cut-point-add"));
		TextFieldFactory.addComponentToAutoScrollFocusListener(this.mAddCut);

		this.mAddCut.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				CutGroup.this.addCut();
			}

		});

		final JScrollPane scrollPane = new JScrollPane(this.mPb.getPanel());
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		Helper.addBorderListenerToScrollPane(scrollPane);
		main.add(scrollPane, Helper.cc.xyw(1, 1, 3));
		main.add(this.mAddCut, Helper.cc.xy(1, 3));

		for (int i = 0; i < parentRecording.getCutCountFromSettings(); i++)
		{
			this.addCut();
		}

	}

	/**
	 * The new cut is numbered size plus one before it is added, so the first is 1; it joins the
	 * clipboard focus listener only when the recording has one.
	 */
	private void addCut()
	{
		final Cut cut = new Cut(this.mCutList.size() + 1, this);
		this.mCutList.add(cut);

		if (this.mParentRecording.getClipboardTracking() != null)
		{
			cut.addComponentsToFocusListener(this.mParentRecording.getClipboardTracking());
		}

		// The row is appended first so that getRowCount names the new last row, where the cut
		// spans columns 2 and 3.
		this.mLayout.appendRow(RowSpec.decode("default"));
		this.mPb.add(cut, CC.xyw(2, this.mPb.getRowCount(), 2));
		this.activateDeleting();
	}

	/**
	 * Package-private; called from a Cut's delete button.
	 */
	void removeCut(final Cut cut)
	{
		final JPanel panel = this.mPb.getPanel();
		final Component[] components = panel.getComponents();

		// Walks from the end so that each cut after the removed one is renumbered on the way: with
		// three cuts, removing the second relabels the third through changeNumber(2) before the
		// loop stops at index 1.
		for (int i = this.mCutList.size() - 1; i >= 0; i--)
		{
			final Cut testCut = this.mCutList.get(i);

			if (testCut.equals(cut))
			{
				if (testCut.getCurrentFocusedComponent() != null)
				{
					testCut.removeComponentsFromFocusListener(this.mParentRecording.getClipboardTracking());
				}
				this.mCutList.remove(i);
				break;
			} else
			{
				this.mCutList.get(i).changeNumber(i);
			}

		}

		// The panel also holds the separator, so the cut's position is found by equals among the
		// panel's components rather than taken from the list index.
		for (int i = 0; i < components.length; i++)
		{
			if (components[i].equals(cut))
			{
				panel.remove(i);
				break;
			}
		}

		this.activateDeleting();

	}

	/**
	 * Delete buttons are enabled only while more than one cut exists; updateUI then refreshes the
	 * panel after rows were added or removed.
	 */
	public void activateDeleting()
	{
		for (final Cut cut : this.mCutList)
		{
			cut.activateDeleting(this.mCutList.size() > 1);
		}
		this.mEditionEntry.updateCutSelection(this.mCutList.size());
		this.updateUI();
	}

	public int getCutCount()
	{
		return this.mCutList.size();
	}

	public void updateLookAndFeel()
	{
		SwingUtilities.updateComponentTreeUI(this);

		for (final Cut cut : this.mCutList)
		{
			SwingUtilities.updateComponentTreeUI(cut);
		}

	}

	/**
	 * Joins every cut as an AviSynth Trim of its raw field text, so cuts 10..20 and 30..40 give
	 * Trim(10,20)+Trim(30,40); an empty list gives an empty string.
	 */
	public String getAviSynthCutString()
	{
		final StringBuilder cuts = new StringBuilder();
		for (final Cut cut : this.mCutList)
		{
			if (cuts.length() != 0)
			{
				cuts.append("+");
			}

			cuts.append("Trim(").append(cut.getStart()).append(",").append(cut.getEnd()).append(")");
		}

		return cuts.toString();
	}

	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public Cut getCut(final int index)
	{
		if ((index < this.mCutList.size()) && (index >= 0))
			return this.mCutList.get(index);

		return null;
	}

	public void addComponentsToFocusListener(final FocusListener focusListener)
	{
		for (final Cut cut : this.mCutList)
		{
			cut.addComponentsToFocusListener(focusListener);
		}
	}

	/**
	 * Returns the recorded field of the first cut in list order that has one.
	 */
	public JComponent getCurrentFocusedComponent()
	{
		for (final Cut cut : this.mCutList)
		{
			if (cut.getCurrentFocusedComponent() != null)
				return cut.getCurrentFocusedComponent();
		}

		return null;
	}

	public boolean isMyComponent(final Component c)
	{

		for (final Cut cut : this.mCutList)
		{
			if (cut.isMyComponent(c))
				return true;
		}

		return false;
	}

	public void removeComponentsFromFocusListener(final FocusListener focusListener)
	{
		for (final Cut cut : this.mCutList)
		{
			cut.removeComponentsFromFocusListener(focusListener);
		}

	}

	/**
	 * A cut that has focus is asked to advance; if it is already on its end field, the next cut is
	 * asked, which focuses its start field when it has nothing recorded. For example, with focus
	 * on cut 1's end, cut 2's start takes focus. After the loop currentFocused holds the last
	 * cut's field, so the fallback to the first cut runs only when that is null.
	 */
	public boolean requestFocusForNextComponent()
	{
		JComponent currentFocused = null;
		for (int i = 0; i < this.mCutList.size(); i++)
		{
			currentFocused = this.mCutList.get(i).getCurrentFocusedComponent();
			if ((currentFocused != null) && this.mCutList.get(i).requestFocusForNextComponent())
				return true;

			if ((currentFocused != null) && (this.mCutList.size() > (i + 1))
					&& this.mCutList.get(i + 1).requestFocusForNextComponent())
				return true;
		}

		if ((currentFocused == null) && !this.mCutList.isEmpty()
				&& this.mCutList.get(0).requestFocusForNextComponent())
			return true;

		return false;
	}

	/**
	 * Acts only on the first cut with a recorded field, as setCurrentFocusedBackground below does.
	 */
	public void resetCurrentFocusedBackground()
	{
		for (int i = 0; i < this.mCutList.size(); i++)
		{
			final JComponent currentFocused = this.mCutList.get(i).getCurrentFocusedComponent();
			if (currentFocused != null)
			{
				this.mCutList.get(i).resetCurrentFocusedBackground();
				return;
			}
		}

	}

	public void setCurrentFocusedBackground(final Color color)
	{
		for (int i = 0; i < this.mCutList.size(); i++)
		{
			final JComponent currentFocused = this.mCutList.get(i).getCurrentFocusedComponent();
			if (currentFocused != null)
			{
				this.mCutList.get(i).setCurrentFocusedBackground(color);
				return;
			}
		}

	}

	/**
	 * Every cut that claims c records it; a null c is claimed by all cuts and so clears each
	 * record.
	 */
	public void setCurrentFocusedComponent(final Component c)
	{
		for (final Cut cut : this.mCutList)
		{
			if (cut.isMyComponent(c))
			{
				cut.setCurrentFocusedComponent(c);
			}
		}

	}

	/**
	 * Writes the value into the recorded field of every cut that has one.
	 */
	public void setValueToCliboardContent(final String value)
	{
		for (final Cut cut : this.mCutList)
		{
			final JComponent c = cut.getCurrentFocusedComponent();

			if (c != null)
			{
				cut.setValueToCliboardContent(value);
			}
		}
	}

	public void setEnabled(final boolean value)
	{
		this.mAddCut.setEnabled(value);
		for (final Cut cut : this.mCutList)
		{
			cut.setEnabled(value);
		}

	}

	/**
	 * Checks if all entries are ok. Following criteria will be checked: <br>
	 * * Start smaller than end <br>
	 * * Start and end >= 0 <br>
	 * * Two ranges which intersect give a warning. <br>
	 * 
	 * @return 0 when everything is ok. 1 for warning. 2 for severe error.
	 */
	public int validateEntries()
	{
		// 2 means severe error
		// 1 means warning
		// 0 is ok

		int validState = RenraLix.IS_VALID;

		// Clearing all colours first removes markings from an earlier run before the pairwise
		// checks paint new ones.
		for (final Cut cut : this.mCutList)
		{
			cut.resetBackground();
		}

		for (int i = 0; i < this.mCutList.size(); i++)
		{
			for (int j = i + 1; j < this.mCutList.size(); j++)
			{
				// Each pair is compared once, the later cut of the pair receives any warning
				// colours, and the highest severity seen is kept.
				validState = Math.max(validState, this.mCutList.get(i).validateEntries(this.mCutList.get(j)));
			}
		}

		// The last cut has no later partner, so its own bounds are checked alone. Settings with no
		// cuts leave the list empty until one is added.
		if (!this.mCutList.isEmpty())
		{
			validState = Math.max(validState, this.mCutList.get(this.mCutList.size() - 1).validateEntries(null));
		}

		return validState;
	}

	/**Checks if the given frame lies in any of the cuts.
	 * @param value The frame nr where to check.
	 * @return True if at least one cut contains the frame and false otherwise. */
	public boolean isInCut(final int value)
	{
		// ORs the result over all cuts, so an empty list yields false, and a cut whose start or
		// end is unset makes every frame count as inside.
		boolean isInCut = false;

		for (final Cut cut : this.mCutList)
		{
			isInCut = isInCut || cut.isInCut(value);
		}

		return isInCut;
	}
}
