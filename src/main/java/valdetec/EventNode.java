package valdetec;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.Track;

// Each MIDI event is stored as a node in a linked list, ordered by tick and then by sequence number.
final class EventNode {
    Track track;
    int sequence;
    MidiEvent midiEvent;
    int index;
    long tick;
    EventNode next;

    /**
     * True when this node sorts first: a null other, an earlier tick, or the same tick with a
     * lower sequence.
     */
    public final boolean precedes(EventNode other) {
        if (other != null && this.tick >= other.tick) {
            return this.tick == other.tick && this.sequence < other.sequence;
        }
        return true;
    }
}
