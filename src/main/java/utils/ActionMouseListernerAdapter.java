package utils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * ActionMouseListernerAdapter is called via {@link #create(JButton, JDialog, String)}. A Mouselistener
 * and an ActionListener (for Enter-keypressed) is added to the given JButton.
 * If a mouse will be over the button a thread waits for 750 milliseconds. After
 * this time the dialog of the given showDialog-component will be showed. If a mouse will be removed
 * or pressed, the showDialog will be disposed or show/hide the dialog.
 * Clicking the button, the method actionPerformed is called and which handles the same as a mouse
 * will be over the component.
 * For closing the given showDialog a window listener was added. If windowDeactived without any mouse 
 * action the dialog will be disposed. If it does not disposed then a mouse is in the dialog and if
 * the mouse will be moved out of the dialog the windowDeactived is called and the dialog is disposed. 
 * If windowClosed then the text of the JButton will be set to "<< " followed by the given base-text.
 * Remove a mouse from the button and move it over the dialog will not close the dialog because it is
 * set setAlwaysOnTop(true).
 */
public class ActionMouseListernerAdapter extends MouseAdapter implements ActionListener {
	
	/**
	 * Started on each mouse entry; mouseExited interrupts it so the 750 ms wait ends early, and
	 * the mHasEntered check after the sleep then keeps the dialog from opening.
	 */
	private Thread mWaitThread;
	
	private boolean mHasEntered;
	
	private boolean mClicked;
	
	/**
	 * Static, so setAutoHideEnabled affects every adapter at once, and each new adapter switches
	 * it back on.
	 */
	private static boolean mAutoHideEnabled;
	
	private JDialog mShowDialog;
	
	private String mBaseText;
	
	/**
	 * The instance is reachable only through the listeners registered here, which is why create
	 * discards the reference.
	 */
	private ActionMouseListernerAdapter( final JButton component, JDialog showDialog, String baseText ) {
		component.addMouseListener(this);
		component.addActionListener(this);
		
		mAutoHideEnabled = true;
		
		mBaseText = baseText;
		
		mShowDialog = showDialog;
		// Keeps the dialog above the button's window, so moving the mouse from the button onto the
		// dialog does not hide it.
		mShowDialog.setAlwaysOnTop(true);
		
		mShowDialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowDeactivated(WindowEvent e) {
				// Disposes on focus loss only when the dialog was opened by hovering, not by a
				// click or Enter, and only when auto-hide is on.
				if ( !mClicked && !mHasEntered && mAutoHideEnabled ) {
					e.getWindow().dispose();
				}
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// Runs after every dispose, whether from focus loss or a second click, so the
				// button's text always returns to the closed form.
				component.setText( "<< " + mBaseText );
			}
		});
	}
	
	public static void create( JButton component, JDialog showDialog, String baseText ) {
		new ActionMouseListernerAdapter(component, showDialog, baseText);
	}
	
	public void mousePressed(MouseEvent e) {
		// A press marks the dialog as opened by a click, so the pending hover thread and
		// windowDeactivated both leave it alone.
		mClicked = true;
		mHasEntered = false;
	}
	
	public void mouseExited( MouseEvent e ) {
		mHasEntered = false;
		mClicked = false;
		// Interrupting only shortens the sleep; the thread still runs its check, which now sees
		// mHasEntered as false.
		if (mWaitThread != null &&mWaitThread.isAlive()) {
			mWaitThread.interrupt();
		}
	}
	
	public void mouseEntered( final MouseEvent e ) {
		// A disabled button never opens the dialog on hover.
		if ( e.getComponent().isEnabled() ) {
			mClicked = false;
			mHasEntered = true;
			mWaitThread = new Thread() {
				public void run() {
					try {
						// The dialog opens after 750 ms only if the mouse is still on the button;
						// handleAction then runs on the event thread.
						sleep( 750 );
					} catch (InterruptedException e1 ) {}
					if ( mHasEntered ) {
						SwingUtilities.invokeLater( new Runnable() {
							public void run() {
								handleAction( (JComponent) e.getComponent() );
							}
						});
					}
				}
			};
			mWaitThread.start();
		}
	}

	/**
	 * Clicking or pressing Enter toggles the dialog right away, with no hover delay.
	 */
	public void actionPerformed(ActionEvent e) {
		mHasEntered = false;
		mClicked = true;
		handleAction( (JComponent) e.getSource() );
	}

	/**
	 * Toggles the dialog: if hidden, it opens with its right edge at the button's left edge; if
	 * shown, it is disposed.
	 */
	private void handleAction( JComponent component ) {
		if ( !mShowDialog.isVisible() ) {
			Point p = component.getLocationOnScreen();
			p.setLocation(p.x+component.getWidth(), component.getLocationOnScreen().y);
			( (JButton) component ).setText(">> " + mBaseText );
			// Example: with the button at x=500, width 80 and the dialog 300 wide, p.x goes 580
			// and then 580-300-80=200, so the dialog covers x 200 to 500.
			p.setLocation(p.x-mShowDialog.getWidth()-component.getWidth(), p.y);
			mShowDialog.setLocation(p);
			mShowDialog.setVisible(true);
		} else {
			mShowDialog.dispose();
		}
	}
	
	public static void setAutoHideEnabled( boolean enabled ) {
		mAutoHideEnabled = enabled;
	}
}
