// Stand-in for a sound device: these machines have none, so this offers one plain MIDI output
// device whose receivers print every message they get to standard output, one line each, as
// "midi-out" followed by the message's bytes in decimal, e.g. "midi-out 144 60 100".
package midiout;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public final class MidiOutProvider extends MidiDeviceProvider {
	private static final MidiDevice.Info INFO = new MidiDevice.Info("midi-out", "stubs", "Prints MIDI messages", "1") {};
	private static final MidiDevice DEVICE = new PrintingDevice();

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] {INFO};
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO) throw new IllegalArgumentException("no such device: " + info);
		return DEVICE;
	}

	/** A plain MIDI output: receivers, no transmitters; neither Synthesizer nor Sequencer. */
	private static final class PrintingDevice implements MidiDevice {
		private final List<Receiver> receivers = new ArrayList<>();
		private boolean open;

		public Info getDeviceInfo() {
			return INFO;
		}

		public void open() {
			open = true;
		}

		public void close() {
			// Unlike MidiDevice, closing here leaves its receivers open and listed.
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return -1;
		}

		public int getMaxTransmitters() {
			return 0;
		}

		public synchronized Receiver getReceiver() {
			Receiver receiver = new Receiver() {
				// A closed receiver still prints here, where Receiver.send should throw
				// IllegalStateException.
				public void send(MidiMessage message, long timeStamp) {
					byte[] bytes = message.getMessage();
					StringBuilder line = new StringBuilder("midi-out");
					for (int i = 0; i < message.getLength(); i++) line.append(' ').append(bytes[i] & 0xFF);
					System.out.println(line);
				}

				public void close() {
					synchronized (PrintingDevice.this) {
						receivers.remove(this);
					}
				}
			};
			receivers.add(receiver);
			return receiver;
		}

		public synchronized List<Receiver> getReceivers() {
			return new ArrayList<>(receivers);
		}

		public Transmitter getTransmitter() throws MidiUnavailableException {
			throw new MidiUnavailableException("midi-out has no transmitters");
		}

		public List<Transmitter> getTransmitters() {
			return new ArrayList<>();
		}
	}
}
