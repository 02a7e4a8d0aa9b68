/*
 * Builds one row of the cutting editor: a number label, start and end frame fields, and a delete
 * button. The row belongs to a CutGroup, which it calls back to remove itself and to read the cut
 * count. The field that last took focus is recorded through setCurrentFocusedComponent, and the
 * background, clipboard and focus-advance methods act on that field. Frame values are read back as
 * text or parsed into ints, where -1 marks an unparsable field; validateEntries colours invalid or
 * overlapping fields and returns a severity, and isInCut tests a frame against the range.
 */
package renralix.recording.cut;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import renralix.RenraLix;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import utils.Helper;
import utils.IconLoader;
import utils.Localizer;
import utils.TextFieldFactory;

public class Cut extends JPanel
{

	private JFormattedTextField	mStartFrame;
	private JFormattedTextField	mEndFrame;
	private JLabel				mIndexLabel;
	private CutGroup			mParent;
	private JButton				mDelete;

	/**
	 * Null until setCurrentFocusedComponent is called, then one of the two frame fields, or null
	 * again when cleared; the methods that touch the focused field do nothing while it is null.
	 */
	private JFormattedTextField	mCurrentFocusedField;

	public Cut(final int number, final CutGroup parent)
	{
		// Assigned before anything else because activateDeleting, called below, reads the parent's
		// cut count.
		this.mParent = parent;
		this.setOpaque(false);

		// Odd columns 1 to 11 hold the number, labels, fields and button, even columns are gaps,
		// and column 10 grows so the delete button sits at the right edge.
		final FormLayout layout = new FormLayout("15dlu,5dlu,default,3dlu,40dlu,10dlu,default,3dlu,40dlu,10dlu:grow,default", "default");
		final PanelBuilder pb = new PanelBuilder(layout, this);

		this.mStartFrame = TextFieldFactory.createNumberFormattedTextField("startFrame");
		this.mStartFrame.setToolTipText(Localizer.getLocalizer().msg("cutting.tooltips.start"));
		this.mEndFrame = TextFieldFactory.createNumberFormattedTextField("endFrame");
		this.mEndFrame.setToolTipText(Localizer.getLocalizer().msg("cutting.tooltips.end"));

		this.mDelete = new JButton(Localizer.getLocalizer().msg("delete"));
		this.mDelete.setIcon(IconLoader.loadIcon("cut-point-remove"));
		TextFieldFactory.addComponentToAutoScrollFocusListener(this.mDelete);

		// The button starts disabled; the group enables it through activateDeleting once it holds
		// more than one cut.
		this.activateDeleting(false);

		this.mDelete.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				Cut.this.delete();
			}

		});

		this.mIndexLabel = pb.addLabel(number + ".", Helper.cc.xy(1, 1));

		pb.addLabel(Localizer.getLocalizer().msg("cutting.startFrame"), Helper.cc.xy(3, 1));
		pb.add(this.mStartFrame, Helper.cc.xy(5, 1));

		pb.addLabel(Localizer.getLocalizer().msg("cutting.endFrame"), Helper.cc.xy(7, 1));
		pb.add(this.mEndFrame, Helper.cc.xy(9, 1));

		pb.add(this.mDelete, Helper.cc.xy(11, 1));

	}

	public void changeNumber(final int number)
	{
		this.mIndexLabel.setText(number + ".");

	}

	/**
	 * The button is enabled and painted dark red only when value is true and the group holds at
	 * least two cuts, so the last remaining cut cannot be deleted; otherwise only the background
	 * is reset and the white foreground set earlier stays.
	 */
	public void activateDeleting(final boolean value)
	{
		this.mDelete.setEnabled(value && (this.mParent.getCutCount() > 1));

		if (value && (this.mParent.getCutCount() > 1))
		{
			this.mDelete.setBackground(new Color(128, 0, 0));
			this.mDelete.setForeground(Color.white);

		} else
		{
			this.mDelete.setBackground(UIManager.getColor("Button.background"));
		}

	}

	private void delete()
	{
		this.mParent.removeCut(this);

	}

	public String getStart()
	{
		return this.mStartFrame.getText();
	}

	public String getEnd()
	{
		return this.mEndFrame.getText();
	}

	/**
	 * Gets the start frame as integer.
	 * 
	 * @return The start frame number as integer or -1 when parsing failed.
	 */
	public int getStartAsInt()
	{
		try
		{
			// A negative number typed into the field is returned as is, so callers that test for
			// below zero treat it like a parse failure.
			return Integer.parseInt(this.mStartFrame.getText());

		} catch (final Exception e)
		{
			return -1;
		}
	}

	/**
	 * Gets the end frame as integer.
	 * 
	 * @return The end frame number as integer or -1 when parsing failed.
	 */
	public int getEndAsInt()
	{
		try
		{
			return Integer.parseInt(this.mEndFrame.getText());

		} catch (final Exception e)
		{
			return -1;
		}
	}

	public void addComponentsToFocusListener(final FocusListener focusListener)
	{
		this.mStartFrame.addFocusListener(focusListener);
		this.mEndFrame.addFocusListener(focusListener);
	}

	public void removeComponentsFromFocusListener(final FocusListener focusListener)
	{
		this.mStartFrame.removeFocusListener(focusListener);
		this.mEndFrame.removeFocusListener(focusListener);
	}

	public JComponent getCurrentFocusedComponent()
	{
		return this.mCurrentFocusedField;
	}

	/**
	 * A null component counts as belonging to this cut, which lets
	 * CutGroup.setCurrentFocusedComponent(null) clear the recorded field in every cut.
	 */
	public boolean isMyComponent(final Component c)
	{
		if ((c == null) || c.equals(this.mStartFrame) || c.equals(this.mEndFrame))
			return true;

		return false;
	}

	/**
	 * With nothing recorded it focuses the start field, from the start field it moves to the end
	 * field, and from the end field it returns false so the group can move on to the next cut.
	 */
	public boolean requestFocusForNextComponent()
	{
		if (this.mCurrentFocusedField == null)
		{
			this.mStartFrame.requestFocus();
			return true;
		} else if (this.mCurrentFocusedField.equals(this.mStartFrame))
		{
			this.mStartFrame.requestFocus();
			this.mEndFrame.requestFocus();
			return true;
		}
		return false;

	}

	public void setCurrentFocusedBackground(final Color color)
	{
		if (this.mCurrentFocusedField != null)
		{
			this.mCurrentFocusedField.setBackground(color);
		}
	}

	public void resetCurrentFocusedBackground()
	{
		if (this.mCurrentFocusedField != null)
		{
			this.mCurrentFocusedField.setBackground(UIManager.getColor("TextField.background"));
		}
	}

	/**
	 * The cast throws ClassCastException for anything other than a JFormattedTextField; null is
	 * accepted and clears the record.
	 */
	public void setCurrentFocusedComponent(final Component c)
	{
		this.mCurrentFocusedField = (JFormattedTextField) c;

	}

	public void setValueToCliboardContent(final String value)
	{
		if (this.mCurrentFocusedField != null)
		{
			this.mCurrentFocusedField.setText(value);
		}
	}

	/**
	 * Overrides JPanel.setEnabled to reach the fields and the button; deleting still also needs a
	 * second cut, as activateDeleting checks.
	 */
	public void setEnabled(final boolean value)
	{
		this.mStartFrame.setEnabled(value);
		this.mEndFrame.setEnabled(value);
		this.activateDeleting(value);

	}

	/**
	 * Checks if the entries are ok. Following criteria will be checked: <br>
	 * * Start smaller than end <br>
	 * * Start and end >= 0 <br>
	 * * This one may not overlap with the other cut (warning). <br>
	 * 
	 * @param otherCut
	 *            The other cut which should be also validated. Maybe NULL.
	 * @return 0 when everything is ok. 1 for warning. 2 for severe error.
	 */
	public int validateEntries(final Cut otherCut)
	{
		// 2 means severe error
		// 1 means warning
		// 0 is ok

		int validState = RenraLix.IS_VALID;
		// Unparsable fields come back as -1, so an empty start or end is caught by the below-zero
		// checks.
		final int start = this.getStartAsInt();
		final int end = this.getEndAsInt();

		if (start < 0)
		{
			validState = RenraLix.IS_NOT_VALID;
			this.mStartFrame.setBackground(RenraLix.NOT_VALID_COLOR);
		}

		if ((end < 0) || (end <= start))
		{
			validState = RenraLix.IS_NOT_VALID;
			this.mEndFrame.setBackground(RenraLix.NOT_VALID_COLOR);
		}

		// An end that parses to -1 returns severe at once and skips the overlap test, so no
		// warning colours are set on the other cut.
		if (end == -1)
			return RenraLix.IS_NOT_VALID;

		if (otherCut != null)
		{
			final int otherStart = otherCut.getStartAsInt();
			final int otherEnd = otherCut.getEndAsInt();

			// Two ranges overlap when each starts before the other ends; touching ranges such as
			// 100..200 and 200..300 do not count, and only the other cut's fields are coloured.
			if ((otherStart >= 0) && (otherEnd >= 0) && (otherStart < end) && (otherEnd > start))
			{

				// With this cut at 100..200 and the other at 150..180, both of the other's bounds
				// lie inside, so both are marked; with the other at 50..150 only its end is
				// marked.
				if (otherEnd < end)
				{
					otherCut.mEndFrame.setBackground(RenraLix.WARNING_COLOR);
				}

				if (otherStart > start)
				{
					otherCut.mStartFrame.setBackground(RenraLix.WARNING_COLOR);
				}

				// An other range that encloses this one, such as 50..250 around 100..200, gets
				// both fields marked.
				if ((otherStart < start) && (otherEnd > end))
				{
					otherCut.mEndFrame.setBackground(RenraLix.WARNING_COLOR);
					otherCut.mStartFrame.setBackground(RenraLix.WARNING_COLOR);
				}

				// Math.max keeps an earlier severe result, given the ordering 0 ok, 1 warning, 2
				// severe stated above.
				validState = Math.max(validState, RenraLix.IS_WARNING);
			}
		}

		return validState;
	}

	public void resetBackground()
	{
		this.mStartFrame.setBackground(UIManager.getColor("TextField.background"));
		this.mEndFrame.setBackground(UIManager.getColor("TextField.background"));
	}

	/**Checks if the given frame lies between the start and end frame.
	 * @param value The frame nr where to check.
	 * @return False if start and end are set and the frame is outside of them, true otherwise. */
	public boolean isInCut(final int value)
	{
		final int start = this.getStartAsInt();
		final int end = this.getEndAsInt();
		// Bounds are inclusive: with 100..200, frames 100 and 200 are inside and 201 is not; if
		// either field is unparsed or negative, every frame counts as inside.
		if ((start >= 0) && (end >= 0) && ((start > value) || (value > end)))
			return false;

		return true;
	}
}
