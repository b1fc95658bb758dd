package valdetec;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.Track;

//merges the events of several tracks in tick order
public class TrackSequencer
{
	private Track[] tracks;
	private EventNode[] cursors;
	private EventNode current;

	//---------------------------------------------------------------------
	// Constructor for TrackSequencer
	//---------------------------------------------------------------------
	public TrackSequencer(Track[] trackArray)
	{
		tracks = trackArray;
		cursors = new EventNode[tracks.length];
		if(tracks.length == 0) return;
		for(int i = 0; i < tracks.length; i++)
			cursors[i] = new EventNode();
		resetTracks();
	}

	//---------------------------------------------------------------------
	// Links the tracks into a list and moves to the first event
	//---------------------------------------------------------------------
	public void resetTracks()
	{
		for(int i = 0; i < tracks.length; i++)
		{
			cursors[i].sequence = i;
			cursors[i].track = tracks[i];
			cursors[i].midiEvent = null;
			cursors[i].index = -1;
			cursors[i].tick = -1;
			// Cursors form a singly linked list ordered by the tick of each track's next event;
			// exhausted tracks drop out.
			cursors[i].next = (i == tracks.length-1)? null : cursors[i+1];
		}
		current = cursors[0];
		// Advance to and set up the first event
		while(current != null && current.index < 0)
			advance();
	}

	//---------------------------------------------------------------------
	// Returns true as long as there is another event that is being returned
	//---------------------------------------------------------------------
	public boolean hasNext()
	{
		return current != null;
	}

	//---------------------------------------------------------------------
	// Returns the current event and advances to the next one
	//---------------------------------------------------------------------
	public MidiEvent nextEvent()
	{
		if(current == null) return null;
		MidiEvent out = current.track.get(current.index);
		advance();
		return out;
	}

	//---------------------------------------------------------------------
	// Returns the index of the track of the event that will be returned
	//---------------------------------------------------------------------
	public int currentTrackIndex()
	{
		return (current == null)? -1 : current.sequence;
	}

	//---------------------------------------------------------------------
	// Advances the current EventNode
	//---------------------------------------------------------------------
	public void advance()
	{
		if(current == null) return;
		// Proceed to next event
		if(++current.index == current.track.size())
		{
			// Track exhausted: drop it from the list
			current = current.next;
			return;
		}
		current.midiEvent = current.track.get(current.index);
		// Retrieve time
		current.tick = current.midiEvent.getTick();
		// Clear the sign bit of a negative tick
		if(current.tick < 0)
			current.midiEvent.setTick(current.tick -= Long.MIN_VALUE);
		// If the event no longer comes first, move its track further down the list
		if(!current.precedes(current.next))
		{
			EventNode node = current;
			current = current.next;
			EventNode previousEvent = node.next, lastEvent;
			// Walk down until a node the moved track precedes, and link it just before that node.
			for(lastEvent = previousEvent.next; !node.precedes(lastEvent); lastEvent = lastEvent.next)
				previousEvent = lastEvent;
			node.next = lastEvent;
			previousEvent.next = node;
		}
	}
}
