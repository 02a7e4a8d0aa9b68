package renralix;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Started as a program of its own by RenraLixTest: opens RenraLix, resizes the window and closes
 * it; exits with 3 if RenraLix does not end itself.
 */
public class ExitProbe {
	public static void main(String[] args) throws Exception {
		RenraLix.main(args);
		JFrame frame = RenraLix.getFrame();
		// the window system may still report the start size for a while, so the new size is set until it stays
		for (int i = 0; i < 10; i++) {
			// RenraLixTest expects 640x480 to be saved as the window size.
			SwingUtilities.invokeAndWait(() -> frame.setSize(640, 480));
			Thread.sleep(200);
		}
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// RenraLix must end the JVM during this wait. The test expects exit code 0.
		Thread.sleep(10000);
		System.exit(3);
	}
}
