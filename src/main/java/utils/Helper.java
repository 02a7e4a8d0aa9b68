/*
 * Shared static helpers for the Swing front end: menu and menu-item builders, a directory chooser,
 * a holder for the FocusChecking that ClipboardTracking uses, and scroll-pane borders that appear
 * only while a scrollbar is visible. Scroll panes passed to addBorderListenerToScrollPane are kept
 * in a list so updateVisibilityOfScrollPaneBoders can apply a settings change to all of them at
 * once.
 */
package utils;

import com.jgoodies.forms.layout.CellConstraints;

import renralix.RenraLix;
import renralix.Settings;

import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class Helper {
	
	public final static CellConstraints cc = new CellConstraints();
	/**
	 * Set by setCurrentFocusChecking and null until then.
	 */
	private static FocusChecking mFocusChecking;
	private static Border mScrollPaneBorder;
	private static ArrayList<JScrollPane> mScrollPaneList;

	public static JMenu createMenu( final String text, final Character mnemonic ) {
		final JMenu menu = new JMenu(text);
		menu.setMnemonic(mnemonic);
		return menu;
	}
	
	public static FocusChecking getCurrentFocusChecking() {
		return mFocusChecking;
	}
	
	public static void setCurrentFocusChecking( FocusChecking checking ) {
		mFocusChecking = checking;
	}
	
	public static JMenuItem createMenuItem( final String text, final ActionListener actionLstener, final KeyStroke keyStroke, final int mnemonic ) {
		final JMenuItem item = new JMenuItem(text, mnemonic);
		item.addActionListener( actionLstener );
		item.setAccelerator(keyStroke);
		return item;
	}
	
	public static JMenuItem createMenuItem( final String text, final ActionListener actionLstener, final KeyStroke keyStroke, final int mnemonic, final ImageIcon icon ) {
		final JMenuItem item = new JMenuItem(text, mnemonic);
		item.setIcon(icon);
		item.addActionListener( actionLstener );
		item.setAccelerator(keyStroke);
		return item;
	}

	public static File chooseDirectory() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    // Cancel, close or an error all return null; only an approved choice yields a directory.
	    if ( chooser.showDialog( RenraLix.getFrame(), Localizer.getLocalizer().msg( "selectDirectory" ) ) != JFileChooser.APPROVE_OPTION ) {
	    	return null;
	    }
	    return chooser.getSelectedFile();
	}

	public static void addBorderListenerToScrollPane( final JScrollPane scrollPane ) {
		// The shared border is built once from the first pane's own border plus two pixels of
		// padding at top and left, and it is reused for every later pane.
		if ( mScrollPaneBorder == null ) {
			mScrollPaneBorder = BorderFactory.createCompoundBorder( scrollPane.getBorder(), BorderFactory.createEmptyBorder( 2, 2, 0, 0 ) );
			mScrollPaneList = new ArrayList<JScrollPane>(1);
		}
		mScrollPaneList.add(scrollPane);
		// Panes start borderless; the border is added only when a scrollbar shows.
		scrollPane.setBorder( BorderFactory.createEmptyBorder() );
		scrollPane.getVerticalScrollBar().addComponentListener( new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// The setting is compared to the exact text "true"; any other value leaves the
				// pane borderless.
				if ( Settings.getInstance().getProperty("showBorderForScrollPanes").equals( "true" ) ) {
					scrollPane.setBorder( mScrollPaneBorder );
				}
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				// Keeps the border while the horizontal scrollbar is still visible.
				if ( !scrollPane.getHorizontalScrollBar().isVisible() ) {
					scrollPane.setBorder( BorderFactory.createEmptyBorder() );
				}
			}
		});
		scrollPane.getHorizontalScrollBar().addComponentListener( new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Skipped when the vertical scrollbar is visible, because that case already set
				// the border.
				if ( !scrollPane.getVerticalScrollBar().isVisible() && Settings.getInstance().getProperty("showBorderForScrollPanes").equals("true") ) {
					scrollPane.setBorder( mScrollPaneBorder );
				}
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				if ( !scrollPane.getVerticalScrollBar().isVisible() ) {
					scrollPane.setBorder( BorderFactory.createEmptyBorder() );
				}
			}
		});
	}
	
	/**
	 * Turning borders on affects only panes with a visible scrollbar; turning them off clears
	 * every registered pane.
	 */
	public static void updateVisibilityOfScrollPaneBoders( boolean show ) {
		for ( JScrollPane scrollPane : mScrollPaneList ) {
			if ( show ) {
				if ( scrollPane.getVerticalScrollBar().isVisible() || scrollPane.getHorizontalScrollBar().isVisible() ) {
					scrollPane.setBorder( mScrollPaneBorder );
				}
			} else {
				scrollPane.setBorder( BorderFactory.createEmptyBorder() );
			}
		}
	}
}
