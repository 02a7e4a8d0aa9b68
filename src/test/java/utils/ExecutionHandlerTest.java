/*
 * Tests that ExecutionHandler runs a command in a working directory and that its stream reader
 * threads turn a tool's percentage output into JProgressBar values. The run and progressOf helpers
 * start a real process and wait for it to exit before the test checks anything. In progressOf, the
 * reader thread is also joined so that its last line has reached the bar.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecutionHandlerTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private ExecutionHandler run(String commandLine, File directory) throws Exception {
		// split at each space, as the callers in RenraLix do
		ExecutionHandler handler = new ExecutionHandler(commandLine.split(" "), directory.getPath());
		handler.execute();
		// An exit code of 0 shows that the command ran and succeeded.
		assertEquals(0, handler.getProcess().waitFor());
		return handler;
	}

	@Test
	public void quotesGroupWordsAndEmptyPiecesVanish() throws Exception {
		File directory = mFolder.getRoot();
		// "touch" gets exactly three names: one with a space, one with a quote, one plain
		run("\"touch\" \"a b\"  x\\\"y   plain", directory);
		// File.list gives no set order, so the names are sorted first: the space (0x20) puts "a b"
		// first, and then 'p' comes before 'x'.
		assertEquals(Arrays.asList("a b", "plain", "x\"y"), Arrays.asList(sorted(directory.list())));
	}

	@Test
	public void programAndQuotedParameter() throws Exception {
		File script = mFolder.newFile("with space.avs");
		// The path contains a space, so the file is removed only if the surrounding quotes keep it
		// as one argument to rm.
		ExecutionHandler handler = new ExecutionHandler("\"" + script.getAbsolutePath() + "\"", "rm");
		handler.execute();
		assertEquals(0, handler.getProcess().waitFor());
		assertTrue(!script.exists());
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	private JProgressBar progressOf(String output, boolean stderr, String prefix) throws Exception {
		File script = mFolder.newFile();
		// the tool waits a moment, as a real one does before its first progress line
		Files.write(script.toPath(), ("sleep 1; printf '" + output + "'" + (stderr ? " >&2" : "") + "\n").getBytes());
		ExecutionHandler handler = new ExecutionHandler(new String[] { "sh", script.getPath() }, mFolder.getRoot().getPath());
		handler.execute();
		JProgressBar bar = new JProgressBar();
		// A maximum of 1000 gives tenths of a percent, so 12.5% becomes 125 and 40% becomes 400.
		bar.setMaximum(1000);
		StreamReaderThread reader = stderr ? handler.getErrorStreamReaderThread() : handler.getInputStreamReaderThread();
		reader.setProgress(bar, prefix);
		handler.getProcess().waitFor();
		// The 5 second timeout stops a reader that never finishes from hanging the test.
		reader.join(5000);
		return bar;
	}

	@Test
	public void x264ProgressOnStderrLinesEndingInCarriageReturns() throws Exception {
		// Both progress lines end in a carriage return rather than a newline, and the value comes
		// from the later one.
		JProgressBar bar = progressOf("x264 [info]: profile High\\n[3.0%%] 6/200 frames, 25 fps\\r[12.5%%] 25/200 frames, 30 fps, eta 0:00:05\\r",
				true, "2-pass first: ");
		assertEquals(125, bar.getValue());
		assertEquals("2-pass first: 12.5%", bar.getString());
	}

	@Test
	public void mkvmergeProgressOnStdout() throws Exception {
		// A non-progress line after "Progress: 40%" leaves the bar at 40%.
		JProgressBar bar = progressOf("mkvmerge v74.0.0\\nProgress: 40%%\\rThe cue entries are being written...\\n", false, "MUX: ");
		assertEquals(400, bar.getValue());
		assertEquals("MUX: 40%", bar.getString());
	}
}
