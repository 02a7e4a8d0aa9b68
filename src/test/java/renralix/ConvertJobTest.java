/*
 * Drives the running program through its main window to check cut and chapter editing, the checks
 * that stop Convert, saved folder settings, the audio codec boxes, cut finding from the clipboard
 * and whole conversions, whose outputs ffprobe then inspects. Setup links the tools under the
 * ProgramFiles folder to stubs or installed encoders, writes the main settings, makes two
 * recordings with ffmpeg and starts the program once. All tests share that frame and the "show"
 * folder, so each first sets the cuts, chapters and boxes it needs. Every touch of Swing goes
 * through Gui.edt, and clicks that may open a modal dialog are queued with invokeLater.
 */
package renralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import renralix.recording.Recording;
import renralix.recording.chapters.Chapter;
import renralix.recording.cut.Cut;

/**
 * Cut points, chapters, video/audio settings, Save, Find cuts and Convert, with the tools in a
 * folder named C:\Program Files, laid out as the start script lays out C:\tools.
 */
public class ConvertJobTest {

	/**
	 * Root of the test recordings under appdata; it is emptied in setup and becomes the program's
	 * default directory.
	 */
	private static File sBase;
	/**
	 * Folder of the 8-second recording whose outputs the conversion tests expect as My-Title.mkv
	 * and My-Title.avi.
	 */
	private static File sShow;
	/**
	 * Folder of a one-second recording, used for a folder whose stored cut count is zero.
	 */
	private static File sNoCuts;
	private static JFrame sFrame;
	/**
	 * The convert panel's settings component, fetched once; its boxes and number fields keep their
	 * state from test to test.
	 */
	private static ConvertSettings sSettings;

	@BeforeClass
	public static void startWithTools() throws Exception {
		// The settings folder is wiped and made again, so the file written below is the only
		// setting when the program starts.
		File settings = Gui.freshSettings();
		settings.mkdirs();
		// Each tool gets an .exe name under ProgramFiles as a symbolic link, either to a stub in
		// the stubs folder or to an installed encoder, so the settings hold Windows-style tool
		// paths while real programs run.
		File tools = new File(System.getenv("ProgramFiles"));
		tools.mkdirs();
		File stubs = new File("stubs").getAbsoluteFile();
		Properties main = new Properties();
		String[][] links = { { "virtualDub", "virtualdub.exe", stubs + "/virtualdub" }, { "xvidRawEnc", "xvid_encraw.exe", stubs + "/xvid_encraw" },
				{ "x264Enc", "x264.exe", stubs + "/x264" }, { "oggEnc", "oggenc.exe", "/usr/bin/oggenc" },
				{ "lameMp3", "lame.exe", "/usr/bin/lame" }, { "mkvMerge", "mkvmerge.exe", stubs + "/mkvmerge" } };
		for (String[] link : links) {
			File file = new File(tools, link[1]);
			// A link left by an earlier run is removed first, since createSymbolicLink fails when
			// the file already exists.
			file.delete();
			Files.createSymbolicLink(file.toPath(), new File(link[2]).toPath());
			// The setting holds the path of the link, not of its target.
			main.setProperty(link[0], file.getPath());
		}
		sBase = new File(System.getenv("appdata"), "recordings");
		// Recordings from an earlier run are removed so both folders start with only the files
		// made here.
		Gui.delete(sBase);
		sShow = new File(sBase, "show");
		// 8 seconds at 25 fps give frames 0 to 199.
		Gui.recording(sShow, "Show_SPLIT_My-Title.ts", 8);
		sNoCuts = new File(sBase, "nocuts");
		Gui.recording(sNoCuts, "b.ts", 1);
		main.setProperty("defaultDirectory", sBase.getPath());
		// Stored before main runs, so the program reads these tool paths and this default
		// directory when it starts.
		main.store(new FileOutputStream(new File(settings, "mainSettings.prop")), "");

		// main runs on a thread of its own while this thread polls up to 20 seconds for the frame
		// to show.
		new Thread(() -> RenraLix.main(new String[0])).start();
		Gui.waitFor(() -> RenraLix.getFrame() != null && RenraLix.getFrame().isShowing(), 20000);
		sFrame = RenraLix.getFrame();
		sSettings = Gui.edt(() -> Gui.all(sFrame, ConvertPanel.class).get(0).getConvertSettings());
		// Selecting the show folder makes its recording the first Recording panel, which every
		// helper below works on.
		selectFolder(sShow);
	}

	private static void selectFolder(File folder) throws Exception {
		// The frame's first combo box lists folders as File items.
		Gui.edt(() -> Gui.all(sFrame, JComboBox.class).get(0).setSelectedItem(folder));
	}

	private static Recording recording() throws Exception {
		return Gui.edt(() -> Gui.all(sFrame, Recording.class).get(0));
	}

	private static List<Cut> cuts() throws Exception {
		Recording recording = recording();
		return Gui.edt(() -> Gui.all(recording, Cut.class));
	}

	private static List<Chapter> chapters() throws Exception {
		Recording recording = recording();
		return Gui.edt(() -> Gui.all(recording, Chapter.class));
	}

	/**
	 * Index 0 is a cut's start frame field and index 1 its end frame field.
	 */
	private static JFormattedTextField field(Cut cut, int index) {
		return Gui.all(cut, JFormattedTextField.class).get(index);
	}

	/** Start and end frames of each cut; cuts are added or deleted to match. */
	private static void setCuts(String... frames) throws Exception {
		Recording recording = recording();
		// Six values give three cuts; cuts() is asked again each round because every click changes
		// the component tree.
		while (cuts().size() < frames.length / 2) {
			Gui.edt(() -> Gui.button(recording, "Add cut").doClick());
		}
		while (cuts().size() > frames.length / 2) {
			// Cuts are removed from the end, so the earlier ones keep their order before the
			// fields are filled.
			Cut last = cuts().get(cuts().size() - 1);
			Gui.edt(() -> Gui.button(last, "Delete").doClick());
		}
		List<Cut> cuts = cuts();
		// Fields are filled in one event-thread call once the count matches; an odd last value has
		// no cut and is ignored.
		Gui.edt(() -> {
			for (int i = 0; i < cuts.size(); i++) {
				field(cuts.get(i), 0).setText(frames[2 * i]);
				field(cuts.get(i), 1).setText(frames[2 * i + 1]);
			}
		});
	}

	/** Name and start of each chapter, after removing the old ones. */
	private static void setChapters(String... nameAndStart) throws Exception {
		// The chapter list is taken once and each of its delete buttons clicked in turn.
		for (Chapter chapter : chapters()) {
			Gui.edt(() -> Gui.button(chapter, "Chapters delete").doClick());
		}
		Recording recording = recording();
		for (int i = 0; i < nameAndStart.length; i += 2) {
			Gui.edt(() -> Gui.button(recording, "Add chapter").doClick());
			// After the old chapters are gone, the new one is taken as the (i / 2)-th chapter.
			Chapter chapter = chapters().get(i / 2);
			String name = nameAndStart[i];
			String start = nameAndStart[i + 1];
			Gui.edt(() -> {
				Gui.all(chapter, JTextField.class).get(0).setText(name);
				// The start is picked in a combo box: a cut such as "1. Cut", a frame number or
				// Chapter.LINK.
				Gui.all(chapter, JComboBox.class).get(0).setSelectedItem(start);
			});
		}
	}

	private static void check(String text, boolean selected) throws Exception {
		// The box or radio button is found by its label in the settings component.
		Gui.edt(() -> Gui.button(sSettings, text).setSelected(selected));
	}

	private static void setOggQuality(int quality) throws Exception {
		// the quality combo holds the 13 values -2 to 10
		Gui.edt(() -> Gui.all(sSettings, JComboBox.class).stream().filter(c -> c.getItemCount() == 13).findFirst().get().setSelectedItem(quality));
	}

	/** The video/audio settings' number fields: bitrate, width, height, left, right, top, bottom, mp3 bitrate. */
	private static void setNumbers(String... values) throws Exception {
		// A null value leaves its field as it is, so later fields can be set alone.
		Gui.edt(() -> {
			List<JFormattedTextField> fields = Gui.all(sSettings, JFormattedTextField.class);
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					fields.get(i).setText(values[i]);
				}
			}
		});
	}

	private static void convert() throws Exception {
		// The frame's first progress bar shows the overall state of a conversion.
		JProgressBar overall = Gui.edt(() -> Gui.all(sFrame, JProgressBar.class).get(0));
		// The string is cleared first, so a "done" left from an earlier conversion cannot end the
		// wait at once.
		Gui.edt(() -> overall.setString(""));
		// The click is queued rather than run in invokeAndWait, which would hold the test thread
		// for as long as the click runs.
		Gui.edt(() -> SwingUtilities.invokeLater(() -> Gui.button(sFrame, "Convert").doClick()));
		// Up to two minutes are allowed for a whole conversion.
		Gui.waitFor(() -> "done".equals(overall.getString()), 120000);
	}

	private static String probe(File file, String entries) throws Exception {
		// default=nw=1 prints plain key=value lines; the error stream is merged so errors show in
		// the returned text.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1", file.getPath())
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so ffprobe cannot block on a full pipe.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return output;
	}

	private static double duration(File file) throws Exception {
		// "duration=4.000000\n" becomes 4.0.
		return Double.parseDouble(probe(file, "format=duration").replace("duration=", "").trim());
	}

	@Test
	public void cutsStayAtLeastOneAndAreNumbered() throws Exception {
		setCuts("0", "49");
		Cut only = cuts().get(0);
		// With one cut left, its Delete button is disabled.
		assertFalse(Gui.edt(() -> Gui.button(only, "Delete").isEnabled()));
		setCuts("0", "49", "100", "149", "200", "249");
		Cut first = cuts().get(0);
		assertTrue(Gui.edt(() -> Gui.button(first, "Delete").isEnabled()));
		Gui.edt(() -> Gui.button(first, "Delete").doClick());
		List<Cut> cuts = cuts();
		assertEquals(2, cuts.size());
		// After deleting the first of three cuts, the old second cut with start 100 moves to the
		// front.
		assertEquals("100", Gui.edt(() -> field(cuts.get(0), 0).getText()));
		// The cut labels are renumbered from 1.
		assertEquals(Arrays.asList("1.", "2."), Gui.edt(() -> Arrays.asList(
				Gui.all(cuts.get(0), javax.swing.JLabel.class).get(0).getText(), Gui.all(cuts.get(1), javax.swing.JLabel.class).get(0).getText())));
	}

	private static JDialog convertAndExpectDialog(String title) throws Exception {
		// Queued for the same reason as in convert; the dialog is then awaited by its title.
		Gui.edt(() -> SwingUtilities.invokeLater(() -> Gui.button(sFrame, "Convert").doClick()));
		return Gui.waitForDialog(title);
	}

	@Test
	public void wrongEntriesStopConvertAndOverlapsAskFirst() throws Exception {
		// The script the conversion writes; its absence later shows each stopped run never got
		// that far.
		File script = new File(sShow, "video0-convert.avs");
		script.delete();
		setChapters();
		// An empty end frame is an invalid entry.
		setCuts("0", "");
		JDialog error = convertAndExpectDialog("Error");
		assertTrue(Gui.message(error).contains("wrong"));
		Gui.edt(() -> error.dispose());
		Cut wrong = cuts().get(0);
		// The invalid field is marked with NOT_VALID_COLOR.
		assertEquals(RenraLix.NOT_VALID_COLOR, Gui.edt(() -> field(wrong, 1).getBackground()));

		// Start 40 lies inside the first cut 0-49, so the cuts overlap and a warning asks before
		// going on.
		setCuts("0", "49", "40", "80");
		JDialog warning = convertAndExpectDialog("Warning");
		Cut overlapping = cuts().get(1);
		assertEquals(RenraLix.WARNING_COLOR, Gui.edt(() -> field(overlapping, 0).getBackground()));
		Gui.edt(() -> Gui.button(warning, "Cancel").doClick());
		// Cancel on the warning stops the conversion before the script is written.
		assertFalse(script.exists());

		setCuts("0", "49");
		// A chapter started by a link gets two more text fields.
		setChapters("Elsewhere", Chapter.LINK);
		Chapter chapter = chapters().get(0);
		// name, start, and now segment UID and duration
		assertEquals(4, (int) Gui.edt(() -> Gui.all(chapter, JTextField.class).size()));
		// The segment UID field gets text that is not a valid UID, so Convert must fail.
		Gui.edt(() -> Gui.all(chapter, JTextField.class).get(2).setText("not a uid"));
		JDialog linkError = convertAndExpectDialog("Error");
		Gui.edt(() -> linkError.dispose());
		// Frame 75 falls outside the only kept cut, 0 to 49.
		setChapters("Outside", "75");
		JDialog frameError = convertAndExpectDialog("Error");
		Gui.edt(() -> frameError.dispose());
		assertFalse(script.exists());

		// folder settings with no cuts: a new chapter can only link, and the checks still run
		Settings.getInstance().setPropertyForDirectory(sNoCuts, "cutCount", "0");
		// Zero cuts are stored for the folder before it is selected, so its recording opens with
		// no cuts.
		selectFolder(sNoCuts);
		try {
			setChapters("Elsewhere", Chapter.LINK);
			Chapter linked = chapters().get(0);
			assertEquals(4, (int) Gui.edt(() -> Gui.all(linked, JTextField.class).size()));
			// The linked chapter's fields were left empty, so the checks stop Convert here too.
			JDialog noCutError = convertAndExpectDialog("Error");
			Gui.edt(() -> noCutError.dispose());
			// Choosing a frame turns the chapter back into a plain one with two text fields.
			Gui.edt(() -> Gui.all(linked, JComboBox.class).get(0).setSelectedItem("10"));
			assertEquals(2, (int) Gui.edt(() -> Gui.all(linked, JTextField.class).size()));
			assertTrue(Gui.edt(() -> Gui.button(linked, "Chapters delete").isShowing()));
		} finally {
			// The show folder comes back even when an assertion fails, so later tests find their
			// recording.
			selectFolder(sShow);
		}
	}

	@Test
	public void x264TwoPassWithOggResizeAndChapters() throws Exception {
		// Two cuts of 50 frames each give 100 frames, 4 seconds at 25 fps.
		setCuts("0", "49", "100", "149");
		// The chapters start at the two cuts: frame 0 and frame 50, so 0 s and 2 s; "Größe" checks
		// that a title that is not ASCII survives.
		setChapters("Intro", "1. Cut", "Größe", "2. Cut");
		check("x264", true);
		check("2-pass", true);
		check("Ogg Vorbis", true);
		check("Lame MP3", false);
		check("Crop", false);
		check("Change resolution", true);
		check("Lanczos4Resize", true);
		// Bitrate 500, width 160, height 120, matched by the probe below.
		setNumbers("500", "160", "120");
		convert();

		File mkv = new File(sShow, "My-Title.mkv");
		// The result may be off by up to 0.1 seconds.
		assertEquals(4.0, duration(mkv), 0.1);
		String streams = probe(mkv, "stream=codec_name,width,height");
		assertTrue(streams, streams.contains("codec_name=h264") && streams.contains("width=160") && streams.contains("height=120")
				&& streams.contains("codec_name=vorbis"));
		String chapters = probe(mkv, "chapter=start_time");
		assertTrue(chapters, chapters.contains("start_time=0.000000") && chapters.contains("start_time=2.000000"));
		assertTrue(probe(mkv, "chapter_tags=title").contains("title=Größe"));
		// With Lame MP3 off, no avi is made.
		assertFalse(new File(sShow, "My-Title.avi").exists());
	}

	@Test
	public void xvidOnePassWithOggAndMp3AlsoGivesAnAvi() throws Exception {
		setCuts("0", "49", "100", "149");
		// frame 120 of the recording is frame 70 of the result
		setChapters("Start", "1. Cut", "Frame", "120");
		check("Xvid", true);
		check("1-pass", true);
		check("Change resolution", false);
		check("Crop", true);
		// Cropping 8 left, 8 right, 4 top and 4 bottom from 320x240 gives 304x232; 96 is the mp3
		// bitrate.
		setNumbers("800", null, null, "8", "8", "4", "4", "96");
		check("Ogg Vorbis", true);
		check("Lame MP3", true);
		// The listener adds on the event thread while the test thread reads, so the list copes
		// with both threads.
		List<String> labels = new java.util.concurrent.CopyOnWriteArrayList<String>();
		Recording recording = recording();
		JProgressBar bar = Gui.edt(() -> Gui.all(recording, JProgressBar.class).get(0));
		// Every text the recording's progress bar shows is kept, to check that a 1-pass run showed
		// no 2-pass step.
		bar.addPropertyChangeListener("string", e -> labels.add(String.valueOf(e.getNewValue())));
		convert();

		File mkv = new File(sShow, "My-Title.mkv");
		File avi = new File(sShow, "My-Title.avi");
		assertEquals(4.0, duration(mkv), 0.1);
		assertEquals(4.0, duration(avi), 0.1);
		String streams = probe(mkv, "stream=codec_name,width,height");
		assertTrue(streams, streams.contains("codec_name=mpeg4") && streams.contains("width=304") && streams.contains("height=232")
				&& streams.contains("codec_name=vorbis"));
		// The avi carries the mp3 audio.
		assertTrue(probe(avi, "stream=codec_name").contains("codec_name=mp3"));
		assertTrue(probe(mkv, "chapter=start_time").contains("start_time=2.800000"));
		assertTrue(labels.toString(), labels.stream().anyMatch(l -> l.startsWith(Recording.ONE_PASS))
				&& labels.stream().noneMatch(l -> l.startsWith("2-pass")));

		// without mp3 the next run makes no avi
		avi.delete();
		check("Lame MP3", false);
		// Same settings again, but with Lame MP3 off.
		convert();
		assertFalse(avi.exists());
	}

	@Test
	public void savedFolderSettingsComeBack() throws Exception {
		// The button text flips between << and >> as the settings are shown and hidden.
		AbstractButton settingsButton = Gui.edt(() -> Gui.button(sFrame, "<< Video/audio settings"));
		Gui.edt(() -> settingsButton.doClick());
		Gui.waitFor(() -> sSettings.isShowing(), 5000);
		assertEquals(">> Video/audio settings", Gui.edt(() -> settingsButton.getText()));
		Gui.edt(() -> settingsButton.doClick());
		Gui.waitFor(() -> !sSettings.isShowing(), 5000);

		setCuts("0", "49", "100", "149", "200", "249");
		setChapters("Intro", "2. Cut");
		check("Ogg Vorbis", true);
		setOggQuality(5);
		check("x264", true);
		// Save stores cuts, chapters and settings for the show folder.
		Gui.edt(() -> Gui.button(sFrame, "Save").doClick());

		// The settings are changed in another folder, so coming back must restore the saved ones,
		// not keep these.
		selectFolder(sBase);
		check("Xvid", true);
		setOggQuality(0);
		selectFolder(sShow);
		assertEquals(3, cuts().size());
		Chapter chapter = chapters().get(0);
		assertEquals("Intro", Gui.edt(() -> Gui.all(chapter, JTextField.class).get(0).getText()));
		// Ogg quality comes back as the string "5".
		assertEquals("5", Gui.edt(() -> sSettings.getOggQuality()));
		assertTrue(Gui.edt(() -> sSettings.isX264()));
	}

	@Test
	public void oneAudioCodecStaysOn() throws Exception {
		check("Lame MP3", false);
		check("Ogg Vorbis", false);
		// Turning both codecs off leaves Ogg Vorbis on.
		assertTrue(Gui.edt(() -> sSettings.isOggEnabled()));
		check("Lame MP3", true);
		check("Ogg Vorbis", false);
		check("Lame MP3", false);
		// Now MP3 was the last one left on, so it stays on while Ogg is off.
		assertTrue(Gui.edt(() -> sSettings.isMp3Enabled() && !sSettings.isOggEnabled()));
	}

	@Test
	public void findCutsFillsTheFocusedFieldFromTheClipboard() throws Exception {
		setCuts("0", "49");
		// The clipboard holds other text before Find cuts starts.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("old"), null);
		Recording recording = recording();
		Gui.edt(() -> Gui.button(recording, "Find cuts").doClick());
		// Cut finding runs as a process of its own, waited for up to 10 seconds.
		Gui.waitFor(() -> RenraLix.getCurrentCutFindingProcess() != null && RenraLix.getCurrentCutFindingProcess().isAlive(), 10000);
		JFormattedTextField start = field(cuts().get(0), 0);
		JFormattedTextField end = field(cuts().get(0), 1);
		Gui.waitFor(() -> start.isFocusOwner(), 10000);
		// A new clipboard value goes into the focused start field, and focus then moves to the end
		// field.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("123"), null);
		Gui.waitFor(() -> "123".equals(start.getText()) && end.isFocusOwner(), 10000);
		// Spaces and the line break around the value are dropped: " 456\n" gives 456.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(" 456\n"), null);
		Gui.waitFor(() -> "456".equals(end.getText()), 10000);
		// Ending the process must enable Find cuts again.
		RenraLix.getCurrentCutFindingProcess().destroy();
		Gui.waitFor(() -> Gui.button(recording, "Find cuts").isEnabled(), 10000);
	}
}
