/*
 * Contract ClipboardTracking uses for a group of fields: wiring focus listeners, claiming
 * components, taking a pasted value, moving focus to a further field, and tracking and
 * highlighting the focused field.
 */
package utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

public interface FocusSelectable {
	public boolean requestFocusForNextComponent();
	public void addComponentsToFocusListener(FocusListener focusListener);
	public void removeComponentsFromFocusListener(FocusListener focusListener);
	public void setValueToCliboardContent( String cliboardContent );
	public void setCurrentFocusedComponent( Component c );
	public JComponent getCurrentFocusedComponent();
	public void setCurrentFocusedBackground( Color background );
	public void resetCurrentFocusedBackground();
	public boolean isMyComponent( Component c );
}
