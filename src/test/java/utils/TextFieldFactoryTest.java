/*
 * Checks that a field from TextFieldFactory.createSimpleTextField scrolls itself into view when it
 * gains focus. The field sits inside a nested panel in a tall scroll pane, and the test calls its
 * focus listeners directly.
 */
package utils;

import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TextFieldFactoryTest {

	@Test
	public void aFocusedFieldIsScrolledIntoView() throws Exception {
		// invokeAndWait rethrows a failed assertion wrapped in an InvocationTargetException, so
		// the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			// a field 300 px down in a row that is itself 300 px down a long panel
			JPanel view = new JPanel(null);
			view.setPreferredSize(new java.awt.Dimension(200, 2000));
			JPanel row = new JPanel(null);
			row.setBounds(0, 300, 200, 400);
			view.add(row);
			JTextField field = TextFieldFactory.createSimpleTextField();
			field.setBounds(0, 300, 100, 20);
			row.add(field);
			JScrollPane scrollPane = new JScrollPane(view);
			new JPanel().add(scrollPane);
			scrollPane.setSize(220, 100);
			scrollPane.doLayout();
			scrollPane.getViewport().doLayout();
			// No window is shown, so focus is simulated by calling the listeners rather than
			// requesting it.
			for (java.awt.event.FocusListener listener : field.getFocusListeners()) {
				listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
			}
			Rectangle shown = scrollPane.getViewport().getViewRect();
			// The field's bounds are relative to the row, so the conversion puts it at y 600 in
			// the view, well below a viewport 100 px high.
			assertTrue(shown.toString(), shown.contains(SwingUtilities.convertRectangle(row, field.getBounds(), view)));
		});
	}
}
