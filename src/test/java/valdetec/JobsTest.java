/*
 * Exercises the program end to end through its window: most tests start a ValdeTec with a settings
 * path after -X and the four-bar song from Fixture, act through buttons, spinners, Ctrl shortcuts
 * and drops on the event thread, and check the status text, fields and the MIDI lines the program
 * prints. Printed messages are decimal bytes, so "144 60 90" is a note-on on the first channel,
 * "176 11 n" an expression change and "255" a system reset. After each test every window's player
 * is stopped and every frame disposed.
 */
package valdetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valdetec.Fixture.BAR;
import static valdetec.Fixture.RES;
import static valdetec.Fixture.ctrl;
import static valdetec.Fixture.edt;
import static valdetec.Fixture.mark;
import static valdetec.Fixture.on;
import static valdetec.Fixture.open;
import static valdetec.Fixture.sent;
import static valdetec.Fixture.status;
import static valdetec.Fixture.text;
import static valdetec.Fixture.waitFor;
import static valdetec.Fixture.waitSent;

import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test a job of shared/JOBS.md, through the window as the program builds it. */
public class JobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		// Stops every player so no playback from this test is still printing while the next test
		// records lines.
		Fixture.closeAll();
	}

	private File settings() {
		return new File(tmp.getRoot(), "settings.xml");
	}

	private ValdeTec start() throws Exception {
		// -X is joined directly to the settings path; a fresh song.mid is written into the
		// temporary folder on every start.
		return open("-X" + settings(), Fixture.song(tmp.getRoot(), "song.mid").getPath());
	}

	/**
	 * At half a second per bar, the current-bar field shows 2 about half a second after Play.
	 */
	private ValdeTec playingInBar2() throws Exception {
		ValdeTec w = start();
		edt(w.playButton::doClick);
		waitFor("bar 2", () -> "2".equals(text(w, "currentBarField")));
		return w;
	}

	private static void loopBars2To3(ValdeTec w) {
		edt(() -> {
			w.startBarSpinner.setValue(2);
			w.loopCheck.doClick();
			w.loopEndSpinner.setValue(3);
		});
	}

	private static void click(Object window, String button) {
		edt(() -> Fixture.<JButton>field(window, button).doClick());
	}

	private static List<String> expressions(int from) {
		// Matches control-change statuses 176 to 191, all sixteen channels, with controller 11,
		// expression; "177 11 38" passes, "176 123 0" does not.
		return sent(from).stream().filter(m -> m.matches("1(7[6-9]|8\\d|9[01]) 11 \\d+")).collect(Collectors.toList());
	}

	private static boolean noteOns(List<String> sent) {
		// Statuses 144 to 159 with a velocity of at least 1, so note-ons with velocity 0 do not
		// count.
		return sent.stream().anyMatch(m -> m.matches("1(4[4-9]|5\\d) \\d+ [1-9]\\d*"));
	}

	@Test
	public void startOpensTheFirstExistingFileAndUsesTheSettingsWhereXPoints() throws Exception {
		File dir = tmp.newFolder("conf"), song = Fixture.song(tmp.getRoot(), "song.mid");
		// absent.mid is skipped and the next path opens; with -X naming a folder,
		// ValdeTecSettings.xml is created inside it.
		ValdeTec w = open("-X" + dir, new File(tmp.getRoot(), "absent.mid").getPath(), song.getPath());
		assertTrue(new File(dir, "ValdeTecSettings.xml").isFile());
		assertEquals(song.getPath(), text(w, "filePathField"));
		assertEquals("song.mid - ValdeTec 2.01", on(w::getTitle));

		File bad = tmp.newFile("bad.xml");
		Files.writeString(bad.toPath(), "not xml");
		// A settings file that is not XML leaves a status naming its absolute path.
		assertEquals("Invalid settings file " + bad.getAbsolutePath(), status(open("-X" + bad)));
	}

	@Test
	public void droppedFileOpensWithPathTitleBarsAndTracksWithNotes() throws Exception {
		ValdeTec w = open("-X" + settings());
		File song = Fixture.song(tmp.getRoot(), "dropped.mid");
		// Calls the content panel's transfer handler directly with a file list, as a drop onto the
		// window does.
		assertTrue(on(() -> w.contentPanel.getTransferHandler().importData(new TransferHandler.TransferSupport(w.contentPanel,
			Fixture.transfer(DataFlavor.javaFileListFlavor, List.of(song))))));
		waitFor("the dropped file", () -> song.getPath().equals(text(w, "filePathField")));
		assertEquals("dropped.mid - ValdeTec 2.01", on(w::getTitle));
		assertEquals("4", text(w, "barCountField"));
		// Each item shows the track number, name, one-based channel and instrument; the track on
		// channel 10 shows no instrument.
		assertEquals(List.of("1 Melody (1; Flute)", "2 Piano (2; Grand Piano)", "3 Drums (10)"), Fixture.items(w.trackCombo));
	}

	/**
	 * The -V names come first, then -X with a fresh folder holding the saved XML, then the song;
	 * the result joins the selected track and the channel field.
	 */
	private String solo(File song, String saved, String... names) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(names));
		args.add("-X" + Fixture.settings(tmp.newFolder(), saved));
		args.add(song.getPath());
		ValdeTec w = open(args.toArray(new String[0]));
		return on(() -> w.trackCombo.getSelectedItem() + ", channel " + w.channelField.getText());
	}

	@Test
	public void soloIsTheExactVNameThenTheSavedSoloThenAVPrefixThenTheFirstTrack() throws Exception {
		Sequence s = Fixture.sequence();
		Fixture.conductor(s, 125000);
		String[] names = {"Bass", "Violin I", "Violin", "Viola"};
		for (int i = 0; i < names.length; i++) Fixture.note(Fixture.track(s, names[i], i, 0), i, 60, 0, RES);
		File song = Fixture.write(s, new File(tmp.getRoot(), "strings.mid"));
		String saved = "<File Path=\"" + song.getPath() + "\" Solo=\"4\"/>";
		// Trace of the order: the exact name Violin beats the saved Solo 4; with only the prefix
		// Vio, the saved Solo picks Viola; with nothing saved the prefix picks the first match,
		// Violin I; with no -V at all, track 1.
		assertEquals("3 Violin (3; Grand Piano), channel 3", solo(song, saved, "-VVio", "-VViolin"));
		assertEquals("4 Viola (4; Grand Piano), channel 4", solo(song, saved, "-VVio"));
		assertEquals("2 Violin I (2; Grand Piano), channel 2", solo(song, "", "-VVio"));
		assertEquals("1 Bass (1; Grand Piano), channel 1", solo(song, ""));
	}

	@Test
	public void playRunsFromTheStartBarToFinished() throws Exception {
		ValdeTec w = start();
		// Start bar 3 covers melody 67 69 and 71 72, so 65 from bar 2 must not be sent, while 192
		// 73 shows the Flute program still goes out.
		edt(() -> w.startBarSpinner.setValue(3));
		int from = mark();
		edt(w.playButton::doClick);
		// The status is checked right after the click, so it is set while the click is handled.
		assertEquals("Playing", status(w));
		waitFor("bar 4", () -> "4".equals(text(w, "currentBarField")));
		waitFor("the end", () -> "Finished".equals(status(w)));
		List<String> sent = sent(from);
		assertTrue(sent.toString(), sent.containsAll(List.of("192 73", "144 67 90", "144 72 90", "145 63 90", "153 36 90")));
		assertFalse(sent.contains("144 65 90"));
		waitSent(from, "255"); // the device is reset a while after the end
	}

	@Test
	public void pauseSilencesAndContinueResumesAtTheSamePlace() throws Exception {
		ValdeTec w = playingInBar2();
		int before = mark();
		ctrl(w, KeyEvent.VK_F);
		assertTrue(status(w), status(w).matches("Paused at bar 2, beat [1-4]\\+?"));
		// Pausing sends controller 123, all notes off, on channels 1, 2 and 10, the three channels
		// the song uses.
		assertTrue(sent(before).containsAll(List.of("176 123 0", "177 123 0", "185 123 0")));
		assertEquals("Continue", on(w.pauseButton::getText));
		int paused = mark();
		// 700 ms is more than a bar of this song, long enough for note-ons to show if any were
		// sent.
		Thread.sleep(700);
		assertFalse(noteOns(sent(paused)));
		edt(w.pauseButton::doClick);
		assertEquals("Playing", status(w));
		waitFor("notes again", () -> noteOns(sent(paused)));
		// 60 is the first melody note of bar 1; not seeing it again shows playing resumed from the
		// pause point and not from the start.
		assertFalse(sent(paused).contains("144 60 90"));
	}

	@Test
	public void fermataHoldsWithTheNotesSoundingThenContinues() throws Exception {
		ValdeTec w = playingInBar2();
		int before = mark();
		// Unlike pause, the halt sends nothing at all, not even all-notes-off, so sounding notes
		// keep ringing.
		ctrl(w, KeyEvent.VK_S);
		assertTrue(status(w), status(w).matches("Halted at bar 2, beat [1-4]\\+?"));
		Thread.sleep(700);
		assertEquals(List.of(), sent(before));
		edt(w.fermataButton::doClick);
		assertEquals("Playing", status(w));
		waitFor("notes again", () -> noteOns(sent(before)));
	}

	@Test
	public void nextSoloNotePlaysFromStoppedUntilTheSolosNextNote() throws Exception {
		ValdeTec w = start();
		assertTrue(on(w.fermataNextButton::isEnabled));
		// No receiver to be had: the default receiver is the synthesizer, which finds no sound device on these machines.
		System.setProperty("javax.sound.midi.Receiver", "com.sun.media.sound.SoftProvider");
		try {
			ctrl(w, KeyEvent.VK_D);
		} finally {
			// Cleared in finally so the property cannot reach the next Ctrl+D or later tests even
			// if the first one throws.
			System.clearProperty("javax.sound.midi.Receiver");
		}
		// The first Ctrl+D with that receiver leaves the status at Finished.
		assertEquals("Finished", status(w));
		int from = mark();
		ctrl(w, KeyEvent.VK_D);
		assertEquals("Playing until next solo note", status(w));
		waitFor("the halt", () -> status(w).startsWith("Halted"));
		// The solo's first note, 60, sits on beat 1; the next solo note, 62, starts on beat 3,
		// where the halt happens.
		assertEquals("Halted at bar 1, beat 3", status(w));
		Thread.sleep(300);
		assertTrue(sent(from).contains("144 62 90"));
		// 62 is sent but 64, the first note of bar 2, is not, so playing stopped at the following
		// solo note.
		assertFalse(sent(from).contains("144 64 90"));
	}

	@Test
	public void stopEndsPlayingAndResetsTheDevice() throws Exception {
		ValdeTec w = start();
		ctrl(w, KeyEvent.VK_A);
		assertEquals("Playing", status(w));
		waitFor("bar 2", () -> "2".equals(text(w, "currentBarField")));
		int from = mark();
		ctrl(w, KeyEvent.VK_G);
		// After stop the status is a single space and the current-bar field is empty.
		assertEquals(" ", status(w));
		assertEquals("", text(w, "currentBarField"));
		assertTrue(sent(from).contains("255"));
		assertFalse(on(w.stopButton::isEnabled));
		assertTrue(on(w.playButton::isEnabled));
	}

	@Test
	public void reduceInverseAndAmplifyChangeTheMixWhilePlaying() throws Exception {
		ValdeTec w = start();
		int from = mark();
		edt(w.playButton::doClick);
		// At start the solo channel gets expression 127 and the others 38, 127 × 0.3 truncated;
		// the slider at 50 gives 63, 127 × 0.5 truncated, and thirtyButton returns to 38.
		assertEquals(List.of("176 11 127", "177 11 38", "185 11 38"), expressions(from));
		from = mark();
		edt(() -> w.reduceSlider.setValue(50));
		assertEquals(List.of("177 11 63", "185 11 63"), expressions(from));
		from = mark();
		click(w, "thirtyButton");
		assertEquals(List.of("177 11 38", "185 11 38"), expressions(from));
		from = mark();
		edt(w.inverseCheck::doClick);
		// Inverse swaps the levels: the solo gets 38 and the other channels 127.
		assertEquals(List.of("176 11 38", "177 11 127", "185 11 127"), expressions(from));
		edt(w.inverseCheck::doClick);
		int amplified = mark();
		edt(w.amplifyItem::doClick);
		// With amplify on, a solo note-on is sent at velocity 127 instead of the file's 90.
		waitFor("a louder solo note", () -> sent(amplified).stream().anyMatch(m -> m.matches("144 \\d+ 127")));

		// A solo that shares its channel maps no channel, and the file's own expression changes go out as they stand.
		Sequence s = Fixture.sequence();
		Fixture.conductor(s, 125000);
		Track lead = Fixture.track(s, "Lead", 0, 0);
		Fixture.note(lead, 0, 60, 0, BAR);
		Fixture.note(Fixture.track(s, "Second", 0, 0), 0, 64, 0, BAR);
		// The lead's own expression change to 50 at tick 480 must appear unchanged on channel 1.
		Fixture.add(lead, new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 11, 50), RES);
		ValdeTec shared = open("-X" + settings(), Fixture.write(s, new File(tmp.getRoot(), "shared.mid")).getPath());
		int played = mark();
		edt(shared.playButton::doClick);
		waitSent(played, "176 11 50");
	}

	@Test
	public void changedSoundGoesToTheSoloChannelButNeverToTheDrums() throws Exception {
		Sequence s = Fixture.sequence();
		Fixture.conductor(s, 125000);
		// Ten tracks; the one at index 8, named Tenth, uses zero-based channel 4 and program 9 (i
		// + 1), and the last uses channel 9, the drums.
		int[] channels = {0, 1, 2, 3, 5, 6, 7, 8, 4, 9};
		for (int i = 0; i < channels.length; i++)
			Fixture.note(Fixture.track(s, i == 8 ? "Tenth" : "T" + i, channels[i], i + 1), channels[i], 60, 0, BAR);
		File song = Fixture.write(s, new File(tmp.getRoot(), "eleven.mid"));
		ValdeTec w = open("-VTenth", "-X" + Fixture.settings(tmp.getRoot(), "<Set SoundC=\"true\" Sound=\"41\"/>"), song.getPath());
		assertEquals("5", on(w.channelField::getText));
		int from = mark();
		edt(w.playButton::doClick);
		// Sound 41 in the settings is one-based, so program 40 goes to channel 5 as "196 40", and
		// the track's own "196 9" is not sent.
		assertTrue(sent(from).contains("196 40"));
		assertFalse(sent(from).contains("196 9"));
		edt(w.stopButton::doClick);
		// Index 9 is the drum track on channel 10: channel 5 gets its own program 9 back, and no
		// program change 40 reaches channel 10 ("201 40").
		edt(() -> w.trackCombo.setSelectedIndex(9));
		assertEquals("10", on(w.channelField::getText));
		from = mark();
		edt(w.playButton::doClick);
		assertTrue(sent(from).contains("196 9"));
		assertFalse(sent(from).contains("201 40"));
	}

	@Test
	public void tempoSliderSlowsPlayingAndHundredRestoresIt() throws Exception {
		ValdeTec w = start();
		int from = mark();
		edt(w.playButton::doClick);
		waitSent(from, "145 51 90");
		edt(() -> w.speedSlider.setValue(50));
		waitSent(from, "145 57 90");
		// Piano keys 48 and 51 are three quarters apart at normal tempo; 54 and 57 are three
		// quarters apart after the slider drops to 50, so the gap should roughly double.
		long normal = Fixture.timesOf(from, "145 51 90").get(0) - Fixture.timesOf(from, "145 48 90").get(0);
		long slow = Fixture.timesOf(from, "145 57 90").get(0) - Fixture.timesOf(from, "145 54 90").get(0);
		double ratio = slow / (double) normal;
		assertTrue("ratio " + ratio, ratio > 1.7 && ratio < 2.3);
		click(w, "hundredButton");
		// hundredButton sets the speed back to 100.
		assertEquals("100", on(w.speedField::getText));
	}

	@Test
	public void transposeFoldsIntoTheMidiRangeAndLeavesTheDrums() throws Exception {
		Sequence s = Fixture.sequence();
		Fixture.conductor(s, 125000);
		Track lead = Fixture.track(s, "Lead", 0, 0), drums = Fixture.track(s, "Drums", 9, 0);
		// Keys 2, 60 and 126 sound for four bars, so a transpose made while playing is applied to
		// notes still held.
		for (int key : new int[] {2, 60, 126}) Fixture.note(lead, 0, key, 0, 4 * BAR);
		Fixture.note(drums, 9, 36, 0, 4 * BAR);
		ValdeTec w = open("-X" + settings(), Fixture.write(s, new File(tmp.getRoot(), "range.mid")).getPath());
		edt(() -> w.transposeSpinner.setValue(5));
		int from = mark();
		edt(w.playButton::doClick);
		// Plus five: 2 becomes 7, 60 becomes 65, 126 would be 131 and drops an octave to 119; the
		// drum note stays 36.
		assertTrue(sent(from).toString(), sent(from).containsAll(List.of("144 7 90", "144 65 90", "144 119 90", "153 36 90")));
		from = mark();
		edt(() -> w.transposeSpinner.setValue(-5));
		// Minus five while playing: 2 would be -3 and rises an octave to 9, 60 becomes 55, 126
		// becomes 121.
		assertTrue(sent(from).toString(), sent(from).containsAll(List.of("144 9 90", "144 55 90", "144 121 90", "153 36 90")));
	}

	@Test
	public void loopReturnsToTheStartBarAndTheBarsKeepTheirOrder() throws Exception {
		ValdeTec w = start();
		loopBars2To3(w);
		int from = mark();
		edt(w.playButton::doClick);
		// Looping means 69, the second note of bar 3, was sent and 64, the first note of bar 2,
		// came again after it.
		waitFor("the loop", () -> sent(from).lastIndexOf("144 64 90") > sent(from).indexOf("144 69 90")
			&& sent(from).indexOf("144 69 90") >= 0);
		assertFalse(sent(from).contains("144 71 90"));
		edt(w.stopButton::doClick);
		// A loop end below the start bar pulls the start bar down to it, and a start bar above the
		// loop end pushes the end up.
		edt(() -> w.loopEndSpinner.setValue(1));
		assertEquals(1, (int) on(w.startBarSpinner::getValue));
		edt(() -> w.startBarSpinner.setValue(3));
		assertEquals(3, (int) on(w.loopEndSpinner::getValue));
	}

	@Test
	public void namedLimitsAreStoredChangedActivatedKeptPerFileAndDeleted() throws Exception {
		ValdeTec w = start();
		loopBars2To3(w);
		edt(() -> {
			Fixture.type(w.limitNameField, "Chorus");
			w.newButton.doClick();
		});
		assertEquals("List updated", status(w));
		// The entry shows bars 2 to 3 as chosen in the spinners.
		assertEquals(List.of("Chorus (2-3)"), Fixture.items(w.limitsCombo));
		edt(() -> {
			w.startBarSpinner.setValue(1);
			Fixture.type(w.limitNameField, "Chorus");
		});
		// Typing an existing name disables New, so the entry is updated through Change.
		assertFalse(on(w.newButton::isEnabled));
		click(w, "changeButton");
		assertEquals(List.of("Chorus (1-3)"), Fixture.items(w.limitsCombo));

		File other = Fixture.song(tmp.getRoot(), "other.mid");
		edt(() -> {
			// Loading another file and then this one again rereads the limits kept for song.mid;
			// the loop check is off after the reload.
			w.loadMidi(other);
			w.loadMidi(new File(tmp.getRoot(), "song.mid"));
			w.limitsCombo.setSelectedIndex(0);
		});
		assertFalse(on(w.loopCheck::isSelected));
		click(w, "activateButton");
		assertEquals("Limits Chorus activated", status(w));
		assertEquals(List.of(1, true, 3), on(() -> List.of(w.startBarSpinner.getValue(), w.loopCheck.isSelected(), w.loopEndSpinner.getValue())));
		click(w, "deleteButton");
		assertEquals(List.of(), Fixture.items(w.limitsCombo));
		assertEquals("List updated", status(w));
	}

	/** Run in a child JVM: sets what the settings keep, then presses Quit, which ends the process. */
	public static final class QuitChild {
		/**
		 * Starts the program as its main does, waits for the first frame to be visible, then on
		 * the event thread picks the third language, turns on solo sound 41, amplify, the second
		 * track, start bar 2, stores the limit Refrain, and presses Quit.
		 */
		public static void main(String[] args) {
			ValdeTec.main(args);
			waitFor("the window", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isVisible());
			ValdeTec w = (ValdeTec) Frame.getFrames()[0];
			edt(() -> {
				Fixture.<JMenu>field(w, "languageMenu").getItem(2).doClick();
				w.soloCheck.doClick();
				w.voiceCombo.setSelectedIndex(40);
				w.amplifyItem.doClick();
				w.trackCombo.setSelectedIndex(1);
				w.startBarSpinner.setValue(2);
				Fixture.type(w.limitNameField, "Refrain");
				w.newButton.doClick();
				Fixture.<JButton>field(w, "quitButton").doClick();
			});
		}
	}

	@Test
	public void settingsAreSavedWhenTheProgramEndsAndRestoredAtTheNextStart() throws Exception {
		File song = Fixture.song(tmp.getRoot(), "song.mid");
		// Runs QuitChild in a child JVM with the same java binary and class path, since Quit ends
		// the whole process; its output is discarded and its errors shown here.
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), QuitChild.class.getName(), "-X" + settings(), song.getPath())
			.redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start();
		// Allows 60 seconds for the child to quit; it must end with exit value 0.
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
		String xml = Files.readString(settings().toPath());
		// Voice index 40 is saved as Sound 41 and track index 1 as Solo 2; Load is the last opened
		// file.
		for (String saved : List.of("Lang=\"fr\"", "SoundC=\"true\"", "Sound=\"41\"", "Amplify=\"true\"", "Load=\"" + song.getPath() + "\"",
			"Solo=\"2\"", "Name=\"Refrain\"", "Bar=\"2\""))
			assertTrue(xml, xml.contains(saved));

		// Opening with only -X reloads the last file and restores each value; "Refrain (2)" has no
		// end bar because the loop was off.
		ValdeTec w = open("-X" + settings());
		assertEquals(song.getPath(), text(w, "filePathField"));
		assertEquals("Fichier", on(() -> Fixture.<JLabel>field(w, "fileLabel").getText()));
		assertEquals(List.of(true, 40, true, 1, "Refrain (2)"), on(() -> List.of(w.soloCheck.isSelected(), w.voiceCombo.getSelectedIndex(),
			w.amplifyItem.isSelected(), w.trackCombo.getSelectedIndex(), String.valueOf(w.limitsCombo.getItemAt(0)))));
	}

	@Test
	public void languageRebuildsTheWindowKeepingTheFileAndEveryValue() throws Exception {
		ValdeTec w = start();
		edt(() -> {
			w.transposeSpinner.setValue(2);
			w.trackCombo.setSelectedIndex(1);
			w.soloCheck.doClick();
			w.voiceCombo.setSelectedIndex(40);
			w.inverseCheck.doClick();
			w.limitNameField.setText("abc");
			w.speedSlider.setValue(70);
			w.reduceSlider.setValue(50);
			w.amplifyItem.doClick();
			// Language item 0 is German, as the status "Sprache geändert" then shows.
			Fixture.<JMenu>field(w, "languageMenu").getItem(0).doClick();
		});
		assertEquals("Sprache geändert", status(w));
		assertEquals("Datei", on(() -> Fixture.<JLabel>field(w, "fileLabel").getText()));
		JMenu languages = on(() -> Fixture.field(w, "languageMenu"));
		assertEquals(List.of(true, false, false), on(() -> List.of(languages.getItem(0).isSelected(), languages.getItem(1).isSelected(),
			languages.getItem(2).isSelected())));
		assertEquals(new File(tmp.getRoot(), "song.mid").getPath(), text(w, "filePathField"));
		// Every value set before the language change survives the rebuild of the window, the
		// derived channel field included.
		assertEquals(List.of(2, 1, "2", true, 40, true, "abc", 70, 50, true), on(() -> List.of(w.transposeSpinner.getValue(),
			w.trackCombo.getSelectedIndex(), w.channelField.getText(), w.soloCheck.isSelected(), w.voiceCombo.getSelectedIndex(),
			w.inverseCheck.isSelected(), w.limitNameField.getText(), w.speedSlider.getValue(), w.reduceSlider.getValue(),
			w.amplifyItem.isSelected())));
	}

	@Test
	public void helpShowsTheManualOfTheCurrentLanguage() throws Exception {
		// With Lang fr saved, the help window shows the French manual.
		ValdeTec w = open("-X" + Fixture.settings(tmp.getRoot(), "<Set Lang=\"fr\"/>"));
		edt(() -> Fixture.<JMenuItem>field(w, "helpItem").doClick());
		ManualViewer help = w.helpWindow;
		assertTrue(on(help::isVisible));
		assertEquals("Aide - ValdeTec", on(help::getTitle));
		assertTrue(on(() -> Fixture.<JTextPane>field(help, "textPane").getText()).contains("Raccourcis"));
	}
}
