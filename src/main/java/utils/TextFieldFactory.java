/*
 * Builds text fields that share one number formatter and one focus listener, which scrolls a newly
 * focused field into view, even inside nested scroll panes. The formatter lets only parsable input
 * through. Number fields replace their text on paste with the trimmed clipboard string.
 */
package utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

public class TextFieldFactory {
	
	private static final NumberFormat mFormat = NumberFormat.getInstance();
	/**
	 * Empty text maps to a null value, so a field can still be cleared even though invalid edits
	 * are refused.
	 */
	private static final NumberFormatter mFormatter = new NumberFormatter( mFormat ) {
		@Override
		public Object stringToValue(String string) throws ParseException {
			if (string == null || string.length() == 0) {
				return null;
			}
			else {
				return super.stringToValue(string);
			}
		}
	};
	
	static {
		// Without grouping, 1234 is shown as "1234", not with a grouping separator.
		mFormat.setGroupingUsed(false);
		// Edits that would not parse are rejected as they are typed.
		mFormatter.setAllowsInvalid(false);
	}
	
	public static JFormattedTextField createNumberFormattedTextField() {
		return createNumberFormattedTextField( null, null );
	}
	
	public static JFormattedTextField createNumberFormattedTextField( final String name ) {
		return createNumberFormattedTextField( name, null );
	}
	
	public static JFormattedTextField createNumberFormattedTextField( final FocusListener focusListener ) {
		return createNumberFormattedTextField( null, focusListener );
	}
	
	public static JFormattedTextField createNumberFormattedTextField( final String name, final FocusListener focusListener ) {
		final JFormattedTextField textField = new JFormattedTextField(mFormatter) {
			// Replaces the whole text instead of inserting at the caret; non-text or unreadable
			// content leaves the field unchanged.
			public void paste() {
				Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		        Transferable transfer = systemClipboard.getContents( null );
		        try {
		        	final String data = ( (String) transfer.getTransferData(DataFlavor.stringFlavor) ).trim();
		        	setText( data );
				}
				catch (Exception e) {}
			}
		};
		textField.setName(name);
		textField.addFocusListener(focusListener);
		textField.addFocusListener( mFocusListener );
		return textField;
	}
	
	public static JTextField createSimpleTextField() {
		final JTextField field = new JTextField();
		field.addFocusListener( mFocusListener );
		return field;
	}
	
	public static void addComponentToAutoScrollFocusListener( final Component c ) {
		c.addFocusListener( mFocusListener );
	}
	
	private static final FocusListener mFocusListener = new FocusListener() {

		public void focusLost(FocusEvent e) {}

		public void focusGained(FocusEvent e) {
			scrollToComponent(e.getComponent());
		}
	};
	
	/**
	 * Climbs parents until a JViewport is found and returns null when the top is reached without
	 * one.
	 */
	private static JViewport findParentViewport( final Container c ) {
		if ( c.getParent() != null ) {
			if ( c.getParent() instanceof JViewport ) {
				return (JViewport) c.getParent();
			}
			return findParentViewport( c.getParent() );
		}
		return null;
	}

	private static void scrollToComponent( final Component c ) {
		final JViewport viewPort = findParentViewport( c.getParent() );
		if ( viewPort != null ) {
			// Only a JPanel view is scrolled, using the component's location converted into the
			// view's coordinates; for example, a field at (10, 40) in a sub-panel placed at (0,
			// 300) gives the rectangle (10, 340, width, height).
			if (  viewPort.getComponent(0) instanceof JPanel ) {
				final Point p = SwingUtilities.convertPoint(c.getParent(), c.getLocation(), viewPort.getComponent(0) );
				((JPanel) viewPort.getComponent(0)).scrollRectToVisible( new Rectangle( p.x, p.y, c.getBounds().width, c.getBounds().height ) );
			}
			// Repeats from the viewport's parent so enclosing scroll panes also bring this one
			// into view.
			scrollToComponent( viewPort.getParent() );
		}
	}
}
