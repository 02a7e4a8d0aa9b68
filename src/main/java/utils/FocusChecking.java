/*
 * Answers whether focus is absent; ClipboardTracking queries it after a field loses focus.
 */
package utils;

public interface FocusChecking {
	public boolean hasNoFocus();
}
