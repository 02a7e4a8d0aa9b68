/*
 * Fills integer values copied to the system clipboard into registered field groups one by one.
 * trackClipboard starts a low-priority thread that polls the clipboard every 200 ms. When a group
 * holds focus, each new integer text goes to that group on the event thread and focus moves
 * onward. focusGained and focusLost keep mCurrentFocusedSelectable and its highlight in step with
 * keyboard focus, and list order decides which group comes next.
 */
package utils;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class ClipboardTracking implements FocusListener {
	
	/**
	 * Order here is the fill order that selectNextFocusedComponent walks.
	 */
	private ArrayList<FocusSelectable> mFocusComponents = new ArrayList<FocusSelectable>();
	private FocusSelectable mCurrentFocusedSelectable;
	
	/**
	 * Volatile so the polling thread sees the stop flag set from another thread.
	 */
	private volatile boolean mTrackClipboard;

	private Thread mCliboardTrackingThread;
	private Thread mFocusThread;
	
	/**
	 * An index beyond the list size appends and a negative one inserts at the front; any other
	 * index is taken as one-based, so index 1 inserts at position 0.
	 */
	public void registerComponent( int index, FocusSelectable focusSelectable ) {
		if ( index > mFocusComponents.size() ) {
			addComponent(focusSelectable);
		} else if ( index < 0 ) {
			mFocusComponents.add(0, focusSelectable);
			focusSelectable.addComponentsToFocusListener(this);
		} else {
			mFocusComponents.add(index-1, focusSelectable);
			focusSelectable.addComponentsToFocusListener(this);
		}
	}
	
	public void addComponent( FocusSelectable focusSelectable ) {
		mFocusComponents.add(focusSelectable);
		focusSelectable.addComponentsToFocusListener(this);
	}
	
	public void removeComponent( FocusSelectable focusSelectable ) {
		mFocusComponents.remove(focusSelectable);
		focusSelectable.removeComponentsFromFocusListener(this);
	}
	
	public void trackClipboard() {
		mTrackClipboard = true;
		mCliboardTrackingThread = new Thread("clipboard tracking") {
			private Clipboard mSystemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			private String mLastValue = "";
			public void run() {
				// Reads the current text first so content already on the clipboard when tracking
				// starts is not filled in.
				try {
					Transferable transfer = mSystemClipboard.getContents( null );
					mLastValue = ( (String) transfer.getTransferData(DataFlavor.stringFlavor) ).trim();
				}
				catch (Exception e) {}
				while( mTrackClipboard ) {
					try {
						Transferable transfer = mSystemClipboard.getContents( null );
						String data = ( (String) transfer.getTransferData(DataFlavor.stringFlavor) ).trim();
						// Only text that parses as an int goes on; "42" passes, while "4.2" or
						// "3000000000" throw and are skipped by the catch below.
						Integer.parseInt(data);
						// A new number goes into the focused field and focus moves on, on the event
						// thread; with no focused field it is only remembered and never filled in later.
						final FocusSelectable selectable = mCurrentFocusedSelectable;
						final String value = data;
						if ( !mLastValue.equals( data ) && selectable != null  ) {
							mLastValue = data;
							// Blocks polling until the field is filled and focus has moved, so one
							// value is handled fully before the next poll.
							SwingUtilities.invokeAndWait( new Runnable() {
								public void run() {
									selectable.setValueToCliboardContent(value);
									selectNextFocusedComponent();
								}
							});
						}
						else if ( !mLastValue.equals( data ) && selectable == null ) {
							mLastValue = data;
						}
					}
					catch (Exception e) {}
					try {
						Thread.sleep( 200 );
					} catch (InterruptedException e) {}
				}
				// Runs once polling stops and clears the highlight left on the last focused group.
				if ( mCurrentFocusedSelectable != null ) {
					mCurrentFocusedSelectable.resetCurrentFocusedBackground();
					mCurrentFocusedSelectable = null;
				}
			}
		};
		mCliboardTrackingThread.setPriority(Thread.MIN_PRIORITY);
		mCliboardTrackingThread.start();
		// Gives the first group focus so the first copied number has a target.
		if ( !mFocusComponents.isEmpty() ) {
			mFocusComponents.get( 0 ).requestFocusForNextComponent();
		}
	}

	/**
	 * With nothing focused, focus goes to the first group that accepts it. Otherwise the current
	 * group moves within itself; when it cannot, only groups after it in the list are tried, and
	 * after the last one focus stays where it is.
	 */
	private void selectNextFocusedComponent() {
		if ( mCurrentFocusedSelectable == null ) {
			for( int i = 0; i < mFocusComponents.size(); i++ ) {
				if ( mFocusComponents.get( i ).requestFocusForNextComponent() ) {
					return;
				}
			}
		}
		else {
			if ( !mCurrentFocusedSelectable.requestFocusForNextComponent() ) {
				for( int i = 0; i < mFocusComponents.size(); i++ ) {
					if ( mCurrentFocusedSelectable.equals( mFocusComponents.get( i ) ) ) {
						for ( int j = i+1; j < mFocusComponents.size(); j++ ) {
							if ( mFocusComponents.get( j ).requestFocusForNextComponent() ) {
								return;
							}
						}
						return;
					}
				}
			}
		}
	}
	
	public void stopClipboardTracking() {
		mTrackClipboard = false;
		// Walks backwards so each removal leaves the indices still to visit unchanged.
		for(int i=mFocusComponents.size()-1; i >= 0; i-- ) {
			removeComponent(mFocusComponents.get(i));
		}
	}
	
	public void focusGained(FocusEvent e) {
		if ( mTrackClipboard ) {
			// Clears the previous highlight before finding the group that owns the new component
			// and painting its field light green.
			if ( mCurrentFocusedSelectable != null ) {
				mCurrentFocusedSelectable.resetCurrentFocusedBackground();
				mCurrentFocusedSelectable.setCurrentFocusedComponent(null);
			}
			for ( FocusSelectable selectable : mFocusComponents ) {
				if ( selectable.isMyComponent( e.getComponent() ) ) {
					mCurrentFocusedSelectable = selectable;
					mCurrentFocusedSelectable.setCurrentFocusedComponent( e.getComponent() );
					break;
				}
			}
			mCurrentFocusedSelectable.setCurrentFocusedBackground( new Color(150,255,150) );
		}
	}

	public void focusLost(final FocusEvent e) {
		if ( mTrackClipboard ) {
			// Only one delayed check runs at a time; focus losses during its 10 ms wait start no
			// new one.
			if ( mFocusThread == null || !mFocusThread.isAlive() ) {
				mFocusThread = new Thread() {
					public void run() {
						try {
							sleep( 10 );
							// The delay lets focus settle first. The check relies on the checker
							// registered through Helper.setCurrentFocusChecking, and the highlight
							// is cleared only if the component that lost focus is still the
							// current one.
							if ( !Helper.getCurrentFocusChecking().hasNoFocus() ) {
								if ( mCurrentFocusedSelectable != null ) {
									if ( mCurrentFocusedSelectable.getCurrentFocusedComponent() != null ) {
										if ( mCurrentFocusedSelectable.getCurrentFocusedComponent().equals( e.getComponent() ) ) {
											mCurrentFocusedSelectable.resetCurrentFocusedBackground();
											mCurrentFocusedSelectable.setCurrentFocusedComponent(null);
											mCurrentFocusedSelectable = null;
										}
									}
								}
							}
						} catch (InterruptedException e1) {}
					}
				};
				mFocusThread.start();
			}
		}
	}
}
