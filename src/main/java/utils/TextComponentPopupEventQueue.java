package utils;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Pushed as the system event queue, it shows a popup menu with cut, copy, paste, delete and select
 * all on a text component that gets a popup trigger (a right click), enabled as the edit menu
 * enables them.
 */
public class TextComponentPopupEventQueue extends EventQueue {
	
	protected void dispatchEvent( AWTEvent event ) {
		// The event is delivered first, so the component handles the press before any popup opens.
		super.dispatchEvent( event );
		// Every mouse event is checked, since the popup trigger comes on press on some platforms
		// and on release on others.
		if ( event instanceof MouseEvent && ( (MouseEvent) event ).isPopupTrigger() ) {
			// The event goes to the window; the text component is the one under the mouse in it.
			MouseEvent mouseEvent = (MouseEvent) event;
			// This is null outside any component, which fails the instanceof test below.
			Component comp = SwingUtilities.getDeepestComponentAt( mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY() );
			if ( comp instanceof JTextComponent ) {
				Point p = SwingUtilities.convertPoint( mouseEvent.getComponent(), mouseEvent.getPoint(), comp );
				createPopup( (JTextComponent) comp ).show( comp, p.x, p.y );
			}
		}
	}
	
	private JPopupMenu createPopup( final JTextComponent comp ) {
		// Every action is off unless the component is editable, as in the edit menu.
		boolean editable = comp.isEditable() && comp.isEnabled();
		boolean selection = editable && comp.getSelectedText() != null;
		// This is null for an empty clipboard, and paste then stays off.
		Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents( this );
		
		JPopupMenu popup = new JPopupMenu();
		popup.add( createAction( comp, "cut", "edit-cut", selection ) );
		popup.add( createAction( comp, "copy", "edit-copy", selection && !( comp instanceof JPasswordField ) ) );
		popup.add( createAction( comp, "paste", "edit-paste", editable && contents != null && contents.isDataFlavorSupported( DataFlavor.stringFlavor ) ) );
		popup.add( createAction( comp, "delete", "edit-delete", selection ) );
		popup.addSeparator();
		popup.add( createAction( comp, "selectAll", "edit-select-all", editable && comp.getText().length() > 0 ) );
		return popup;
	}
	
	private Action createAction( final JTextComponent comp, final String name, String icon, boolean enabled ) {
		// The label comes from the key menu.edit.<name>, for example menu.edit.selectAll.
		Action action = new AbstractAction( Localizer.getLocalizer().msg( "menu.edit." + name ), IconLoader.loadIcon( icon ) ) {
			public void actionPerformed( ActionEvent e ) {
				comp.requestFocusInWindow();
				if ( name.equals( "cut" ) ) {
					comp.cut();
				} else if ( name.equals( "copy" ) ) {
					comp.copy();
				} else if ( name.equals( "paste" ) ) {
					comp.paste();
				} else if ( name.equals( "delete" ) ) {
					// A null replacement removes the selected text and inserts nothing.
					comp.replaceSelection( null );
				} else {
					// Any name other than the four above selects all.
					comp.selectAll();
				}
			}
		};
		// Disabled actions still appear, greyed.
		action.setEnabled( enabled );
		return action;
	}
}
