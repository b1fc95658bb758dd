/*
 * Checks single rules beneath the window's jobs: bar counting across time signatures, the order
 * TrackSequencer merges tracks in, how TrackInfo describes tracks, how SettingsStore and
 * NamedLimit clamp, order and write back named limits, the text and shortcut files FileDropHandler
 * accepts, velocity mixing on a shared channel, the beat shown at a halt, and a loop on the last
 * bar. Tests that need a window start it through window with its settings in the temporary folder;
 * the others call the classes directly.
 */
package valdetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on, part by part. */
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		Fixture.closeAll();
	}

	/** The window with its settings in the temporary folder, and the MIDI file given, if any. */
	private ValdeTec window(File... midi) {
		return open(Stream.concat(Stream.of("-X" + new File(tmp.getRoot(), "settings.xml")), Arrays.stream(midi).map(File::getPath))
			.toArray(String[]::new));
	}

	/** Loads a song whose last event is at tick end, with time signatures given as tick, numerator, power of the denominator. */
	private int bars(ValdeTec w, long end, int... signatures) throws Exception {
		// The conductor track holds only time signatures, and one note from tick 0 to end sets the
		// song's length.
		Sequence s = Fixture.sequence();
		Track conductor = s.createTrack(), notes = s.createTrack();
		for (int i = 0; i < signatures.length; i += 3) Fixture.timeSignature(conductor, signatures[i], signatures[i + 1], signatures[i + 2]);
		Fixture.add(notes, new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0);
		Fixture.add(notes, new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), end);
		File f = Fixture.write(s, tmp.newFile());
		assertTrue(on(() -> w.loadMidi(f)));
		return Integer.parseInt(text(w, "barCountField"));
	}

	@Test
	public void barsAreCountedAcrossTimeSignatureChangesAndNonMidiIsRefused() throws Exception {
		ValdeTec w = window();
		// A 3/4 bar is 1440 ticks; tick 4 × 1440 + 480 lies inside bar 5, so a begun bar counts.
		assertEquals(5, bars(w, 4 * 3 * RES + RES, 0, 3, 2)); // 3/4, the last bar begun
		// A 6/8 bar is six eighths of 240 ticks, 1440; ending exactly at 4 × 1440 gives 4 bars,
		// not 5.
		assertEquals(4, bars(w, 4 * 3 * RES, 0, 6, 3)); // 6/8
		// Two 4/4 bars take 3840 ticks; four 3/4 bars of 1440 follow, 6 bars in all.
		assertEquals(6, bars(w, 2 * BAR + 4 * 3 * RES, 0, 4, 2, 2 * BAR, 3, 2)); // two bars 4/4, then four of 3/4
		String before = text(w, "filePathField");
		File notMidi = tmp.newFile("notes.mid");
		Files.writeString(notMidi.toPath(), "MThd but not a MIDI file");
		// A file starting with "MThd" but not valid MIDI is refused and the shown path stays.
		assertFalse(on(() -> w.loadMidi(notMidi)));
		assertEquals(before, text(w, "filePathField"));
	}

	@Test
	public void sequencerMergesTracksByTickThenByTrackOrder() throws Exception {
		Sequence s = Fixture.sequence();
		// Expected order: equal ticks go by track order, so at tick 5 track 1 comes before track
		// 2.
		long[][] ticks = {{0, 10}, {0, 5, 10}, {3, 5}};
		for (long[] track : ticks) {
			Track t = s.createTrack();
			for (long tick : track) Fixture.add(t, new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), tick);
		}
		TrackSequencer sequencer = new TrackSequencer(s.getTracks());
		StringBuilder order = new StringBuilder();
		while (sequencer.hasNext()) {
			int track = sequencer.currentTrackIndex();
			MidiEvent e = sequencer.nextEvent();
			// Only short messages are recorded; end-of-track meta events are skipped.
			if (e.getMessage() instanceof ShortMessage) order.append(track).append('@').append(e.getTick()).append(' ');
		}
		assertEquals("0@0 1@0 2@3 1@5 2@5 0@10 1@10 ", order.toString());
		// After resetTracks the sequencer stands again at track 0, tick 0.
		sequencer.resetTracks();
		assertEquals(0, sequencer.currentTrackIndex());
		assertEquals(0, sequencer.nextEvent().getTick());
	}

	@Test
	public void trackDescriptionsMarkSeveralChannelsSharedChannelsAndDrums() {
		TrackInfo lead = new TrackInfo(null, 0), shared = new TrackInfo(null, 1), sharer = new TrackInfo(null, 2), drums = new TrackInfo(null, 3);
		lead.addName(" Lead ");
		lead.addName("*New");
		lead.recordNote(0, 40, 80);
		lead.recordNote(2, 73, 100);
		lead.recordNote(2, 73, 90);
		shared.recordNote(1, 0, 64);
		sharer.recordNote(1, 32, 64);
		drums.recordNote(9, 0, 127);
		TrackInfo.summarizeTracks(new TrackInfo[] {lead, shared, sharer, drums});
		assertEquals("1 (Lead; 3...; Flute)", lead.toString());
		assertEquals("1 (2x; Grand Piano)", shared.toString());
		assertEquals("1 (10)", drums.toString());
		assertEquals("3...", lead.describe("shared"));
		assertEquals("2 (shared)", shared.describe("shared"));
		// maxVelocity is the highest velocity recorded, 100 of 80, 100 and 90.
		assertEquals(100, lead.maxVelocity);
		assertArrayEquals(new int[] {1, 2, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, lead.channelUsage);
		assertNull(shared.channelUsage);
	}

	@Test
	public void storedLimitsAreClampedToTheBarsAndWrittenBackOneBased() throws Exception {
		// low has bar 0 and loop 99, high bar 50, back a loop before its bar, and one limit has no
		// name.
		File f = Fixture.settings(tmp.getRoot(), "<Set/><File Path=\"a.mid\"><Limit Name=\"low\" Bar=\"0\" Loop=\"99\"/>"
			+ "<Limit Name=\"high\" Bar=\"50\"/><Limit Name=\"back\" Bar=\"6\" Loop=\"2\"/><Limit Bar=\"2\"/></File>");
		assertTrue(SettingsStore.loadSettings(f.getPath()));
		SettingsStore.recordFile("a.mid");
		JComboBox<Object> box = new JComboBox<>();
		NamedLimit.reload(box, 8);
		// Sorted by name and clamped to 8 bars: low becomes 1-8, high 8, back's loop is raised to
		// its bar 6, and the nameless limit is not listed.
		assertEquals(List.of("back (6-6)", "high (8)", "low (1-8)"), Fixture.items(box));
		SettingsStore.saveLimit("high", 2, 5);
		SettingsStore.saveLimit("low", 0, 0);
		SettingsStore.removeLimit("back");
		assertTrue(SettingsStore.saveSettings());
		String xml = Files.readString(f.toPath());
		// saveLimit takes a zero-based start: 0 is written as Bar 1 and an end of 0 as no Loop,
		// while start 2 and end 5 become Bar 3 Loop 5.
		assertTrue(xml, xml.contains("<Limit Bar=\"1\" Name=\"low\"/>"));
		assertTrue(xml, xml.contains("<Limit Bar=\"3\" Loop=\"5\" Name=\"high\"/>"));
		assertFalse(xml, xml.contains("back"));
	}

	@Test
	public void recentLimitsAreOrderedByNameAndMatchOnlyTheirOwnRange() throws Exception {
		SettingsStore.loadSettings(new File(tmp.getRoot(), "none.xml").getPath());
		SettingsStore.recordFile("a.mid");
		JComboBox<Object> box = new JComboBox<>();
		NamedLimit.reload(box, 8);
		// Without a play range the end is stored as 0, so b shows only "(1)"; a sorts first, so
		// the last insertion selects index 0.
		NamedLimit.addOrUpdate("b", 0, 7, false, box);
		NamedLimit.addOrUpdate("c", 1, 4, false, box);
		NamedLimit.addOrUpdate("a", 2, 5, true, box);
		assertEquals(List.of("a (3-5)", "b (1)", "c (2)"), Fixture.items(box));
		assertEquals(0, box.getSelectedIndex());
		NamedLimit a = NamedLimit.getByName("a"), c = NamedLimit.getByName("c");
		assertTrue(a.matches(2, 5, true));
		assertFalse(a.matches(2, 5, false));
		// matches forces the end to 0 when there is no play range, so c matches whatever end is
		// given.
		assertTrue(c.matches(1, 99, false));
		// c already exists, so nothing is inserted; the entry is updated in place and selected at
		// index 2.
		NamedLimit.addOrUpdate("c", 1, 6, true, box);
		assertEquals(List.of("a (3-5)", "b (1)", "c (2-6)"), Fixture.items(box));
		assertEquals(2, box.getSelectedIndex());
	}

	@Test
	public void droppedTextOpensAPathOrAFileUrlUpToTheFirstLineBreak() throws Exception {
		ValdeTec w = window();
		File song = Fixture.song(tmp.getRoot(), "song.mid"), other = Fixture.song(tmp.getRoot(), "other.mid");
		DataFlavor chars = new DataFlavor("text/plain;class=java.nio.CharBuffer");
		FileDropHandler handler = (FileDropHandler) w.contentPanel.getTransferHandler();
		// A leading space and everything after the first line break are ignored.
		assertTrue(on(() -> handler.importData(w.contentPanel, Fixture.transfer(chars, CharBuffer.wrap(" " + song + "\n/elsewhere")))));
		waitFor("the dropped path", () -> song.getPath().equals(text(w, "filePathField")));
		assertTrue(on(() -> handler.importData(w.contentPanel, Fixture.transfer(chars, CharBuffer.wrap("file://" + other)))));
		waitFor("the dropped URL", () -> other.getPath().equals(text(w, "filePathField")));
		// A path to no existing file is refused.
		assertFalse(on(() -> handler.importData(w.contentPanel, Fixture.transfer(chars, CharBuffer.wrap(song + ".absent")))));
	}

	@Test
	public void shortcutsLeadToTheirTargetAndOtherFilesStayThemselves() throws Exception {
		// A target named like a Windows path lies in the working folder, where such a relative name resolves.
		File target = new File("C:\\valdetec-shortcut-target.mid");
		Files.writeString(target.toPath(), "x");
		try {
			// The narrow file holds 'L' and three zero bytes, 30 zero bytes, then the path ending
			// in a NUL followed by other text; the wide one has 31 zero bytes and the path in
			// UTF-16LE.
			ByteArrayOutputStream narrow = new ByteArrayOutputStream(), wide = new ByteArrayOutputStream();
			narrow.write(new byte[] {'L', 0, 0, 0});
			narrow.write(new byte[30]);
			narrow.write((target.getPath() + "\0 trailing").getBytes(StandardCharsets.ISO_8859_1));
			wide.write(new byte[] {'L', 0, 0, 0});
			wide.write(new byte[31]);
			wide.write((target.getPath() + "\0").getBytes(StandardCharsets.UTF_16LE));
			File shortcut = tmp.newFile("song.lnk"), wideShortcut = tmp.newFile("wide.LNK"), noHeader = tmp.newFile("plain.lnk");
			Files.write(shortcut.toPath(), narrow.toByteArray());
			Files.write(wideShortcut.toPath(), wide.toByteArray());
			// Without the leading 'L' the file comes back as it is, as does a file that is no
			// shortcut; the .LNK case is accepted too.
			Files.write(noHeader.toPath(), ("X" + target.getPath()).getBytes(StandardCharsets.ISO_8859_1));
			assertEquals(target, FileDropHandler.resolveShortcut(shortcut));
			assertEquals(target, FileDropHandler.resolveShortcut(wideShortcut));
			assertEquals(noHeader, FileDropHandler.resolveShortcut(noHeader));
			assertEquals(target, FileDropHandler.resolveShortcut(target));
		} finally {
			// The target lies in the working folder, outside the temporary folder, so it is
			// deleted here.
			target.delete();
		}
	}

	/** Plays a song whose tracks all sound at tick 0 and returns what the player sent at once. */
	private List<String> firstNotes(ValdeTec w) {
		// The lines are read right after the click, so only messages sent while the click is
		// handled, the tick-0 notes, are seen.
		int from = mark();
		edt(w.playButton::doClick);
		List<String> sent = sent(from);
		edt(w.stopButton::doClick);
		return sent;
	}

	@Test
	public void aSharedChannelIsMixedByVelocityAndAmplifyFollowsTheReduction() throws Exception {
		Sequence s = Fixture.sequence();
		Fixture.conductor(s, 125000);
		Fixture.note(Fixture.track(s, "Solo", 0, 0), 0, 60, 0, BAR);
		Fixture.note(Fixture.track(s, "Second", 0, 0), 0, 48, 0, BAR);
		Fixture.note(Fixture.track(s, "Bass", 1, 32), 1, 36, 0, BAR);
		ValdeTec w = window(Fixture.write(s, tmp.newFile()));
		List<String> sent = firstNotes(w);
		// Solo and Second share channel 1 and Bass uses channel 2: the solo keeps 90, the others
		// get 27, 90 × 0.3, and no expression changes are sent.
		assertTrue(sent.toString(), sent.containsAll(List.of("144 48 27", "144 60 90", "145 36 27")));
		assertFalse(sent.toString(), sent.stream().anyMatch(m -> m.matches("1\\d\\d 11 \\d+")));
		edt(w.amplifyItem::doClick);
		assertTrue(firstNotes(w).contains("144 60 127"));
		edt(() -> w.reduceSlider.setValue(80));
		sent = firstNotes(w);
		// With amplify on and the slider at 80 the solo gets 97 and the second voice 72, 90 × 0.8.
		assertTrue(sent.toString(), sent.containsAll(List.of("144 60 97", "144 48 72")));
	}

	@Test
	public void haltPositionCountsBeatsOfTheTimeSignatureAndMarksOffBeats() throws Exception {
		Sequence s = Fixture.sequence();
		Fixture.timeSignature(s.createTrack(), 0, 6, 3);
		Track solo = Fixture.track(s, "Solo", 0, 0);
		Fixture.note(solo, 0, 60, 0, RES);
		// Starts at 720 + 120 = 840 ticks; at 240 ticks an eighth that is 3.5 eighths in, halfway
		// through eighth 4, hence "beat 4+".
		Fixture.note(solo, 0, 62, 3 * RES / 2 + RES / 4, RES / 4); // eighth 4 and a half of bar 1
		ValdeTec w = window(Fixture.write(s, tmp.newFile()));
		ctrl(w, KeyEvent.VK_D);
		waitFor("the halt", () -> status(w).startsWith("Halted"));
		assertEquals("Halted at bar 1, beat 4+", status(w));
	}

	@Test
	public void aLoopEndingAtTheLastBarPlaysAgainInsteadOfFinishing() throws Exception {
		ValdeTec w = window(Fixture.song(tmp.getRoot(), "song.mid"));
		edt(() -> {
			// Start bar 4 with the loop on makes the last bar the loop, so 71 must come again
			// after 72 while the status stays Playing.
			w.startBarSpinner.setValue(4);
			w.loopCheck.doClick();
		});
		int from = mark();
		edt(w.playButton::doClick);
		waitFor("the loop", () -> sent(from).lastIndexOf("144 71 90") > sent(from).indexOf("144 72 90") && sent(from).contains("144 72 90"));
		assertEquals("Playing", status(w));
	}
}
