/*
 * Builds MIDI songs in temporary files with javax.sound.midi, drives the program's window on the
 * AWT event thread, and records every line written to standard output together with the nanosecond
 * time it ended. The static block replaces System.out once for the whole JVM, so a test calls mark
 * before an action and then reads only the later lines through sent, timesOf or waitSent. on runs
 * a callable on the event thread and hands back its value; edt, items, status, text and waitFor
 * all go through it, so Swing state is always read on that thread.
 */
package valdetec;

import static org.junit.Assert.fail;

import java.awt.DefaultKeyboardFocusManager;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/** Test helpers: songs written with javax.sound.midi, the window on the event thread, and what the stand-in printed. */
final class Fixture {
	/**
	 * RES is the ticks per quarter note of every sequence built here; BAR is one 4/4 bar, 4 × 480
	 * = 1920 ticks.
	 */
	static final int RES = 480, BAR = 4 * RES;
	/**
	 * lines and times are parallel lists: times.get(i) is when lines.get(i) was completed, and
	 * both change only while the lines monitor is held.
	 */
	private static final List<String> lines = new ArrayList<>();
	private static final List<Long> times = new ArrayList<>();

	static {
		// The stand-in MIDI output prints "midi-out <bytes>" lines; keep them with the time they came.
		System.setOut(new PrintStream(new OutputStream() {
			// Collects the line being written, one byte at a time with each byte cast to one char,
			// until a newline completes it.
			private final StringBuilder line = new StringBuilder();

			@Override
			public void write(int b) {
				// Locking here keeps lines and times in step while the player's thread writes and
				// test threads read through sent, mark or timesOf.
				synchronized (lines) {
					if (b != '\n') line.append((char) b);
					else {
						lines.add(line.toString());
						times.add(System.nanoTime());
						line.setLength(0);
					}
				}
			}
		}, true));
	}

	/** Lines printed by the stand-in since index from, without the "midi-out " word. */
	static List<String> sent(int from) {
		List<String> out = new ArrayList<>();
		synchronized (lines) {
			// from is normally a value returned by mark; subList throws if it is larger than the
			// current count. "midi-out " is nine characters, hence substring(9), and lines without
			// that prefix are left out.
			for (String s : lines.subList(from, lines.size()))
				if (s.startsWith("midi-out ")) out.add(s.substring(9));
		}
		return out;
	}

	/**
	 * The count returned is the index of the next line to arrive, so passing it later to sent or
	 * timesOf limits them to lines printed after this call.
	 */
	static int mark() {
		synchronized (lines) {
			return lines.size();
		}
	}

	/** Nanosecond times of the lines equal to "midi-out " + message, since index from. */
	static List<Long> timesOf(int from, String message) {
		List<Long> out = new ArrayList<>();
		synchronized (lines) {
			// Only exact matches count, so "145 51 90" is not matched by "145 51 900".
			for (int i = from; i < lines.size(); i++)
				if (lines.get(i).equals("midi-out " + message)) out.add(times.get(i));
		}
		return out;
	}

	static void waitSent(int from, String message) {
		waitFor("stand-in to print " + message, () -> sent(from).contains(message));
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Fifteen-second deadline; fail throws an AssertionError, which ends the loop.
		long end = System.currentTimeMillis() + 15000;
		// The condition runs on the event thread, so it sees the window after events already
		// queued have been handled.
		while (!on(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void edt(Runnable r) {
		on(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * Calls c directly when already on the event thread, because invokeAndWait throws an Error
	 * when called from that thread.
	 */
	static <T> T on(Callable<T> c) {
		// The one-element array carries the value out of the Runnable, which cannot return one.
		Object[] result = new Object[1];
		try {
			if (EventQueue.isDispatchThread()) return c.call();
			EventQueue.invokeAndWait(() -> {
				try {
					result[0] = c.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			// Checked exceptions from c, and the InvocationTargetException invokeAndWait wraps
			// them in, come out as RuntimeException.
			throw new RuntimeException(e);
		}
		@SuppressWarnings("unchecked") T t = (T) result[0];
		return t;
	}

	/** Starts the program's window as main does, with a key focus manager of its own so earlier windows' shortcuts are gone. */
	static ValdeTec open(String... args) {
		return on(() -> {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager());
			ValdeTec w = new ValdeTec(args);
			w.setVisible(true);
			return w;
		});
	}

	static void closeAll() {
		edt(() -> {
			for (Frame f : Frame.getFrames()) {
				// Each ValdeTec window has its player stopped before it is disposed; other frames
				// are only disposed.
				if (f instanceof ValdeTec) ((ValdeTec) f).player.stop();
				f.dispose();
			}
		});
	}

	static void ctrl(ValdeTec w, int key) {
		// Sends only a KEY_PRESSED with the Ctrl mask and no character through the focus manager,
		// the way a Ctrl shortcut arrives.
		edt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
			new KeyEvent(w, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			// getDeclaredField searches only the runtime class itself, so the field must be
			// declared there and not in a superclass.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Types text into a field as a user does: the text, then a key release. */
	static void type(JTextField field, String text) {
		field.setText(text);
		// The release event carries VK_A and 'a'; listeners that react to a key release then see
		// the text already set.
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
	}

	static Transferable transfer(DataFlavor flavor, Object data) {
		// Offers exactly one flavor; getTransferData returns data unchanged for it and throws
		// UnsupportedFlavorException for any other.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {flavor};
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return f.equals(flavor);
			}

			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
				if (!f.equals(flavor)) throw new UnsupportedFlavorException(f);
				return data;
			}
		};
	}

	static List<String> items(JComboBox<?> box) {
		return on(() -> {
			List<String> out = new ArrayList<>();
			// String.valueOf turns each item through its toString, for example a NamedLimit into
			// "Chorus (2-3)", and a null item into "null".
			for (int i = 0; i < box.getItemCount(); i++) out.add(String.valueOf(box.getItemAt(i)));
			return out;
		});
	}

	static String status(ValdeTec w) {
		return on(() -> Fixture.<JLabel>field(w, "statusLabel").getText());
	}

	static String text(Object o, String name) {
		return on(() -> Fixture.<JTextComponent>field(o, name).getText());
	}

	static File settings(File dir, String xml) throws Exception {
		File f = new File(dir, "settings.xml");
		// The given xml is wrapped in the ValdeTecSettings root element; an empty string gives an
		// empty root.
		Files.writeString(f.toPath(), "<ValdeTecSettings>" + xml + "</ValdeTecSettings>");
		return f;
	}

	// ---- songs

	static Sequence sequence() throws Exception {
		return new Sequence(Sequence.PPQ, RES);
	}

	/** A conductor track with the tempo (microseconds a quarter) and 4/4. */
	static Track conductor(Sequence s, int tempo) throws Exception {
		Track t = s.createTrack();
		// Meta type 0x51 is the tempo: microseconds per quarter in three big-endian bytes. With
		// 125000 a quarter lasts 0.125 s and a 4/4 bar 0.5 s.
		add(t, new MetaMessage(0x51, new byte[] {(byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo}, 3), 0);
		timeSignature(t, 0, 4, 2);
		return t;
	}

	static void timeSignature(Track t, long tick, int numerator, int denominatorPower) throws Exception {
		// Meta type 0x58 is the time signature: numerator, denominator as a power of two (2 for
		// quarters, 3 for eighths), then 24 clocks per click and 8 thirty-seconds per quarter.
		add(t, new MetaMessage(0x58, new byte[] {(byte) numerator, (byte) denominatorPower, 24, 8}, 4), tick);
	}

	static Track track(Sequence s, String name, int channel, int program) throws Exception {
		Track t = s.createTrack();
		// Meta type 0x03 carries the track name, followed by a program change, both at tick 0.
		add(t, new MetaMessage(0x03, name.getBytes(), name.length()), 0);
		add(t, new ShortMessage(ShortMessage.PROGRAM_CHANGE, channel, program, 0), 0);
		return t;
	}

	static void note(Track t, int channel, int key, long tick, long length) throws Exception {
		add(t, new ShortMessage(ShortMessage.NOTE_ON, channel, key, 90), tick);
		// The note-off comes 10 ticks before tick + length, so a following note starting exactly
		// at tick + length never shares its tick.
		add(t, new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), tick + length - 10);
	}

	static void add(Track t, MidiMessage m, long tick) {
		t.add(new MidiEvent(m, tick));
	}

	static File write(Sequence s, File f) throws Exception {
		// Written as a type 1 file, which keeps each track separate.
		MidiSystem.write(s, 1, f);
		return f;
	}

	/**
	 * Four bars of 4/4, a bar every half second: "Melody" on channel 1 (Flute) with half notes
	 * 60 62 | 64 65 | 67 69 | 71 72, "Piano" on channel 2 with quarter notes from 48 up, "Drums"
	 * on channel 10 with quarter notes 36.
	 */
	static File song(File dir, String name) throws Exception {
		Sequence s = sequence();
		conductor(s, 125000);
		// Channels are zero-based here, so 0, 1 and 9 appear as 1, 2 and 10; program 73 is Flute
		// and 0 Grand Piano in General MIDI.
		Track melody = track(s, "Melody", 0, 73), piano = track(s, "Piano", 1, 0), drums = track(s, "Drums", 9, 0);
		int[] keys = {60, 62, 64, 65, 67, 69, 71, 72};
		// Melody note i starts at i × 960 ticks and lasts a half note, so eight notes fill sixteen
		// quarters, four bars.
		for (int i = 0; i < 8; i++) note(melody, 0, keys[i], i * 2 * RES, 2 * RES);
		for (int i = 0; i < 16; i++) {
			// Piano and drums play one quarter each; the piano rises from key 48 to 63, one step
			// per quarter.
			note(piano, 1, 48 + i, i * RES, RES);
			note(drums, 9, 36, i * RES, RES);
		}
		return write(s, new File(dir, name));
	}
}
